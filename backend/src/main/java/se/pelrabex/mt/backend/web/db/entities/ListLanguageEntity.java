/*
 * Maps rows of language_list, each holding the title of one list in one language. Both foreign
 * keys are mapped twice: a lazy relation writes the column, and a read-only Long exposes the
 * stored id, which the queries filter on without a join. The two filter queries narrow a given
 * list of list ids to those whose title in one language matches a LIKE pattern, returning each id
 * once. The third returns every row of a language in id order. Each new object gets a random uuid,
 * and ids come from the id_gen row keyed LANGUAGE_LIST.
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
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.util.UUID;

/**
 * Title of a list in one language.
 */
@NamedQueries({
        // Only the stored title is lowercased. With languageID 2 and pattern %road%, a row titled
        // Main Road in list 3 matches the first query and returns 3. The case-sensitive variant
        // finds nothing there, because Road is capitalized.
        @NamedQuery(name = "QueryService.filterListsTitle",
                query = "SELECT DISTINCT l.listID "
                + "FROM ListLanguageEntity l "
                + "WHERE l.languageID = :languageID "
                + "AND LOWER(l.title) LIKE :pattern "
                + "AND l.listID IN :idList"),
        @NamedQuery(name = "QueryService.filterListsTitleCS",
                query = "SELECT DISTINCT l.listID "
                + "FROM ListLanguageEntity l "
                + "WHERE l.languageID = :languageID "
                + "AND l.title LIKE :pattern "
                + "AND l.listID IN :idList"),
        @NamedQuery(name = "language.getListLanguagesByLanguageId",
                query = "SELECT l "
                + "FROM ListLanguageEntity l "
                + "WHERE l.languageID = :languageId "
                + "ORDER BY l.id")
})
@Entity
@Table(name = "language_list")
public class ListLanguageEntity implements Serializable {

    @Id
    @Column(name = "id")
    @TableGenerator(name = "ListLanguage", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id",
        pkColumnValue = "LANGUAGE_LIST", initialValue = 0)
    @GeneratedValue(generator = "ListLanguage")
    private Long id;

    @Column(name = "uuid")
    private String uuid;

    @Column(name = "title")
    private String title;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_list")
    private ListEntity listEntity;

    // This is a read-only copy of fk_list, and setting listEntity does not change it in memory.
    @Column(name = "fk_list", insertable = false, updatable = false)
    private Long listID;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_language")
    private LanguageEntity languageEntity;

    @Column(name = "fk_language", insertable = false, updatable = false)
    private Long languageID;

    public ListLanguageEntity() {
        uuid = UUID.randomUUID().toString();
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ListEntity getListEntity() {
        return listEntity;
    }

    public void setListEntity(ListEntity listEntity) {
        this.listEntity = listEntity;
    }

    public Long getListID() {
        return listID;
    }

    public LanguageEntity getLanguageEntity() {
        return languageEntity;
    }

    public void setLanguageEntity(LanguageEntity languageEntity) {
        this.languageEntity = languageEntity;
    }

    public Long getLanguageID() {
        return languageID;
    }
}
