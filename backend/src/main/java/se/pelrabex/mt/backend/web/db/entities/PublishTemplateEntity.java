/*
 * Maps one row of publish_template: a titled, typed template whose content is an opaque byte
 * array, plus a flag marking it as a default. Ids come from the PUBLISH_TEMPLATE row of id_gen.
 * The only named query looks a template up by its uuid string.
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
 * A publishing template; the template itself is stored as data.
 */
@NamedQueries({
        @NamedQuery(name = "QueryService.publishTemplateByUuid",
                query = "SELECT t "
                + "FROM PublishTemplateEntity t "
                + "WHERE t.uuid = :uuid")
})
@Entity
@Table(name = "publish_template")
public class PublishTemplateEntity implements Serializable {

    @Id
    @Column(name = "id")
    @TableGenerator(name = "PublishTemplate", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id",
        pkColumnValue = "PUBLISH_TEMPLATE", initialValue = 0)
    @GeneratedValue(generator = "PublishTemplate")
    private Long id;

    // Not generated by this class, so it stays null until setUuid is called; until then
    // publishTemplateByUuid cannot match the row.
    @Column(name = "uuid")
    private String uuid;

    @Column(name = "title")
    private String title;

    @Column(name = "template_type")
    private String type;

    // The template content as a large object; the getter and setter hand over the array itself
    // rather than a copy.
    @Lob
    @Column(name = "template_data")
    private byte[] templateData;

    // A primitive boolean, so a new template is not the default until
    // setDefaultPublishTemplate(true) is called.
    @Column(name = "is_default")
    private boolean defaultPublishTemplate;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public byte[] getTemplateData() {
        return templateData;
    }

    public void setTemplateData(byte[] templateData) {
        this.templateData = templateData;
    }

    public boolean isDefaultPublishTemplate() {
        return defaultPublishTemplate;
    }

    public void setDefaultPublishTemplate(boolean defaultPublishTemplate) {
        this.defaultPublishTemplate = defaultPublishTemplate;
    }
}
