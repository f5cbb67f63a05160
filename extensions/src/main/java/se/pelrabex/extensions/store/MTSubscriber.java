package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

/**
 * A subscriber of model notifications: a user, a group or an e-mail address.
 */
public interface MTSubscriber {

    /**
     * Adds a user or address to this group.
     */
    void addMember(MTSubscriber subscriber);

    String getEmail();

    Optional<String> getFirstName();

    Optional<String> getFullName();

    long getId();

    Optional<String> getLastName();

    boolean isGroup();

    boolean isUser();

    /**
     * @return the ID and name of each group the subscriber is a member of
     */
    Collection<Map.Entry<Long, String>> getGroups();

    default boolean isMemberOfGroup(MTSubscriber group) {
        return getGroups().stream().anyMatch(entry -> entry.getKey() == group.getId());
    }

    void remove() throws MTAccessException;

    void removeMember(MTSubscriber subscriber);

    void save() throws MTAccessException;

    void setFirstName(String firstName);
}
