/*
 * Answers server-wide questions for clients and plug-ins from the entity manager em and from
 * system properties. The server id and the repository-template switch come from the server setting
 * table; the file also answers the database version, user flags, the default color scheme and the
 * publish templates. Every publish-template write calls checkAdmin first. Create and save route
 * the default flag through saveDefaultPublishTemplate, so setting a default clears the other
 * defaults of that type. New template ids come from the PUBLISH_TEMPLATE counter row in id_gen.
 * runSQL hands raw JDBC results to plug-ins, and getServerLog reads the tail of the application
 * server log.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.SessionContext;
import jakarta.persistence.NoResultException;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.StoreService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.web.beans.entities.ServerSettingEntity;
import se.pelrabex.mt.web.beans.entities.UserEntity;

/**
 * Database implementation of the store service: server wide facts and settings, the default
 * color scheme, the publish templates and plain SQL for plug-ins.
 */
public class DBStoreService extends AbstractDBService implements StoreService {

    /** Server setting that turns repository templates on or off. */
    private static final String REPOSITORY_TEMPLATES = "repository.templates";

    /** The largest part of the server log handed out, from its end. */
    private static final int MAX_LOG_CHARS = 1024 * 1024;

    /**
     * Optional mail bean, set after construction through setMailBean; while it is null,
     * isMailEnabled answers false.
     */
    private MTMailLocal mailBean;

    public DBStoreService(SessionContext ctx) {
        super(ctx);
    }

    public void setMailBean(MTMailLocal mailBean) {
        this.mailBean = mailBean;
    }

    /**
     * @return The id this server got at registration, null if it has none yet
     */
    @Override
    public String getServerID() {
        // Read through getSetting, so a missing auth.server-id row gives null rather than an
        // exception.
        return getSetting("auth.server-id");
    }

