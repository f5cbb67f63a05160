/*
 * Static JPA metamodel for RepositoryEntity. The persistence provider fills these static
 * attributes when the persistence unit starts, so criteria queries can name entity fields with
 * compile-time type checking instead of strings.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.CollectionAttribute;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Instant;

import se.pelrabex.mt.backend.web.db.RepositoryStatus;

@StaticMetamodel(RepositoryEntity.class)
public class RepositoryEntity_ {

  /**
   * Each field stays null until the metamodel is initialized, so using one before the
   * EntityManagerFactory exists yields null. Field names must match the entity's field names
   * exactly, for example lockID and not the lockId getter.
   */
  public static volatile SingularAttribute<RepositoryEntity, UserEntity> owner;
  /**
   * Exposing the read-only foreign-key mirrors lets queries filter on colorSchemeID or directoryID
   * without joining the related entity.
   */
  public static volatile SingularAttribute<RepositoryEntity, Long> colorSchemeID;
  public static volatile SingularAttribute<RepositoryEntity, Boolean> template;
  /**
   * Declared as CollectionAttribute because the entity field is a Collection. Changing the field's
   * type to List or Set requires changing the attribute kind here.
   */
  public static volatile CollectionAttribute<RepositoryEntity, LanguageEntity> languages;
  public static volatile SingularAttribute<RepositoryEntity, Instant> lastModifiedDate;
  public static volatile CollectionAttribute<RepositoryEntity, LayerTypeEntity> layerTypes;
  public static volatile CollectionAttribute<RepositoryEntity, PermissionGroupEntity> permissionGroups;
  public static volatile SingularAttribute<RepositoryEntity, Instant> creationDate;
  public static volatile SingularAttribute<RepositoryEntity, String> uuid;
  public static volatile SingularAttribute<RepositoryEntity, DirectoryEntity> directory;
  public static volatile CollectionAttribute<RepositoryEntity, SnapshotEntity> snapshots;
  public static volatile SingularAttribute<RepositoryEntity, Short> lockID;
  /**
   * A SetAttribute because the entity field is a Set. It uses the field name
   * installedPluginEntities, not the getInstalledPlugins accessor name.
   */
  public static volatile SetAttribute<RepositoryEntity, InstalledPluginEntity> installedPluginEntities;
  public static volatile SingularAttribute<RepositoryEntity, Boolean> enablePermissions;
  public static volatile SingularAttribute<RepositoryEntity, Boolean> draft;
  public static volatile SingularAttribute<RepositoryEntity, String> name;
  public static volatile SingularAttribute<RepositoryEntity, Long> directoryID;
  public static volatile SingularAttribute<RepositoryEntity, Long> id;
  public static volatile CollectionAttribute<RepositoryEntity, RepositoryAccessEntity> repositoryAccess;
  public static volatile SingularAttribute<RepositoryEntity, ColorSchemeEntity> colorScheme;
  public static volatile SingularAttribute<RepositoryEntity, RepositoryStatus> status;
  public static volatile CollectionAttribute<RepositoryEntity, DescriptionTypeEntity> descriptionTypes;

}
