/*
 * Maps rows of server_directory into a tree through the fk_parent column. Unlike most mappings
 * here, the Long ancestorID writes that column, while the parentDirectory relation and its inverse
 * list childDirectories only reflect what is stored. Moving a directory therefore means calling
 * setAncestorID. The loaded parent and child list keep their old contents until the rows are read
 * again. Both named queries fetch one directory by uuid and are identical.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A directory that repositories are filed in. Directories form a tree.
 */
@NamedQueries({
        @NamedQuery(name = "QueryService.getDirectoryByUuid",
                query = "SELECT d "
                + "FROM DirectoryEntity d "
                + "WHERE d.uuid = :uuid"),
        @NamedQuery(name = "repository.directoryByUuid",
                query = "SELECT d "
                + "FROM DirectoryEntity d "
                + "WHERE d.uuid = :uuid")
})
@Entity
@Table(name = "server_directory")
public class DirectoryEntity implements Serializable {

    // Ids come from the id_gen row keyed SERVER_DIRECTORY.
    @Id
    @Column(name = "id")
    @TableGenerator(name = "Directory", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id",
        pkColumnValue = "SERVER_DIRECTORY", initialValue = 0)
    @GeneratedValue(generator = "Directory")
    private Long id;

    @Column(name = "uuid")
    private String uuid;

    @Column(name = "name")
    private String name;

    /**
     * Read-only view of fk_parent; the column is written through ancestorID.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_parent", insertable = false, updatable = false)
    private DirectoryEntity parentDirectory;

    /**
     * The id of the parent directory; null for a top-level directory.
     */
    @Column(name = "fk_parent")
    private Long ancestorID;

    // Inverse side of parentDirectory, so adding to or removing from this list writes nothing. It
    // starts empty, so a new directory never returns null here.
    @OneToMany(mappedBy = "parentDirectory", fetch = FetchType.LAZY)
    private List<DirectoryEntity> childDirectories = new ArrayList<>();

    // Every construction draws a fresh random uuid; when JPA loads a stored row, the stored uuid
    // overwrites it.
    public DirectoryEntity() {
        uuid = UUID.randomUUID().toString();
    }

    /**
     * A new directory below the parent with the id; a null id makes a top-level directory.
     */
    public DirectoryEntity(String name, Long ancestorID) {
        this();
        this.name = name;
        this.ancestorID = ancestorID;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DirectoryEntity getParentDirectory() {
        return parentDirectory;
    }

    public Long getAncestorID() {
        return ancestorID;
    }

    // Writes fk_parent on the next flush; parentDirectory is not updated by this call.
    public void setAncestorID(Long ancestorID) {
        this.ancestorID = ancestorID;
    }

    public List<DirectoryEntity> getChildDirectories() {
        return childDirectories;
    }
}
