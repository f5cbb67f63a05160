/*
 * Declares server-wide operations: server identity and version, database version, mail and user
 * checks, the repository templates flag, the default color scheme, publish templates and running
 * raw SQL. The version constants are combined into SERVER_VERSION, and Key holds the entry names
 * used in the ValueMaps that these methods exchange. The methods that change stored state are
 * marked @TransactionRequired.
 */
package se.pelrabex.mt.server;

import java.util.List;

public interface StoreService {

    /*
       Server version MAJOR.MINOR.UPDATE, with BETA and RC for test versions
       ('0' means not applicable).
    */
    
    public static final int MAJOR_VERSION = 2026;
    /**
     * These int constants are compile-time constants, which Java inlines into the classes that use
     * them, so code compiled against an older value keeps it until it is recompiled.
     */
    public static final int MINOR_VERSION = 1;
    public static final int UPDATE = 1;
    
    public static final int BETA = 0;
    public static final int RC = 0; // release candidate
    
    /**
     * With BETA and RC both 0, this is a release version by the rule stated above.
     */
    public static final ServerVersion SERVER_VERSION = new 
                     ServerVersion(MAJOR_VERSION, MINOR_VERSION, UPDATE, BETA, RC);

    public static final String DEFAULT_COLOR_SCHEME_NAME = "2c8 Standard";

    public String getServerID();

    public String getServerDomain();

    public ValueMap getVersion();

    public int getDatabaseVersion();

    public boolean isMailEnabled();

    /**  @return the current user */
    ValueMap getCurrentUser();

    /**
     * @param userName
     * @return true if user is disabled
     */
    public boolean isUserDisabled(String userName);

    /**
     * @param  userName
     * @return true if user is an admin user.
     */
    public boolean isUserAdmin(String userName);

    /**
     * Gets the server privileges for the user.
     */
    public long getServerPrivileges(String userName);

    public boolean isRepositoryTemplatesEnabled();

    @TransactionRequired
    public void setRepositoryTemplates(boolean enabled);

    /**
     * @return The default color scheme
     */
    public ValueMap getDefaultColorScheme();

    public List<ValueMap> getPublishTemplates(List<Long> ids);

    public List<ValueMap> getPublishTemplatesHeader(String repositoryID);

    @TransactionRequired
    public long createPublishTemplate(
            final String templateName,
            final String templateSource,
            final byte[] icon,
            final boolean isDefault);

    @TransactionRequired
    public void saveDefaultPublishTemplate(final long templateID, final boolean isDefault);

    @TransactionRequired
    public long savePublishTemplate(ValueMap publishTemplate);

    @TransactionRequired
    public boolean removePublishTemplate(long id);

    public ValueMap getDefaultPublishTemplate(String repositoryID);

    @TransactionRequired
    List runSQL(String sql);

    public final class Key {

        public static final String ID = "id";
        public static final String TYPE = "type";
        public static final String NAME = "name";
        public static final String DATA = "data";
        public static final String DEFAULT_PUBLISH_TEMPLATE = "defaultPublishTemplate";
        /**
         * The empty string is a real key: every ValueMap built with the type constructor stores
         * the Integer 1 under it.
         */
        public static final String SERVER_UPDATE = "";
        public static final String VERSION_MAJOR = "major";
        public static final String VERSION_MINOR = "minor";
        public static final String VERSION_UPDATE = "update";
        public static final String VERSION_BETA = "beta"; // _testing_ versions
        /**
         * These version keys name the parts that make up SERVER_VERSION.
         */
        public static final String VERSION_RC = "rc";
    }

    String getServerLog();
}
