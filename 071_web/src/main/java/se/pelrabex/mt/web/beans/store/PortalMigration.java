package se.pelrabex.mt.web.beans.store;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.persistence.EntityManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sql.DataSource;

import se.pelrabex.mt.web.beans.entities.GroupEntity;
import se.pelrabex.mt.web.beans.entities.PermissionGroupEntity;
import se.pelrabex.mt.web.beans.entities.RepositoryAccessEntity;
import se.pelrabex.mt.web.beans.entities.RepositoryEntity;
import se.pelrabex.mt.web.beans.entities.UserEntity;
import se.pelrabex.mt.web.beans.pojos.MTServerException;
import se.pelrabex.security.api.Security;

/**
 * Moves users and groups from the old Portal tables into the new administration model. It mixes
 * plain JDBC, where each helper opens its own connection from dataSource, with JPA through em.
 * migrateUsers must run before migrateGroups: it rewrites user ids in user_roles, repository_users
 * and users_group_user, and migrateGroups reads those tables and then drops them.
 */
class PortalMigration {
    
    private EntityManager em;
    private DataSource dataSource;
    
    public PortalMigration(EntityManager em, DataSource dataSource) {
        this.em = em;
        this.dataSource = dataSource;
    }
    
    /**
     * Gets the existing enabled user records that have a global ID.
     * @return a stream of builders for the users having a global id
     */
    Stream<JsonObjectBuilder> getExistingUsers() throws SQLException {
        // Flags come back from usersWithGlobalId as "true"/"false" strings, so equals("true")
        // turns them into booleans. JsonObjectBuilder.add does not accept a null value, so every
        // column copied here must be non-null.
        return usersWithGlobalId().stream().map(m -> 
                Json.createObjectBuilder()
                    .add("userId", m.get("user-id"))
                    .add("email", m.get("email"))
                    .add("firstName", m.get("first-name"))
                    .add("lastName", m.get("last-name"))
                    .add("admin", m.get("admin").equals("true"))
                    .add("manageRepositories", m.get("manage-repositories").equals("true"))
                    .add("acceptDrafts", m.get("accept-drafts").equals("true")));
                    
    }
    
    /**
     * Gets the existing groups that are not repository default groups, together with the roles.
     * @return A stream of builders for JSON object describing each group, 
     * including its users
     */
    Stream<JsonObjectBuilder> getExistingGroups() throws SQLException {
        // Both maps are keyed by UUID. Roles are added after groups, so a role replaces a group
        // that has the same UUID.
        Map<String, JsonObjectBuilder> groupData = findGroups();
        groupData.putAll(findRoles());
        Map<String, JsonArrayBuilder> groupUsers = findGroupUsers();
        // The user maps cover every group, including default groups and groups of deleted
        // repositories. Only keys that are also in groupData get used below.
        groupUsers.putAll(findRoleUsers());
        groupData.forEach((groupId, group) -> 
                group.add("users", Optional.ofNullable(groupUsers.get(groupId)).orElse(Json.createArrayBuilder())));
        return groupData.values().stream();
    }
    
    /**
     * Migrates all users from the old administration database to the new administration,
     * using the information from a plan activation
     */
    void migrateUsers(JsonObject activation) throws MTServerException {
        
        // Make a map of users from the activation
        Map<String, JsonObject> newUsersByUUID = new HashMap<>();
        Map<String, JsonObject> newUsersByEmail = new HashMap<>();

        // A later activation entry with the same uuid or normalized email replaces an earlier one.
        activation.getJsonArray("users").stream()
                .map(JsonObject.class::cast)
                .forEach(user -> {
                    newUsersByUUID.put(user.getString("uuid"), user);
                    // Emails are normalized the same way as in existingIdAndEmail, so the two
                    // sides can be compared directly.
                    newUsersByEmail.put(Security.normalizeAndTrim(user.getString("email")), user);
                });

        // Fetch all users that already exists in the new database
        try {
            // Both passes below iterate this snapshot taken before any change, so users created or
            // deleted during the run are not revisited.
            Map<String, String> existingUsersByUserId = existingIdAndEmail();
            // Collectors.toMap throws IllegalStateException if two existing users share a
            // normalized email. Users without a global id are left out, so they can only be
            // matched by uuid.
            Map<String, String> existingUsersByEmail = existingUsersByUserId.entrySet().stream()
                .filter(entry -> entry.getValue() != null)
                .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));

