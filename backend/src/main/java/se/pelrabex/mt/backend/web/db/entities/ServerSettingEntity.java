/*
 * Maps one row of server_settings, a string value stored under a string key, with ids drawn from
 * the SERVER_SETTING row of id_gen. The two named queries have the same text under different
 * names, and both look a setting up by its key.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;

/**
 * A server setting: a key and its value.
 */
@NamedQueries({
        // JPQL refers to the field name key, not to the setting_id column it maps to, so renaming
        // the field means changing both queries.
        @NamedQuery(name = "ServerBean.getSettingsValue",
                query = "SELECT s "
                + "FROM ServerSettingEntity s "
                + "WHERE s.key = :key"),
        @NamedQuery(name = "plugins.settings-value",
                query = "SELECT s "
                + "FROM ServerSettingEntity s "
                + "WHERE s.key = :key")
})
@Entity
@Table(name = "server_settings")
public class ServerSettingEntity implements Serializable {

    @Id
    @Column(name = "id")
    @TableGenerator(name = "ServerSetting", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id",
        pkColumnValue = "SERVER_SETTING", initialValue = 0)
    @GeneratedValue(generator = "ServerSetting")
    private Long id;

    // Set only through setUuid; neither query uses it.
    @Column(name = "uuid")
    private String uuid;

    @Column(name = "setting_id")
    private String key;

    @Column(name = "setting_value")
    private String value;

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

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
