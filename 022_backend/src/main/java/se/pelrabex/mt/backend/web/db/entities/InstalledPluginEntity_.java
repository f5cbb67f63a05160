/*
 * Static JPA metamodel for InstalledPluginEntity: one typed attribute handle per persistent field,
 * for building Criteria queries without string field names. The JPA provider assigns these
 * volatile static fields when the persistence unit starts; until then each is null.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(InstalledPluginEntity.class)
public class InstalledPluginEntity_ {

    public static volatile SingularAttribute<InstalledPluginEntity, Boolean> autoUpgrade;
    public static volatile SingularAttribute<InstalledPluginEntity, Boolean> userRestricted;
    /**
     * Typed as byte[] to match the LOB column; users and repositories are SetAttribute because the
     * entity maps them as Sets.
     */
    public static volatile SingularAttribute<InstalledPluginEntity, byte[]> data;
    public static volatile SingularAttribute<InstalledPluginEntity, String> pluginId;
    public static volatile SingularAttribute<InstalledPluginEntity, String> version;
    public static volatile SingularAttribute<InstalledPluginEntity, Boolean> clientCompatible;
    public static volatile SetAttribute<InstalledPluginEntity, UserEntity> users;
    public static volatile SingularAttribute<InstalledPluginEntity, String> targetVersion;
    public static volatile SingularAttribute<InstalledPluginEntity, Boolean> serverCompatible;
    public static volatile SetAttribute<InstalledPluginEntity, RepositoryEntity> repositories;
    public static volatile SingularAttribute<InstalledPluginEntity, String> logo;
    public static volatile SingularAttribute<InstalledPluginEntity, String> minApiVersion;
    public static volatile SingularAttribute<InstalledPluginEntity, Long> id;
    public static volatile SingularAttribute<InstalledPluginEntity, Boolean> repoRestricted;
    /**
     * The version attributes are String, the stored text form, not PluginVersion or
     * PluginApiVersion, so Criteria comparisons on them compare text.
     */
    public static volatile SingularAttribute<InstalledPluginEntity, String> maxApiVersionExclusive;
}