            // Disable all users that are not found in the activation, neither by uuid nor by email
            for (Map.Entry<String, String> entry : existingUsersByUserId.entrySet()) {
                // A user is kept only if its id is an activation uuid or its email is an
                // activation email. A user with a null email can survive only through the uuid
                // match.
                if (!newUsersByUUID.containsKey(entry.getKey()) && !newUsersByEmail.containsKey((entry.getValue()))) {
                    // Disable the user
                    disableUser(entry.getKey());
                }
            }

            // Update existing Portal user record with uuid 
            for (Map.Entry<String, String> entry : existingUsersByUserId.entrySet()) {
                // The uuid match is checked first, so a record whose user_id already is the uuid
                // is updated in place. The email path instead replaces the record with a new one
                // keyed by uuid.
                if (newUsersByUUID.containsKey(entry.getKey())) {
                    // Update the existing user
                    JsonObject newUser = newUsersByUUID.get(entry.getKey());
                    updateUserWithUUID(newUser);
                } else if (newUsersByEmail.containsKey(entry.getValue())) {
                    JsonObject newUser = newUsersByEmail.get(entry.getValue());
                    updateUserWithEmail(entry.getKey(), newUser);
                }
            }
            
            // Create User records for the new users
            for (JsonObject user : newUsersByUUID.values()) {
                // Users matched by email were already inserted by updateUserWithEmail. Skipping
                // them here avoids inserting the same user_id a second time. Users created here
                // get the privilege given by their manageRepositories/acceptDrafts flags.
                if (!existingUsersByUserId.containsKey(user.getString("uuid")) &&
                        !existingUsersByEmail.containsKey(Security.normalizeAndTrim(user.getString("email")))) {
                    createUser(user, getPrivilege(user));
                }
            }
        } catch (SQLException ex) {
            throw new MTServerException("Database error occurred while migrating users", ex);
        }

    }
    
    /**
     * These maps are filled by migrateGroups and read by the private steps it calls. When names
     * repeat, the last group put under a name wins.
     */
    private Map<String, GroupEntity> groupsByUUID = new HashMap<>(); // Groups indexed by UUID
    private Map<String, GroupEntity> groupsByName = new HashMap<>(); // Groups indexed by name
    private Map<Long, Long> groupIdMapping = new HashMap<>(); // Old group id to new group id

    void migrateGroups(JsonObject activation) throws MTServerException {
        try {
            
            // Get global permission groups in map
            em.createQuery("select g from GroupEntity g", GroupEntity.class).getResultList().forEach(group -> {
                groupsByUUID.put(group.getUuid(), group);
                groupsByName.put(group.getName(), group);
            });
            
            // Add the groups from the activation to existing groups, updating names for existing ones
            activation.getJsonArray("groups").stream()
                    .map(JsonObject.class::cast)
                    .forEach(groupData -> {
                        String uuid = groupData.getString("uuid");
                        String name = groupData.getString("name");
                        // A known uuid keeps its entity and only takes the activation's name.
                        // Unknown uuids become new GroupEntity rows.
                        if (!groupsByUUID.containsKey(uuid)) {
                            GroupEntity group = new GroupEntity();
                            group.setUuid(uuid);
                            group.setName(name);
                            em.persist(group);
                            groupsByUUID.put(group.getUuid(), group);
                            groupsByName.put(group.getName(), group);
                        } else {
                            GroupEntity group = groupsByUUID.get(uuid);
                            groupsByName.remove(group.getName(), group);
                            group.setName(name);
                            groupsByName.put(name, group);
                        }
                    });
            // Writes the new groups before the steps below, which take their ids into
            // groupIdMapping and link them to repositories.
            em.flush();

            // Migrate repository users to repository access, as the users still have the same UUIDs and user entries, they can be reused
            migrateRepoUsers();
            // Migrate permission groups, filling groupIdMapping with the id of each group after migration
            migratePermissionGroups();
            // Migrate roles to repository access for the matching groups
            migrateRoles();
            // Migrate group references so they point to the new groups
            migrateGroupReferences();
            // Update portal schema to not use the deleted tables
            updateSchema();
            
        } catch (SQLException ex) {
            throw new MTServerException("Database error occurred while migrating groups", ex);
        }
    }    

    /**
     * Migrates the RepositoryAccessEntity instances from the repository_users source 
     * so that they point to the same UserEntity instances
     */
    private void migrateRepoUsers() throws SQLException {
        try (Connection connection = dataSource.getConnection(); Statement stat = connection.createStatement()) {
            String sql = "select fk_repository, fk_user, privilege from repository_users";
            try (ResultSet rset = stat.executeQuery(sql)) {
                 while (rset.next()) {
                    // Rows whose repository or user cannot be found are skipped. Both sides of the
                    // association are updated so the managed entities stay consistent within this
                    // persistence context.
                    RepositoryEntity repo = em.find(RepositoryEntity.class, rset.getLong(1));
                    UserEntity user = em.find(UserEntity.class, rset.getString(2));
                    if (repo != null && user != null) {
                        RepositoryAccessEntity access = new RepositoryAccessEntity();
                        access.setRepositoryEntity(repo);
                        access.setUserEntity(user);
                        access.setPrivilege(rset.getLong(3));
                        em.persist(access);
                        repo.getUsers().add(access);
                        user.getRepositories().add(access);
                    }
                 }
            }
        }
    }
    
    /**
     * Migrates the PermissionGroupEntity instances from the users_group source,
     * mapping each group by name to an existing GroupEntity.
     */
    private void migratePermissionGroups() throws MTServerException, SQLException {
        // Not handled as a stream, since the loop forwards a checked exception
        for (JsonObject groupData : findGroups().values().stream()
                .map(JsonObjectBuilder::build)
                .collect(Collectors.toList())) {
            // findGroups excludes default groups and groups of deleted repositories. Each
            // remaining group must exist by name in groupsByName, or the whole group migration
            // stops with MTServerException.
            String name = groupData.getString("name");
            GroupEntity group = groupsByName.get(name);

            if (group == null) {
                throw new MTServerException("Could not find global group: " + name);
            }

            // The old-to-new id mapping is recorded even when no permission group is created
            // below, so references to this group are still remapped.
            groupIdMapping.put(groupData.getJsonNumber("id").longValue(), group.getId());
            RepositoryEntity repo = em.find(RepositoryEntity.class, groupData.getJsonNumber("repositoryID").longValue());
            if (repo != null) {
                // Only create the reference if repository exists
                PermissionGroupEntity permGroup = new PermissionGroupEntity();
                permGroup.setRepositoryEntity(repo);
                permGroup.setGroupEntity(group);
                // All repo permission groups get these settings
                permGroup.setOwnerRead(true);
                permGroup.setOwnerWrite(true);
                permGroup.setGroupRead(true);
                permGroup.setGroupWrite(true);
                permGroup.setAllRead(true);
                permGroup.setAllWrite(false);
                em.persist(permGroup);
                repo.getPermissionGroups().add(permGroup);
            }
        }
    }
    
    /**
     * Migrates the roles for the given repositories, mapping the UUID to group, and roles to privileges
     */
    private void migrateRoles() throws SQLException {
        // forEach cannot throw checked exceptions, so a missing group is reported as
        // IllegalStateException. That exception is not wrapped by the catch in migrateGroups.
        findRoles().values().stream()
            .map(JsonObjectBuilder::build)
            .forEach(roleData -> {
                String uuid = roleData.getString("uuid");
                GroupEntity group = groupsByUUID.get(uuid);
                if (group == null) {
                    // Fallback match on the composite name "repository - role" built in findRoles.
                    group = groupsByName.get(roleData.getString("name"));
                    if (group == null) {
                        throw new IllegalStateException("Could not find global group for role: " + uuid);
                    }
                }
                // The role's privilege value is copied unchanged. The access entry refers to the
                // group and has no user.
                RepositoryEntity repo = em.find(RepositoryEntity.class, roleData.getJsonNumber("repositoryID").longValue());
                if (repo != null) {
                    // Only do migration if the repository exists
                    long privilege = roleData.getJsonNumber("privilege").longValue();
                    RepositoryAccessEntity access = new RepositoryAccessEntity();
                    access.setRepositoryEntity(repo);
                    access.setGroupEntity(group);
                    access.setPrivilege(privilege);
                    em.persist(access);
                    repo.getUsers().add(access);
                }
        });
    }
    
    /**
     * Clears the references to repository default groups and to groups of deleted repositories, 
     * and points the remaining references to the migrated groups
     */
    private void migrateGroupReferences() throws SQLException {
        try (Connection connection = dataSource.getConnection(); Statement stat = connection.createStatement()) {
            // Set null group references from models/symbols/externaldocs for all references pointing to a repository default group
            stat.execute("update model set fk_group = null where fk_group in (select group_id from users_group where repo_default = 1)");
            stat.execute("update symbol set fk_group = null where fk_group in (select group_id from users_group where repo_default = 1)");
            stat.execute("update external_doc set fk_group = null where fk_group in (select group_id from users_group where repo_default = 1)");
            // Set null group references from models/symbols/externaldocs for all references to groups in deleted repos
            stat.execute("update model set fk_group = null where fk_group in (select g.group_id from users_group g, repository r where g.fk_repository = r.id and r.status = 'DELETED')");
            stat.execute("update symbol set fk_group = null where fk_group in (select g.group_id from users_group g, repository r where g.fk_repository = r.id and r.status = 'DELETED')");
            stat.execute("update external_doc set fk_group = null where fk_group in (select g.group_id from users_group g, repository r where g.fk_repository = r.id and r.status = 'DELETED')");
            // Reassign group references from models/symbols/externaldocs for all referenced groups migrated 
            if (!groupIdMapping.isEmpty()) {
                // One statement per table maps every old id at once.
                String cases = "case fk_group" + " when ? then ?".repeat(groupIdMapping.size()) + " end";
                String oldIds = String.join(",", Collections.nCopies(groupIdMapping.size(), "?"));
                for (String table : List.of("model", "symbol", "external_doc")) {
                    try (PreparedStatement update = connection.prepareStatement(
                            "update " + table + " set fk_group = " + cases + " where fk_group in (" + oldIds + ")")) {
                        int index = 1;
                        for (Map.Entry<Long, Long> e : groupIdMapping.entrySet()) {
                            update.setLong(index++, e.getKey());
                            update.setLong(index++, e.getValue());
                        }
                        for (Long oldId : groupIdMapping.keySet()) {
                            update.setLong(index++, oldId);
                        }
                        update.execute();
                    }
                }
            }
        }
    }
    
    /**
     * Updates the database schema to reference the new group entity id columns and tables instead of the old ones
     */
    private void updateSchema() throws SQLException {
        // This should be run after everything has been migrated
        try (Connection connection = dataSource.getConnection(); Statement stat = connection.createStatement()) {
            // Adding a foreign key requires every non-null fk_group to exist in customer_group.
            // That is why references were cleared or remapped first. Once the tables are dropped
            // below, findGroups, findRoles, findGroupUsers and findRoleUsers cannot run again.
            stat.execute("alter table model add constraint model_group foreign key (fk_group) references customer_group (id) on delete set null");
            stat.execute("alter table symbol add constraint symbol_group foreign key (fk_group) references customer_group (id) on delete set null");
            stat.execute("alter table external_doc add constraint external_doc_group foreign key (fk_group) references customer_group (id) on delete set null");
            stat.execute("drop table roles");
            stat.execute("drop table user_roles");
            stat.execute("drop table users_group");
            stat.execute("drop table users_group_user");
            stat.execute("drop table repository_users");
        }
    }
    
    /**
     * Finds all existing user_ids and global_ids
     * @return A map of normalized emails by user id
     */
    private Map<String, String> existingIdAndEmail() throws SQLException {
        // Users without a global_id stay in the map with a null value.
        Map<String, String> result = new HashMap<>();
        try (Connection connection = dataSource.getConnection(); Statement stat = connection.createStatement()) {
            String sql = "select user_id, global_id from users";
            try (ResultSet rset = stat.executeQuery(sql)) {
                while (rset.next()) {
                    String userId = rset.getString("user_id");
                    String email = rset.getString("global_id");
                    if (email != null) {
                        // Existing local users may not have an email set
                        email = Security.normalizeAndTrim(email);
                    }
                    result.put(userId, email);
                }
            }
        }
        return result;
    }
    
    /**
     * Updates an existing user from the portal database to reference a user from a new plan
     * This method also updates all the dependencies in the Portal database, to uuid instead
     * @param currentUserId The current user id
     * @param user Corresponding user from the activation
     */
    private void updateUserWithEmail(String currentUserId, JsonObject user) throws SQLException {
        // Temporarily disable the current user record
        try (Connection connection = dataSource.getConnection()) {
            // Clearing global_id on the old row means the new row inserted next, which carries the
            // same email, never shares a global_id with it.
            String sql = "update users set disabled = 1, global_id = null, privilege = 0 where user_id = ?";
            try (PreparedStatement stat = connection.prepareStatement(sql)) {
                stat.setString(1, currentUserId);
                stat.execute();
            }
        }
        // Create the new user record
        createUser(user, getPrivilege(user));
        
        // Update the dependencies
        String newUserId = user.getString("uuid");
        // External docs table
        updateUserDependency("external_doc", "fk_owner", currentUserId, newUserId);
        updateUserDependency("external_doc", "fk_created_by", currentUserId, newUserId);
        updateUserDependency("external_doc", "fk_last_modified_by", currentUserId, newUserId);
        // Maintainers
        updateUserDependency("maintainers", "fk_user", currentUserId, newUserId);
        // Model dependencies
        updateUserDependency("model", "fk_owner", currentUserId, newUserId);
        updateUserDependency("model", "fk_created_by", currentUserId, newUserId);
        updateUserDependency("model", "fk_last_modified_by", currentUserId, newUserId);
        // locked by
        updateUserDependency("model", "locked_by", currentUserId, newUserId);
        // User role assignments
        updateUserDependency("user_roles", "fk_user", currentUserId, newUserId);
        // Repository owner field
        updateUserDependency("repository", "fk_owner", currentUserId, newUserId);
        // Permissions associated with repository
        updateUserDependency("repository_users", "fk_user", currentUserId, newUserId);
        // Revision log references
        updateUserDependency("revision_log_item", "fk_user", currentUserId, newUserId);
        // Symbol dependencies
        updateUserDependency("symbol", "fk_owner", currentUserId, newUserId);
        updateUserDependency("symbol", "fk_created_by", currentUserId, newUserId);
        updateUserDependency("symbol", "fk_last_modified_by", currentUserId, newUserId);
        // lockedBy
        updateUserDependency("symbol", "locked_by", currentUserId, newUserId);
        // Users group references
        updateUserDependency("users_group_user", "fk_user", currentUserId, newUserId);
        // user subscribers
        updateUserDependency("user_subscriber", "fk_user", currentUserId, newUserId);
        
        // Remove the existing user record
        try (Connection connection = dataSource.getConnection()) {
            // The old row is deleted only after every listed reference points to the new uuid. A
            // table that references users.user_id but is not listed here keeps the old id.
            String sql = "delete from users where user_id = ?";
            try (PreparedStatement stat = connection.prepareStatement(sql)) {
                stat.setString(1, currentUserId);
                stat.execute();
            }
        }
    }
    
    private void updateUserDependency(String table, String column, String currentUserId, String newUserId) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            // Table and column names are concatenated into the SQL, so only fixed names from
            // updateUserWithEmail are passed in.
            String sql = "update " + table + " set " + column + " = ? where " + column + " = ?";
            try (PreparedStatement stat = connection.prepareStatement(sql)) {
                stat.setString(1, newUserId);
                stat.setString(2, currentUserId);
                stat.execute();
            }
        }
    }
    
    /**
     * Creates a user with uuid as user id
     * @param user The JSON representation of the user
     * @param privilege The privilege bits of the user
     */
    private void createUser(JsonObject user, int privilege) throws SQLException {
        // user_id is the activation uuid. global_id stores the email as given, not normalized.
        try (Connection connection = dataSource.getConnection()) {
            String sql = "insert into users "
                    + "(user_id, first_name, last_name, administrator, privilege, disabled, last_seen, global_id, "
                    + "group_ids, avatar) "
                    + "values "
                    + "(?,?,?,?,?,?,?,?, NULL, NULL)";
            try (PreparedStatement stat = connection.prepareStatement(sql)) {
                stat.setString(1, user.getString("uuid"));
                stat.setString(2, user.getString("firstName"));
                stat.setString(3,  user.getString("lastName"));
                stat.setInt(4, user.getBoolean("admin") ? 1 : 0);
                stat.setInt(5, privilege); // See update user for description of privileges
                stat.setInt(6, 0); // Not disabled - we know that it only comes up as enabled
                stat.setNull(7, java.sql.Types.BIGINT);
                stat.setString(8, user.getString("email"));
                stat.execute();
            }
        }
    }
    
    /**
     * Disables a user that cannot be found in the activation
     * @param userId The id of the user to disable
     */
    private void disableUser(String userId) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            // Clearing global_id removes the user from getExistingUsers and from later email
            // matching.
            String sql = "update users set disabled = 1, global_id = null, privilege = 0 where user_id = ?";
            try (PreparedStatement stat = connection.prepareStatement(sql)) {
                stat.setString(1, userId);
                stat.execute();
            }
        }        
    }
    
    /**
     * Updates an existing user record in the Portal database with the information
     * from the plan. Assumes user_id is user uuid
     * @param user The JSON representation of the user
     */
    private void updateUserWithUUID(JsonObject user) throws SQLException {
        // Re-enables the user in case an earlier run had disabled it.
        try (Connection connection = dataSource.getConnection()) {
            String sql = "update users set disabled = 0, global_id = ?, first_name = ?, last_name = ?, "
                    + "administrator = ?, privilege = ? "
                    + "where user_id = ?";
            try (PreparedStatement stat = connection.prepareStatement(sql)) {
                stat.setString(1, user.getString("email"));
                stat.setString(2, user.getString("firstName"));
                stat.setString(3,  user.getString("lastName"));
                stat.setInt(4, user.getBoolean("admin") ? 1 : 0);
                stat.setInt(5, getPrivilege(user)); // see old field description, what privilege levels
                // x & 1 : need to be able to administrate repositories
                // x & 2 : need to be able to accept drafts globally
                stat.setString(6, user.getString("uuid"));
                stat.execute();
            }
        }
    }
    
    /**
     * Gets the privilege from a user json object, reading the manageRepositories and acceptDrafts fields
     */
    private int getPrivilege(JsonObject user) {
        // Bit 1 means manage repositories and bit 2 means accept drafts. Both flags give 3,
        // acceptDrafts alone gives 2, and missing flags count as false.
        int priv = 0;
        if (user.getBoolean("manageRepositories", false)) {
            priv++;
        }
        if (user.getBoolean("acceptDrafts", false)) {
            priv+=2;
        }
        return priv;
    }
    
    /**
     * Gets the enabled users that currently have a global id set.
     * @return A list of maps containing each user's data.
     */
    private List< Map<String, String>> usersWithGlobalId() throws SQLException {
        List<Map<String, String>> result = new ArrayList<>();
        try (Connection connection = dataSource.getConnection(); Statement stat = connection.createStatement()) {
            String sql = "select user_id, first_name, last_name, administrator, global_id, privilege from users"
                    + " where global_id is not null and disabled = 0";
            try (ResultSet rset = stat.executeQuery(sql)) {
                while (rset.next()) {
                    Map<String, String> map = new HashMap<>();
                    map.put("user-id", rset.getString("user_id"));
                    map.put("first-name", rset.getString("first_name"));
                    map.put("last-name", rset.getString("last_name"));
                    map.put("admin", rset.getBoolean("administrator") ? "true" : "false");
                    map.put("email", rset.getString("global_id"));
                    int privilege = rset.getInt("privilege");
                    // This is the inverse of getPrivilege. For example, privilege 3 gives both
                    // flags true and 2 gives only accept-drafts.
                    map.put("manage-repositories", Boolean.toString((privilege&1) != 0));
                    map.put("accept-drafts", Boolean.toString((privilege&2) != 0));
                    result.add(map);
                }                
            }
        }
        return result;
    }
    
    /**
     * Gets the groups of the Portal database, as UUID to builder for simple groups
     * that are not used as repository default groups
     * @return Map of group maps by uuid
     */
    private Map<String, JsonObjectBuilder> findGroups() throws SQLException {
        Map<String, JsonObjectBuilder> result = new HashMap<>();
        try (Connection connection = dataSource.getConnection(); Statement stat = connection.createStatement()) {
            // The inner join drops groups whose repository row is missing. "id" is the old
            // group_id that migratePermissionGroups maps to the new id. A repeated uuid keeps the
            // last row.
            String sql = "select g.group_id, g.uuid, g.group_name, r.id from users_group g, repository r "
                    + "where g.repo_default = 0 and g.fk_repository = r.id and r.status <> 'DELETED'";
            try (ResultSet rset = stat.executeQuery(sql)) {
                while (rset.next()) {
                    long id = rset.getLong(1);
                    String uuid = rset.getString(2);
                    result.put(uuid, Json.createObjectBuilder()
                            .add("id", id)
                            .add("uuid", uuid)
                            .add("name", rset.getString(3))
                            .add("repositoryID", rset.getLong(4)));
                }                
            }
        }
        return result;
    }

    /**
     * Finds existing roles, with UUID of the user role, name, privileges and repository IDs
     */
    private Map<String, JsonObjectBuilder> findRoles() throws SQLException {
        Map<String, JsonObjectBuilder> result = new HashMap<>();
        try (Connection connection = dataSource.getConnection(); Statement stat = connection.createStatement()) {
            String sql = "select r.uuid, r.role_name, r.privilege, rp.id, rp.name from roles r, repository rp "
                    + "where r.fk_repository = rp.id and rp.status <> 'DELETED'";
            try (ResultSet rset = stat.executeQuery(sql)) {
                while (rset.next()) {
                    String uuid = rset.getString(1);
                    String roleName = rset.getString(2);
                    long privilege = rset.getLong(3);
                    long repoID = rset.getLong(4);
                    String repoName = rset.getString(5);
                    // For example, repository "Sales" with role "Editor" gives the name "Sales -
                    // Editor", which migrateRoles uses as a fallback match.
                    result.put(uuid,
                            Json.createObjectBuilder()
                            .add("uuid", uuid)
                            .add("name", repoName + " - " + roleName)
                            .add("privilege", privilege)
                            .add("repositoryID", repoID));
                }                
            }
        }
        return result;        
    }
  

    /**
     * Gets the users of all groups, mapped to the group UUID
     */
    private Map<String, JsonArrayBuilder> findGroupUsers() throws SQLException {
        Map<String, JsonArrayBuilder> result = new HashMap<>();
        try (Connection connection = dataSource.getConnection(); Statement stat = connection.createStatement()) {
            String sql = "select g.uuid, gu.fk_user from users_group g, users_group_user gu "
                    + "where gu.fk_group = g.group_id";
            try (ResultSet rset = stat.executeQuery(sql)) {
                while (rset.next()) {
                    String groupId = rset.getString(1);
                    String userId = rset.getString(2);
                    // Groups without users get no entry here; getExistingGroups supplies an empty
                    // array for them.
                    result.computeIfAbsent(groupId, j -> Json.createArrayBuilder()).add(userId);
                }                
            }
        }
        return result;
    }    
    
    /**
     * Finds all role users for roles, mapped to the role UUID
     */
    private Map<String, JsonArrayBuilder> findRoleUsers() throws SQLException {
        Map<String, JsonArrayBuilder> result = new HashMap<>();
        try (Connection connection = dataSource.getConnection(); Statement stat = connection.createStatement()) {
            String sql = "select r.uuid, ru.fk_user from roles r, user_roles ru where ru.fk_roles = r.id";
            try (ResultSet rset = stat.executeQuery(sql)) {
                while (rset.next()) {
                    String roleId = rset.getString(1);
                    String userId = rset.getString(2);
                    result.computeIfAbsent(roleId, j -> Json.createArrayBuilder()).add(userId);
                }                
            }
        }
        return result;        
    }

}
