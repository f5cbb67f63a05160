package se.pelrabex.mt.rest;

/**
 * Entity subscribing to model changes - e.g. on data change.
 */
public interface RestSubscriber {

    long getId();

    String getEmail();

    String getUsername();

    String getFirstName();

    String getLastName();

    String getFullName();

    /**
     * A subscriber may be a group rather than a single user.
     */
    boolean isGroup();
}
