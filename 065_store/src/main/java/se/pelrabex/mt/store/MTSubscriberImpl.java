/*
 * Represents one subscriber or group record, backed by a ValueMap of entity type
 * "SubscriberEntity" that is either built new or read from the server. Setters change plain
 * fields. toValueMap copies those fields back into the same map just before save or a bulk save
 * sends it. postSave then applies the ID the server returned and, when the store is an
 * MTStoreImpl, fires an added or changed event. Group membership is kept on both sides: adding a
 * member to a group also records the group in the member's own groups set. The avatar icon is
 * built on first use and cached.
 */
package se.pelrabex.mt.store;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.NotificationService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;

public class MTSubscriberImpl extends AbstractMTImpl implements MTSubscriber, BulkSaveable {

  /**
   * Either the map this subscriber was loaded from or a new full map. The same map is reused on
   * every save, so keys that toValueMap does not rewrite keep their loaded values.
   */
  private final ValueMap valueMap;
  private long id;
  private boolean group;
  private String email;
  private String firstName;
  private String lastName;
  private String user;
  /**
   * Set by addMember and removeMember and cleared in toValueMap, so the members set is written
   * into the map only after it has changed.
   */
  private boolean membersModified = false;
  private Collection<Long> members = new HashSet<Long>();
  /**
   * Each entry pairs a group ID with that group's full name, or an empty string when the group has
   * none, as captured in addToGroup.
   */
  private Collection<Map.Entry<Long, String>> groups = new HashSet<Map.Entry<Long, String>>();
  private Set<Long> models = new HashSet<Long>();
  private boolean removed;

  // transient
  private Icon avatar24;

  /**
   * Creates a subscriber that has not been saved yet. Its id stays 0, which postSave reads as a
   * new record.
   */
  MTSubscriberImpl(final MTStoreImpl store, final String email, final boolean group) {
    super(store);
    this.group = group;
    this.valueMap = new ValueMap(ValueMap.Type.FULL, "SubscriberEntity");
    this.email = email;
    this.firstName = null;
    this.lastName = null;
    this.user = null;
  }

  /**
   * Throws IllegalArgumentException unless the map's entity type is "SubscriberEntity".
   */
  public MTSubscriberImpl(MTStoreImpl store, ValueMap valueMap) {
    super(store);
    this.valueMap = valueMap;
    if (!"SubscriberEntity".equals(valueMap.getEntityTypeName())) {
      throw new IllegalArgumentException("Wrong entity type name: " + valueMap.getEntityTypeName() + ": Expected \"SubscriberEntity\"");
    }
    this.id = valueMap.getLong("ID");
    this.group = valueMap.getBoolean("isGroup");
    this.email = valueMap.getString("email");
    this.firstName = valueMap.getString("firstName");
    this.lastName = valueMap.getString("lastName");
    this.user = valueMap.getString("user");
    this.members = valueMap.getSet("members");
    this.groups = valueMap.getSet("groups");
    // Each entry maps a model ID (key) to the ID of its repository (value). Only keys whose
    // repository matches the store's current one are kept.
    Set<Map.Entry<Long, Long>> allModels = valueMap.getSet("models");
    /* We need to filter the models so that we don't return those from other repositories.
     */
    this.models = allModels.stream()
        .filter(e -> e.getValue() == getStore().getCurrentRepository().getID())
        .map(Map.Entry::getKey)
        .collect(Collectors.toSet());
  }

  @Override
  public long getId() {
    return id;
  }

  /**
   * A subscriber counts as a user exactly when a user name is set, and only users have avatars.
   */
  public boolean isUser() {
    return user != null;
  }

  @Override
  public boolean isGroup() {
    return group;
  }

  @Override
  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public Optional<String> getFirstName() {
    return Optional.ofNullable(firstName);
  }

