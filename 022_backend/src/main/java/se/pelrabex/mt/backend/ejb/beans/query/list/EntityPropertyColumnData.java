/*
 * Mutable holder for one row of the entity-property list. Its fields are filled through the
 * setters and then read by the table when it builds cells. Every string getter returns an empty
 * string in place of null, so cells never receive a null string. The UUID has no such default and
 * stays null until it is set.
 */
package se.pelrabex.mt.backend.ejb.beans.query.list;

import java.util.Optional;
import java.util.UUID;

/**
 * Holds the column values of one row of an {@link EntityPropertyListResultTable}.
 *
 */
public class EntityPropertyColumnData {
    /**
     * Serves as the row identifier and the web ID of the table row; it is null until setUuid is
     * called.
     */
    private UUID uuid;
    private String title;
    private String definition;
    private String entity;
    private String homeModel;
    /**
     * A primitive field, so a row that is never set reads as not being a primary key.
     */
    private boolean primaryKey;
    private String entityDefinition;
    private String models;
    private String entityPrefix;
    private String modelPrefix;

    public UUID getUuid() {
        return uuid;
    }

    public String getTitle() {
        return Optional.ofNullable(title).orElse("");
    }

    public String getDefinition() {
        return Optional.ofNullable(definition).orElse("");
    }

    public String getEntity() {
        return Optional.ofNullable(entity).orElse("");
    }

    public String getHomeModel() {
        return Optional.ofNullable(homeModel).orElse("");
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public String getEntityDefinition() {
        return Optional.ofNullable(entityDefinition).orElse("");
    }

    public String getModels() {
        return Optional.ofNullable(models).orElse("");
    }

    public String getEntityPrefix() {
        return Optional.ofNullable(entityPrefix).orElse("");
    }

    public String getModelPrefix() {
        return Optional.ofNullable(modelPrefix).orElse("");
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public void setHomeModel(String homeModel) {
        this.homeModel = homeModel;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void setEntityDefinition(String entityDefinition) {
        this.entityDefinition = entityDefinition;
    }

    public void setModels(String models) {
        this.models = models;
    }

    public void setEntityPrefix(String entityPrefix) {
        this.entityPrefix = entityPrefix;
    }

    public void setModelPrefix(String modelPrefix) {
        this.modelPrefix = modelPrefix;
    }
}
