/*
 * Maps a timestamp row of a repository, holding a type, a title, a time and a uuid. The named
 * queries list a repository's timestamps ordered by time, either all of them or those of one type,
 * or fetch them by an id list. The repository link is written only through repositoryID, while the
 * repositoryEntity relation maps the same column read-only. Type, title and uuid are read through
 * EmptyString.value, but the setters store their arguments as given.
 */
package se.pelrabex.mt.web.beans.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import se.pelrabex.mt.web.beans.EmptyString;

@Entity
@Table(name = "repository_timestamp")
@NamedQueries({
    // Both repository queries sort by time ascending. listByIds has no ORDER BY, so its result
    // order is up to the database.
    @NamedQuery(name = "TimestampService.listAll",
            query = "SELECT t FROM TimestampEntity t WHERE t.repositoryID = :repositoryID ORDER BY t.time"),
    @NamedQuery(name = "TimestampService.listByIds",
            query = "SELECT t FROM TimestampEntity t WHERE t.id IN :idList"),
    @NamedQuery(name = "TimestampService.listByType",
            query = "SELECT t FROM TimestampEntity t WHERE t.repositoryID = :repositoryID AND t.type = "
                    + ":type ORDER BY t.time")
})
public class TimestampEntity implements Serializable {

    @Id
    @Column(name = "id")
    @TableGenerator(name = "Timestamp",
            table = "id_gen",
            pkColumnName = "table_id",
            valueColumnName = "id",
            pkColumnValue = "REPOSITORY_TIMESTAMP",
            initialValue = 0)
    @GeneratedValue(generator = "Timestamp")
    private Long id;
    
    // No constructor sets the uuid, so it stays null until setUuid is called.
    @Column(name = "uuid")
    private String uuid;

    @Column(name = "type_id")
    private String type;
        
    @Column(name = "title")
    private String title;
    
    // The default is the instant this object is built, which a load from the database then
    // overwrites. TIMESTAMP keeps both date and time of day.
    @Temporal(TemporalType.TIMESTAMP)
    
    @Column(name = "time_value")
    private Date time = new Date();

    // This is the writable side of fk_repository. Set it to link or move the row.
    @Column(name = "fk_repository")
    private Long repositoryID;
            
    // JPA never writes this relation, so assigning it would not change fk_repository.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_repository", insertable = false, updatable = false)
    private RepositoryEntity repositoryEntity;

    

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
    
    public String getType() {
        return EmptyString.value(type);
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getRepositoryID() {
        return repositoryID;
    }

    public void setRepositoryID(Long repositoryID) {
        this.repositoryID = repositoryID;
    }

    
    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }


    public String getTitle() {
        return EmptyString.value(title);
    }

    public void setTitle(String title) {
        this.title = title;
    }
    
    public String getUuid() {
        return EmptyString.value(uuid);
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        final TimestampEntity other = (TimestampEntity) obj;
        // Two unsaved entries with null ids are told apart by uuid alone.
        if (!Objects.equals(this.id, other.id)) return false;
        
        return Objects.equals(this.uuid, other.uuid);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // With a null id and a null uuid: 7 * 79 = 553, then 553 * 79 = 43687.
        hash = 79 * hash + (this.id != null ? this.id.hashCode() : 0);
        hash = 79 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        
        return hash;
    }
}
