package se.pelrabex.extensions.store;

import java.util.Optional;

public interface MTSubscriber {
    String getEmail();

    Optional<String> getFirstName();

    Optional<String> getFullName();

    long getId();

    Optional<String> getLastName();

    boolean isGroup();

    void remove() throws MTAccessException;

    void save() throws MTAccessException;

    void setFirstName(String firstName);
}
