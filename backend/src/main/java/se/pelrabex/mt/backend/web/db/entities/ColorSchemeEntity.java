/*
 * Maps rows of color_scheme: a title, the scheme data kept as a large text object, and a flag
 * marking the default scheme. The named queries list every id in id order, select ids by exact
 * titles, and narrow a given id list by a LIKE pattern on the title. They also fetch one scheme by
 * uuid or fetch the flagged default. No constructor sets the uuid here, so it stays null until
 * setUuid is called. Ids come from the id_gen row keyed COLOR_SCHEME.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;

/**
 * A named color scheme; its colors are kept as XML.
 */
@NamedQueries({
        // The plain title filter lowercases the stored title but not the pattern, so a
        // case-insensitive match needs a lowercase pattern: %blue% matches Dark Blue, while %Blue%
        // matches nothing. The CS variant compares titles as stored. The default query returns
        // every row whose flag is true.
        @NamedQuery(name = "QueryService.colorSchemes",
                query = "SELECT c.id "
                + "FROM ColorSchemeEntity c "
                + "ORDER BY c.id"),
        @NamedQuery(name = "QueryService.colorSchemesByTitle",
                query = "SELECT c.id "
                + "FROM ColorSchemeEntity c "
                + "WHERE c.title IN :titles "
                + "ORDER BY c.id"),
        @NamedQuery(name = "QueryService.filterColorSchemesTitle",
                query = "SELECT e.id "
                + "FROM ColorSchemeEntity e "
                + "WHERE LOWER(e.title) LIKE :pattern "
                + "AND e.id IN :idList"),
        @NamedQuery(name = "QueryService.filterColorSchemesTitleCS",
                query = "SELECT e.id "
                + "FROM ColorSchemeEntity e "
                + "WHERE e.title LIKE :pattern "
                + "AND e.id IN :idList"),
        @NamedQuery(name = "colorScheme.byUuid",
                query = "SELECT c "
                + "FROM ColorSchemeEntity c "
                + "WHERE c.uuid = :uuid"),
        @NamedQuery(name = "colorScheme.getDefault",
                query = "SELECT c "
                + "FROM ColorSchemeEntity c "
                + "WHERE c.defaultColorScheme = true")
})
@Entity
@Table(name = "color_scheme")
public class ColorSchemeEntity implements Serializable {

    @Id
    @Column(name = "id")
    @TableGenerator(name = "ColorScheme", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id",
        pkColumnValue = "COLOR_SCHEME", initialValue = 0)
    @GeneratedValue(generator = "ColorScheme")
    private Long id;

    @Column(name = "uuid")
    private String uuid;

    @Column(name = "scheme_name")
    private String title;

    @Lob
    @Column(name = "scheme_data")
    private String schemeData;

    // Primitive boolean, so a new scheme is not the default until setDefaultColorScheme(true) is
    // called.
    @Column(name = "is_default")
    private boolean defaultColorScheme;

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

    public String getSchemeData() {
        return schemeData;
    }

    public void setSchemeData(String schemeData) {
        this.schemeData = schemeData;
    }

    public boolean isDefaultColorScheme() {
        return defaultColorScheme;
    }

    public void setDefaultColorScheme(boolean defaultColorScheme) {
        this.defaultColorScheme = defaultColorScheme;
    }
}
