/*
 * Read-only user details: username, first, last and full name.
 */
package se.pelrabex.extensions.content;

/**
 * A user.
 */
public interface RestUser {

    String getUsername();

    String getFirstName();

    String getLastName();

    String getFullName();
}
