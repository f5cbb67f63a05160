/*
 * Rewrites the user schema in one ordered pass over a JDBC connection, branching on the database
 * name ("MySQL", "H2" or "Microsoft SQL Server"). Any other name skips every switch branch. Each
 * column that refers to a user is rewritten from users.user_id to users.uuid while foreign key
 * checks are off, and then users.user_id itself takes the uuid value. After that, global_id is
 * retyped, cleared where duplicated and given a unique index. Each statement goes through execute,
 * which opens and closes its own Statement.
 */
package se.pelrabex.mt.server;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

/**
 * Migrates the users table: drops the columns we no longer need, replaces
 * the user ids in all referencing tables with the users' uuids and makes
 * the global id unique.
 */
public class UserMigrationU80 {

  /**
   * The order matters: checks are turned off before the key rewrite and back on before the unique
   * index is built.
   */
  public void migrateUsers(Connection conn, String db) throws SQLException {
    dropUnusedColumns(conn);
    disableForeignKeyChecks(conn, db);
    updateUserIds(conn, db);
    enableForeignKeyChecks(conn, db);
    makeGlobalIdUnique(conn, db);
    if ("H2".equals(db)) {
      dropH2TablesAndData(conn);
    }
  }

  private void dropUnusedColumns(Connection conn) throws SQLException {
    execute(conn, "alter table users drop column password");
    execute(conn, "alter table users drop column ikon");
  }

  private void disableForeignKeyChecks(Connection conn, String db) throws SQLException {
    switch (db) {
      case "MySQL":
        execute(conn, "SET FOREIGN_KEY_CHECKS=0");
        break;
      case "H2":
        execute(conn, "SET REFERENTIAL_INTEGRITY FALSE");
        break;
      case "Microsoft SQL Server":
        execute(conn, "EXEC sp_MSforeachtable \"ALTER TABLE ? NOCHECK CONSTRAINT all\"");
        break;
    }
  }

  private void updateUserIds(Connection conn, String db) throws SQLException {
    updateUserForeignKey(conn, db, "external_doc", "fk_owner");
    updateUserForeignKey(conn, db, "external_doc", "fk_created_by");
    updateUserForeignKey(conn, db, "external_doc", "fk_last_modified_by");
    updateUserForeignKey(conn, db, "model", "fk_owner");
    updateUserForeignKey(conn, db, "model", "fk_created_by");
    updateUserForeignKey(conn, db, "model", "fk_last_modified_by");
    updateUserForeignKey(conn, db, "model", "locked_by");
    updateUserForeignKey(conn, db, "symbol", "fk_owner");
    updateUserForeignKey(conn, db, "symbol", "fk_created_by");
    updateUserForeignKey(conn, db, "symbol", "fk_last_modified_by");
    updateUserForeignKey(conn, db, "symbol", "locked_by");
    updateUserForeignKey(conn, db, "maintainers", "fk_user");
    updateUserForeignKey(conn, db, "user_roles", "fk_user");
    updateUserForeignKey(conn, db, "repository", "fk_owner");
    updateUserForeignKey(conn, db, "repository_users", "fk_user");
    updateUserForeignKey(conn, db, "revision_log_item", "fk_user");
    updateUserForeignKey(conn, db, "subscribers", "fk_user");
    updateUserForeignKey(conn, db, "users_group_user", "fk_user");
    // This runs only after every referencing column has been rewritten, because each of those
    // updates joins on the old users.user_id; doing it first would leave no rows to match.
    execute(conn, "update users set user_id = uuid");
    execute(conn, "alter table users drop column uuid");
  }

  /**
   * The join is on users.user_id, so on SQL Server and MySQL a row whose column matches no user
   * keeps its value, while the H2 form sets it to null because its subquery returns no row.
   */
  private void updateUserForeignKey(Connection conn, String db, String table, String column) throws SQLException {
    switch (db) {
      case "Microsoft SQL Server":
        execute(conn, "update " + table + " set " + table + "." + column + " = users.uuid "
                + "FROM " + table + " inner join users on " + table + "." + column + " = users.user_id");
        break;
      case "MySQL":
        execute(conn, "update " + table + " inner join users on " + table + "." + column + " = users.user_id set "
                + column + " =  users.uuid");
        break;
      case "H2":
        execute(conn, "update " + table + " set " + table + "." + column + " = "
                + "(select users.uuid from users where users.user_id = " + table + "." + column + ")");
        break;
    }
  }