    /**
     * @return The host name of the server's public address (system property base.url), null
     *         when it is not set
     */
    @Override
    public String getServerDomain() {
        // An unset or empty property gives null before any parsing is tried.
        String baseURL = System.getProperty("base.url");
        if (baseURL == null || baseURL.isEmpty()) {
            return null;
        }
        try {
            return URI.create(baseURL).getHost();
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * @return The server version, as major, minor, update, beta and rc
     */
    @Override
    public ValueMap getVersion() {
        // Every field is copied from StoreService.SERVER_VERSION, so the map describes the running
        // code; the database level is what getDatabaseVersion answers.
        ValueMap vm = new ValueMap(ValueMap.Type.FULL, "ServerVersion");
        vm.putInteger(StoreService.Key.VERSION_MAJOR, StoreService.SERVER_VERSION.getMajor());
        vm.putInteger(StoreService.Key.VERSION_MINOR, StoreService.SERVER_VERSION.getMinor());
        vm.putInteger(StoreService.Key.VERSION_UPDATE, StoreService.SERVER_VERSION.getUpdate());
        vm.putInteger(StoreService.Key.VERSION_BETA, StoreService.SERVER_VERSION.getBeta());
        vm.putInteger(StoreService.Key.VERSION_RC, StoreService.SERVER_VERSION.getRc());
        return vm;
    }

    /**
     * @return The highest version in the version table
     */
    @Override
    public int getDatabaseVersion() {
        // MAX over an empty version table yields one row holding SQL NULL, reported as 0; the
        // value arrives as whatever Number subtype the driver uses, hence the cast to Number.
        Object max = em.createNativeQuery("SELECT MAX(database_version) FROM version").getSingleResult();
        return max == null ? 0 : ((Number) max).intValue();
    }

    @Override
    public boolean isMailEnabled() {
        return mailBean != null && mailBean.isMailEnabled();
    }

    /**
     * The calling user with privileges and settings, null for an unknown user.
     */
    @Override
    public ValueMap getCurrentUser() {
        // Looks the caller up through DBUserService with a one-element id list and takes the first
        // map; an empty answer means null.
        List<ValueMap> users = createService(DBUserService.class).getUsers(new ArrayList<>(List.of(getUserId())));
        return users.isEmpty() ? null : users.get(0);
    }

    @Override
    public boolean isUserDisabled(String userName) {
        // em.find returns null for an unknown name, which counts as not disabled.
        UserEntity user = em.find(UserEntity.class, userName);
        return user != null && user.isDisabled();
    }

    @Override
    public boolean isUserAdmin(String userName) {
        // Unknown users are not administrators.
        UserEntity user = em.find(UserEntity.class, userName);
        return user != null && user.isAdministrator();
    }

    /**
     * @return The server privilege bits of the user, 0 for an unknown user
     */
    @Override
    public long getServerPrivileges(String userName) {
        UserEntity user = em.find(UserEntity.class, userName);
        return user == null ? 0L : user.getPrivilege();
    }

    /**
     * Repository templates are on unless the server setting turns them off.
     */
    @Override
    public boolean isRepositoryTemplatesEnabled() {
        // A missing row means enabled. Boolean.parseBoolean ignores case, so TRUE or true enable,
        // and any other text, such as yes, disables.
        String value = getSetting(REPOSITORY_TEMPLATES);
        return value == null || Boolean.parseBoolean(value);
    }

    @Override
    public void setRepositoryTemplates(boolean enabled) {
        // The admin check comes before the lookup, so a refused call changes nothing.
        if (!isUserAdmin()) {
            throw new AccessDeniedException("Only administrators can change server settings");
        }
        // getResultList rather than getSingleResult, so a missing row is an empty list instead of
        // NoResultException; an existing row is changed on its managed entity and written when the
        // persistence context flushes.
        List<ServerSettingEntity> settings = em.createNamedQuery("StoreService.getSettingsValue", ServerSettingEntity.class)
                .setParameter("key", REPOSITORY_TEMPLATES)
                .getResultList();
        if (settings.isEmpty()) {
            ServerSettingEntity setting = new ServerSettingEntity();
            setting.setKey(REPOSITORY_TEMPLATES);
            setting.setValue(Boolean.toString(enabled));
            em.persist(setting);
        } else {
            settings.get(0).setValue(Boolean.toString(enabled));
        }
    }

    /**
     * The color scheme marked as default, with its data; null if there is none.
     */
    @Override
    public ValueMap getDefaultColorScheme() {
        // Takes the first row marked default; its id goes back through
        // DBRepositoryService.getColorSchemes so the map is built like every other color scheme
        // map, and a scheme the service does not return gives null.
        List<?> ids = em.createNativeQuery("SELECT id FROM color_scheme WHERE is_default = ?1")
                .setParameter(1, true)
                .getResultList();
        if (ids.isEmpty()) {
            return null;
        }
        List<ValueMap> schemes = createService(DBRepositoryService.class)
                .getColorSchemes(new ArrayList<>(List.of(((Number) ids.get(0)).longValue())));
        return schemes.isEmpty() ? null : schemes.get(0);
    }

    @Override
    public List<ValueMap> getPublishTemplates(List<Long> ids) {
        // setListParam binds ids to the IN ? placeholder; IN gives no order, so sortValueMaps
        // reorders the maps by the position of each Key.ID in ids. Example: ids [9, 2] with rows 2
        // then 9 gives 9 then 2.
        List<ValueMap> result = publishTemplates(new NativeQuery.Longs(em,
                "SELECT id, title, template_type, is_default, template_data FROM publish_template WHERE id IN ?")
                .setListParam(1, ids).getResultSet(), true);
        sortValueMaps(result, Key.ID, ids);
        return result;
    }

    /**
     * The publish templates of a type, without their data.
     *
     * @param repositoryID The type of the templates
     */
    @Override
    public List<ValueMap> getPublishTemplatesHeader(String repositoryID) {
        // Selects NULL as the fifth column so publishTemplates reads the same five columns as for
        // full maps; with full false that column is dropped and the maps are HEADER maps.
        return publishTemplates(new JPQLResultSet(em.createNativeQuery(
                "SELECT id, title, template_type, is_default, NULL FROM publish_template WHERE template_type = ?1 ORDER BY title")
                .setParameter(1, repositoryID)
                .getResultList()), false);
    }

    /**
     * @param templateSource The type of the template
     * @param icon The template data
     */
    @Override
    public long createPublishTemplate(String templateName, String templateSource, byte[] icon, boolean isDefault) {
        // The admin check runs before nextId, so a refused call leaves the id_gen counter
        // untouched.
        checkAdmin();
        long id = nextId();
        // Inserts with is_default false and leaves the flag to saveDefaultPublishTemplate, which
        // also clears it on the other templates of the same type.
        em.createNativeQuery("INSERT INTO publish_template (id, uuid, title, template_type, template_data, is_default) "
                + "VALUES (?1, ?2, ?3, ?4, ?5, ?6)")
                .setParameter(1, id)
                .setParameter(2, UUID.randomUUID().toString())
                .setParameter(3, templateName)
                .setParameter(4, templateSource)
                .setParameter(5, icon)
                .setParameter(6, false)
                .executeUpdate();
        if (isDefault) {
            saveDefaultPublishTemplate(id, true);
        }
        return id;
    }

    /**
     * Makes a template the default of its type, or no longer the default.
     */
    @Override
    public void saveDefaultPublishTemplate(long templateID, boolean isDefault) {
        checkAdmin();
        // Clears the default on every other template of this template's type before marking it, so
        // afterwards it is the only default of that type; the type is read by a subquery on the
        // same table, wrapped in the derived table t.
        if (isDefault) {
            em.createNativeQuery("UPDATE publish_template SET is_default = ?1 WHERE id <> ?2 AND template_type = "
                    + "(SELECT t.template_type FROM (SELECT template_type FROM publish_template WHERE id = ?3) t)")
                    .setParameter(1, false)
                    .setParameter(2, templateID)
                    .setParameter(3, templateID)
                    .executeUpdate();
        }
        // Runs for both values: true marks the template, while false only unmarks it and leaves
        // its type without a default.
        em.createNativeQuery("UPDATE publish_template SET is_default = ?1 WHERE id = ?2")
                .setParameter(1, isDefault)
                .setParameter(2, templateID)
                .executeUpdate();
    }

    @Override
    public long savePublishTemplate(ValueMap publishTemplate) {
        // A null or 0 id means a new template. Otherwise title, type and data are overwritten and
        // the default flag is set from the map; a map without Key.DEFAULT_PUBLISH_TEMPLATE counts
        // as false and unmarks the template.
        Long id = publishTemplate.getLong(Key.ID);
        boolean isDefault = Boolean.TRUE.equals(publishTemplate.getBoolean(Key.DEFAULT_PUBLISH_TEMPLATE));
        if (id == null || id == 0L) {
            return createPublishTemplate(publishTemplate.getString(Key.NAME), publishTemplate.getString(Key.TYPE),
                    publishTemplate.getByteArray(Key.DATA), isDefault);
        }
        checkAdmin();
        em.createNativeQuery("UPDATE publish_template SET title = ?1, template_type = ?2, template_data = ?3 WHERE id = ?4")
                .setParameter(1, publishTemplate.getString(Key.NAME))
                .setParameter(2, publishTemplate.getString(Key.TYPE))
                .setParameter(3, publishTemplate.getByteArray(Key.DATA))
                .setParameter(4, id)
                .executeUpdate();
        saveDefaultPublishTemplate(id, isDefault);
        return id;
    }

    @Override
    public boolean removePublishTemplate(long id) {
        checkAdmin();
        // True when a row was deleted; an unknown id gives false.
        return em.createNativeQuery("DELETE FROM publish_template WHERE id = ?1")
                .setParameter(1, id)
                .executeUpdate() > 0;
    }

    /**
     * The default publish template of a type, with its data; null if there is none.
     *
     * @param repositoryID The type of the template
     */
    @Override
    public ValueMap getDefaultPublishTemplate(String repositoryID) {
        // Matches both the type and is_default true; if more than one row matches, the first
        // returned is used.
        List<ValueMap> templates = publishTemplates(new JPQLResultSet(em.createNativeQuery(
                "SELECT id, title, template_type, is_default, template_data FROM publish_template "
                + "WHERE template_type = ?1 AND is_default = ?2")
                .setParameter(1, repositoryID)
                .setParameter(2, true)
                .getResultList()), true);
        return templates.isEmpty() ? null : templates.get(0);
    }

    /**
     * Runs a statement for a plug-in. A query gives a table: the column names, then one list per
     * row. A statement that fails gives the column-name row followed by the exception. Any other
     * statement gives the update count under "count".
     */
    @Override
    public List runSQL(String sql) {
        // Flushes pending entity changes first so the raw statement on the unwrapped JDBC
        // connection sees them.
        em.flush();
        List<Object> result = new ArrayList<>();
        Connection connection = em.unwrap(Connection.class);
        try (Statement statement = connection.createStatement()) {
            // execute answers true when the statement produced a result set, false for an update
            // count or no result.
            if (statement.execute(sql)) {
                try (ResultSet rs = statement.getResultSet()) {
                    ResultSetMetaData meta = rs.getMetaData();
                    List<String> names = new ArrayList<>();
                    // Column labels keep aliases as written: SELECT 1 AS n gives [[n], [1]].
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        names.add(meta.getColumnLabel(i));
                    }
                    result.add(names);
                    while (rs.next()) {
                        List<Object> row = new ArrayList<>();
                        for (int i = 1; i <= meta.getColumnCount(); i++) {
                            row.add(rs.getObject(i));
                        }
                        result.add(row);
                    }
                }
            } else {
                // A non-query gives its update count under a one-column header; a DELETE of three
                // rows gives [[count], [3]].
                result.add(new ArrayList<>(List.of("count")));
                result.add(new ArrayList<>(List.of(statement.getUpdateCount())));
            }
        } catch (SQLException ex) {
            // Drops any rows already read, so the answer is an empty list followed by the
            // SQLException.
            result.clear();
            result.add(new ArrayList<>());
            result.add(ex);
        }
        return result;
    }

    /**
     * The end of the server log of the application server, for administrators.
     */
    @Override
    public String getServerLog() {
        // Only administrators pass; others get AccessDeniedException before any file is touched.
        checkAdmin();
        // Without the instance-root system property or a regular log file, the answer is an empty
        // string rather than an error.
        String instanceRoot = System.getProperty("com.sun.aas.instanceRoot");
        if (instanceRoot == null) {
            return "";
        }
        Path log = Paths.get(instanceRoot, "logs", "server.log");
        if (!Files.isRegularFile(log)) {
            return "";
        }
        try (RandomAccessFile file = new RandomAccessFile(log.toFile(), "r")) {
            // Reads at most MAX_LOG_CHARS bytes from the end: for a 3,145,728-byte file, start is
            // 2,097,152 and 1,048,576 bytes are read; a smaller file is read whole from 0. The
            // bytes are decoded as UTF-8.
            long start = Math.max(0L, file.length() - MAX_LOG_CHARS);
            byte[] data = new byte[(int) (file.length() - start)];
            file.seek(start);
            file.readFully(data);
            return new String(data, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot read the server log", ex);
        }
    }

    /**
     * Single-row lookup by key; NoResultException means the setting is absent and gives null.
     */
    private String getSetting(String key) {
        try {
            return em.createNamedQuery("StoreService.getSettingsValue", ServerSettingEntity.class)
                    .setParameter("key", key)
                    .getSingleResult()
                    .getValue();
        } catch (NoResultException ex) {
            return null;
        }
    }

    private void checkAdmin() {
        if (!isUserAdmin()) {
            throw new AccessDeniedException("Only administrators can do this");
        }
    }

    /**
     * Allocates the next publish_template id. The counter row is incremented first; if no row was
     * updated, the row does not exist, so it is created with MAX(id) + 1, or 1 for an empty table.
     * Example: no row and highest id 41 gives 42 and stores 42; the next call updates the row to
     * 43 and reads 43 back.
     */
    private long nextId() {
        int updated = em.createNativeQuery("UPDATE id_gen SET id = id + 1 WHERE table_id = ?1")
                .setParameter(1, "PUBLISH_TEMPLATE")
                .executeUpdate();
        long id;
        if (updated == 0) {
            Object max = em.createNativeQuery("SELECT MAX(id) FROM publish_template").getSingleResult();
            id = (max == null ? 0L : ((Number) max).longValue()) + 1;
            em.createNativeQuery("INSERT INTO id_gen (table_id, id) VALUES (?1, ?2)")
                    .setParameter(1, "PUBLISH_TEMPLATE")
                    .setParameter(2, id)
                    .executeUpdate();
        } else {
            id = ((Number) em.createNativeQuery("SELECT id FROM id_gen WHERE table_id = ?1")
                    .setParameter(1, "PUBLISH_TEMPLATE")
                    .getSingleResult()).longValue();
        }
        return id;
    }

    private List<ValueMap> publishTemplates(JPQLResultSet rs, boolean full) {
        List<ValueMap> result = new ArrayList<>();
        while (rs.nextRow()) {
            // full picks a FULL or HEADER map. The fifth column, data or NULL, is read in both
            // cases and kept only for full maps; a NULL is_default reads as false.
            ValueMap vm = new ValueMap(full ? ValueMap.Type.FULL : ValueMap.Type.HEADER, "PublishTemplateEntity");
            vm.putLong(Key.ID, rs.nextLong());
            vm.putString(Key.NAME, rs.nextString());
            vm.putString(Key.TYPE, rs.nextString());
            vm.putBoolean(Key.DEFAULT_PUBLISH_TEMPLATE, Boolean.TRUE.equals(rs.nextBoolean()));
            byte[] data = rs.nextByteArray();
            if (full) {
                vm.putByteArray(Key.DATA, data);
            }
            result.add(vm);
        }
        return result;
    }
}
