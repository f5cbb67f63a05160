/*
 * Declares the service contract for reading and changing users, groups and repository membership.
 * Records are exchanged as ValueMap objects whose keys are the strings in the nested Key class.
 * The methods that add, remove, save or initialise carry @TransactionRequired, and the lookups
 * take lists of user or group ids or a repository id.
 */
package se.pelrabex.mt.server;

import java.util.List;

public interface UserService extends Service {

  /**
   * 1 * 60 * 1000 milliseconds, which is one minute.
   */
  long LOGIN_TIMEOUT_MS = 1 * 60 * 1000L;

  @TransactionRequired
  void addUserToRepository(long repoId, String userId);

  @TransactionRequired
  void removeUserFromRepository(long repoId, String userId);

  @TransactionRequired
  void removeGroupFromRepository(long repoId, long groupId);

  /**
   * Get the names of all users that can be authenticated.
   *
   * @param enabledUsersOnly Set to true if you only want user names for enabled users.
   * @return A list of user names.
   */
  List<String> getUserNames(boolean enabledUsersOnly);

  List<ValueMap> getUserHeaders(List<String> userIds);

  List<ValueMap> getUserHeadersInRepository(long repoId);

  List<ValueMap> getUsersInRepository(long repoId, boolean enabledOnly);

  List<ValueMap> getGroupsInRepository(long repoId);

  List<ValueMap> getPermissionGroups(long repositoryId);

  List<ValueMap> getUsers(List<String> userIds);

  List<ValueMap> getUsersWith(List<String> userIds, boolean includeDisabledUsers);

  List<ValueMap> getGroups(List<Long> groupIds);

  List<ValueMap> getAllGroups();
  
  @TransactionRequired
  void saveUser(ValueMap user);

  @TransactionRequired
  void saveGroup(ValueMap group);

  @TransactionRequired
  void removePermissionsGroup(long repositoryId, long contentItemId);

  @TransactionRequired
  void updateContentPermissions(long repositoryId, long lockedById);

  @TransactionRequired
  ValueMap initLocalUser(String userId, String firstName, String lastName, String globalId);

  final class Key {

    public static final String GROUP_ID = "id";
    public static final String GROUP_UUID = "uuid";
    
    /**
     * Role ids and uuids reuse the group key strings, so role maps and group maps read the same
     * "id" and "uuid" entries.
     */
    public static final String ROLE_ID = GROUP_ID;
    public static final String ROLE_UUID = GROUP_UUID;
    
    public static final String NEW = "new";
    public static final String NAME = "name";

    public static final String USER_ID = "userId";
    /**
     * Map key for a user's global id; the users table keeps this value in its global_id column.
     */
    public static final String GLOBAL_ID = "globally_unique_user_identifier";
    public static final String FIRST_NAME = "firstName";
    public static final String LAST_NAME = "lastName";
    public static final String ADMIN = "admin";
    public static final String LOGGED_IN = "loggedIn";
    public static final String PRIVILEGES = "privileges";
    public static final String SERVER_PRIVILEGES = "serverPrivileges";
    public static final String PERMISSIONS = "permissions";
    public static final String ENABLED = "enabled";
    public static final String GROUPS = "groups";

    /**
     * Keys describing a repository permission change: the repository, plus the users and
     * privileges added or removed.
     */
    public static final String REPOSITORY_ID = "repositoryID";
    public static final String ADDED_USERS = "addedUsers";
    public static final String REMOVED_USERS = "removedUsers";
    public static final String ADDED_PRIVILEGES = "addedPrivileges";
    public static final String REMOVED_PRIVILEGES = "removedPrivileges";
    
    public static final String SETTINGS = "settings";

    public static final String AVATAR_24 = "avatar24";
  }

}