  @Override
  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public Optional<String> getLastName() {
    return Optional.ofNullable(lastName);
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  @Override
  public Optional<String> getFullName() {
    // Both names are trimmed, and a space is added only before a last name. For example, " Ann "
    // and "Lee " give "Ann Lee", and a first name alone gives "Ann". The result is empty only when
    // both names are null.
    final Optional<String> f = getFirstName();
    final Optional<String> l = getLastName();
    if (f.isEmpty() && l.isEmpty()) {
      return Optional.empty();
    } else {
      return Optional.of(f.orElse("").trim() + l.map(s -> " " + s.trim()).orElse(""));
    }
  }

  /**
   * Synchronized so that concurrent callers build and cache a single icon. Throws
   * IllegalStateException for non-users. Once cached, the icon is not rebuilt when the names
   * change.
   */
  public synchronized Icon getAvatar24() {
    if (!isUser()) {
      throw new IllegalStateException("Not a user.");
    }
    if (avatar24 == null) {
      String imageData = valueMap.getString("avatar24");
      if (imageData == null) {
        // A missing first or last name is passed as an empty string.
        avatar24 = new MTUser.NoAvatarIcon(getFirstName().orElse(""), getLastName().orElse(""), 24);
      } else {
        avatar24 = new MTUser.RoundAvatarIcon(24, imageData);
      }
    }
    return avatar24;
  }

  public Collection<Long> getMembers() {
    // Returns a copy, so changes must go through addMember or removeMember, which set
    // membersModified.
    return new HashSet<Long>(members);
  }

  /**
   * Only a group accepts members, and a group cannot be a member; either violation throws
   * IllegalStateException. The member's back link is updated in memory only and is not saved here.
   */
  public void addMember(final MTSubscriber subscriber) {
    if (!isGroup()) {
      throw new IllegalStateException("Members can only be added to groups.");
    }
    if (subscriber.isGroup()) {
      throw new IllegalStateException("Groups cannot be added as members.");
    }
    members.add(subscriber.getId());
    membersModified = true;
    if (subscriber instanceof MTSubscriberImpl) {
      ((MTSubscriberImpl)subscriber).addToGroup(this);
    }
  }

  public void removeMember(final MTSubscriber subscriber) {
    // Unlike addMember, there are no checks here. Removing an absent ID still marks the members as
    // modified.
    members.remove(subscriber.getId());
    membersModified = true;
    if (subscriber instanceof MTSubscriberImpl) {
      ((MTSubscriberImpl)subscriber).removeFromGroup(this);
    }
  }

  public Collection<Map.Entry<Long, String>> getGroups() {
    return new HashSet<Map.Entry<Long, String>>(groups);
  }

  public Collection<Long> getModels() {
    return new HashSet<Long>(models);
  }

  public void setModels(final Set<Long> models) {
    this.models = new HashSet<Long>(models);
  }

  public void remove() throws MTAccessException {
    try {
      // The subscriber is deleted on the server immediately, and save does nothing afterwards. If
      // access is denied, the error is wrapped in MTAccessException and removed stays false.
      service(NotificationService.class).removeSubscriber(getId());
      removed = true;
      if (getStore() instanceof MTStoreImpl) {
        getStore().fireSubscriberRemoved(this);
      }
    } catch (AccessDeniedException t) {
      throw new MTAccessException("Error removing subscriber " + getId(), t);
    }
  }

  public void save() throws MTAccessException {
    if (removed) {
      return;
    }
    // The map must pass assertFull before it is sent. An access denial becomes an
    // MTAccessException and a connect failure becomes an MTConnectException.
    valueMap.assertFull();
    try {
      Long newId = service(NotificationService.class).saveSubscriber(toValueMap());
      postSave(this, newId);
    } catch (AccessDeniedException t) {
      throw new MTAccessException("Error saving subscriber:", t);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  @Override
  public ValueMap getBulkSaveValueMap() {
    return toValueMap();
  }

  @Override
  public void postBulkSave(final BulkOperationResult result) {
    // The returned ID is looked up in the bulk result by this subscriber's e-mail address.
    postSave(this, result.getID(getEmail()));
  }

  void addToGroup(final MTSubscriber group) {
    // Package-private and called from addMember on the member. The group's name is captured at
    // this point and is not refreshed later.
    groups.add(new AbstractMap.SimpleEntry<Long, String>(group.getId(), group.getFullName().orElse("")));
  }

  public void removeFromGroup(final MTSubscriber group) {
    groups.removeIf(e -> e.getKey() == group.getId());
  }

  /**
   * Returns the shared map itself, not a copy.
   */
  ValueMap toValueMap() {
    valueMap.putLong("ID", id);
    valueMap.putString("email", email);
    valueMap.putString("firstName", firstName);
    valueMap.putString("lastName", lastName);
    valueMap.putString("user", user);
    valueMap.putBoolean("isGroup", group);
    if (membersModified) {
      valueMap.putSet("members", new HashSet<Long>(members));
      membersModified = false;
    }
    return valueMap;
  }

  private void postSave(final MTSubscriberImpl subscriber, final Long newID) {
    // Whether the record is new is decided before the ID is replaced. An id of 0 fires "added" and
    // any other id fires "changed". A null newID keeps the current ID.
    final boolean newSubscriber = id == 0;
    if (newID != null) {
      subscriber.id = newID;
    }
    if (getStore() instanceof MTStoreImpl) {
      if (newSubscriber) {
        getStore().fireSubscriberAdded(this);
      } else {
        getStore().fireSubscriberChanged(this);
      }
    }
  }

  /**
   * @return hash code
   */
  @Override
  public int hashCode() {
    // Hash and equality use only the ID. Two unsaved subscribers, both with id 0, are therefore
    // equal, and a new subscriber's hash changes after its first save.
    int hash = 7;
    hash = 61 * hash + (int) (this.id ^ (this.id >>> 32));
    return hash;
  }

  /**
   * @param obj other object
   * @return true if equal
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final MTSubscriberImpl other = (MTSubscriberImpl) obj;
    if (this.id != other.id) {
      return false;
    }
    return true;
  }
}
