/*
 * Static JPA metamodel for DirectoryEntity, filled in by the persistence provider for use in typed
 * criteria queries. The self-referencing attributes let a query join a directory to its parent or
 * to its list of children.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Metadata model static class for the jakarta.persistence metamodel.
 * This class is needed for the criteria api.
 *
 */
@StaticMetamodel(DirectoryEntity.class)
public class DirectoryEntity_  {

    /**
     * This is a ListAttribute because the mapped field holds a list of DirectoryEntity.
     */
    public static volatile ListAttribute<DirectoryEntity, DirectoryEntity> childDirectories;
    public static volatile SingularAttribute<DirectoryEntity, DirectoryEntity> parentDirectory;
    public static volatile SingularAttribute<DirectoryEntity, Long> ancestorID;
    public static volatile SingularAttribute<DirectoryEntity, String> name;
    public static volatile SingularAttribute<DirectoryEntity, Long> id;
    public static volatile SingularAttribute<DirectoryEntity, String> uuid;

}
