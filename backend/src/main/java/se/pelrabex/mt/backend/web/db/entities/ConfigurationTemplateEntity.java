/*
 * Maps rows of configuration_template, each holding a title and the configuration text as a large
 * object, and declares a query that finds one template by uuid. Ids come from the id_gen row keyed
 * CONFIGURATION_TEMPLATE. Nothing here generates the uuid, so it stays null, and the template
 * cannot be found by that query, until setUuid is given a value.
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
 * A named configuration template; the configuration is kept as XML.
 */
@NamedQueries({
        @NamedQuery(name = "RepositoryConfiguration.byUuid",
                query = "SELECT c "
                + "FROM ConfigurationTemplateEntity c "
                + "WHERE c.uuid = :uuid")
})
@Entity
@Table(name = "configuration_template")
public class ConfigurationTemplateEntity implements Serializable {

    @Id
    @Column(name = "id")
    @TableGenerator(name = "ConfigurationTemplate", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id",
        pkColumnValue = "CONFIGURATION_TEMPLATE", initialValue = 0)
    @GeneratedValue(generator = "ConfigurationTemplate")
    private Long id;

    @Column(name = "uuid")
    private String uuid;

    @Column(name = "title")
    private String title;

    // @Lob maps the text to a large-object column type, suited to long content.
    @Lob
    @Column(name = "config")
    private String config;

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

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }
}
