/*
 * Names a user by username, first, last and full name.
 */
package se.pelrabex.mt.rest;

public interface RestUser {

    String getUsername();

    String getFirstName();

    String getLastName();

    String getFullName();
}