  private void enableForeignKeyChecks(Connection conn, String db) throws SQLException {
    switch (db) {
      case "MySQL":
        execute(conn, "SET FOREIGN_KEY_CHECKS=1");
        break;
      case "H2":
        execute(conn, "SET REFERENTIAL_INTEGRITY TRUE");
        break;
      case "Microsoft SQL Server":
        execute(conn, "EXEC sp_MSforeachtable \"ALTER TABLE ? WITH CHECK CHECK CONSTRAINT all\"");
        break;
    }
  }

  /**
   * Drops the global ID (compared case-insensitively) of users which share it
   * with another user, so that we can add a unique constraint. Enabled users
   * are processed first and thus keep their global ID.
   */
  private void makeGlobalIdUnique(Connection conn, String db) throws SQLException {
    switch (db) {
      case "H2":
      case "Microsoft SQL Server":
        // MySQL needs MODIFY here, where H2 and SQL Server accept ALTER COLUMN.
        execute(conn, "alter table users alter column global_id varchar(256)");
        break;
      case "MySQL":
        execute(conn, "alter table users modify global_id varchar(256)");
        break;
    }

    // globalIds holds the lower-cased ids already kept; a failed add means an earlier row owns the
    // id, so this row's user_id is marked for clearing. Example: enabled "Ann@x" followed by
    // disabled "ann@x" leaves the disabled user with a null global_id.
    Set<String> globalIds = new HashSet<>();
    Set<String> droppedIds = new HashSet<>();
    try (Statement st = conn.createStatement()) {
      ResultSet rs = st.executeQuery("select user_id, global_id from users where disabled = 0");
      while (rs.next()) {
        String id = rs.getString("user_id");
        String globalId = rs.getString("global_id");
        // Null global ids are skipped, so any number of users may remain without one.
        if (globalId != null && !globalIds.add(globalId.toLowerCase())) {
          droppedIds.add(id);
        }
      }

      rs = st.executeQuery("select user_id, global_id from users where disabled = 1");
      while (rs.next()) {
        String id = rs.getString("user_id");
        String globalId = rs.getString("global_id");
        if (globalId != null && !globalIds.add(globalId.toLowerCase())) {
          droppedIds.add(id);
        }
      }
      if (!droppedIds.isEmpty()) {
        st.execute("update users set global_id = null where user_id in " + stringSqlInList(droppedIds));
      }
    }

    switch (db) {
      case "H2":
      case "MySQL":
        execute(conn, "create unique index users_unique_global_id on users(global_id)");
        break;
      case "Microsoft SQL Server":
        // SQL Server's unique index would treat several nulls as duplicates, so the index is
        // filtered to non-null values; H2 and MySQL allow repeated nulls in a plain unique index.
        execute(conn, "create unique nonclustered index users_unique_global_id on users(global_id) where global_id is not null");
        break;
    }
  }

  /**
   * Runs only for H2. It adds the group foreign keys with on delete set null, then drops the role,
   * group and repository membership tables, including user_roles, users_group_user and
   * repository_users, whose user columns were rewritten earlier in the same migration.
   */
  private void dropH2TablesAndData(Connection conn) throws SQLException {
    execute(conn, "alter table model add constraint model_group foreign key (fk_group) references customer_group (id) on delete set null");
    execute(conn, "alter table symbol add constraint symbol_group foreign key (fk_group) references customer_group (id) on delete set null");
    execute(conn, "alter table external_doc add constraint external_doc_group foreign key (fk_group) references customer_group (id) on delete set null");
    execute(conn, "drop table roles");
    execute(conn, "drop table user_roles");
    execute(conn, "drop table users_group");
    execute(conn, "drop table users_group_user");
    execute(conn, "drop table repository_users");
  }

  private void execute(Connection conn, String sql) throws SQLException {
    try (Statement st = conn.createStatement()) {
      st.execute(sql);
    }
  }

  /**
   * Builds a parenthesised list of single-quoted values for an IN clause, copying into a HashSet
   * first so each value appears once; for ("a","b","a") it returns ('a','b') in set order. An
   * empty input yields a single random UUID literal, so the list is never empty.
   */
  private String stringSqlInList(Collection<String> idList) {
    if (idList.isEmpty()) {
      return "('" + UUID.randomUUID().toString() + "')";
    }
    idList = new HashSet<>(idList);
    StringBuilder sb = new StringBuilder();
    Iterator<String> it = idList.iterator();
    sb.append("('").append(it.next()).append("'");
    while (it.hasNext()) {
      sb.append(",'").append(it.next()).append("'");
    }
    sb.append(")");
    return sb.toString();
  }
}
