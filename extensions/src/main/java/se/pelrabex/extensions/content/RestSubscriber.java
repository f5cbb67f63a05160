package se.pelrabex.extensions.content;

/**
 * A user or group subscribing to changes of a model.
 */
public interface RestSubscriber {

    long getId();

    String getEmail();

    String getUsername();

    String getFirstName();

    String getLastName();

    String getFullName();

    boolean isGroup();
}
