/*
 * Presents one stored entity property as an MTEntityProperty. Identity, titles, definitions, the
 * key flag and position are forwarded to the backing property. The entity, symbol, models and home
 * model given at construction are added alongside. Two instances are equal by property ID, and the
 * hash uses that same ID.
 */
package se.pelrabex.mt.store;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import se.pelrabex.extensions.store.MTEntityProperty;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.mt.infomodeling.storage.EntityProperty;
import se.pelrabex.mt.infomodeling.storage.InfoEntity;

public class MTEntityPropertyImpl extends AbstractMTImpl implements MTEntityProperty {
    private final EntityProperty property;
    /**
     * Empty when no entity was supplied; getEntityDefinition then returns empty too.
     */
    private final Optional<InfoEntity> entity;
    private final MTSymbol symbol;
    private final List<MTModel> models;
    private final MTModel homeModel;

    public MTEntityPropertyImpl(MTStoreImpl store, EntityProperty property, Optional<InfoEntity> entity,
            MTSymbol symbol, List<MTModel> models, MTModel homeModel) {
        super(store);
        this.property = property;
        this.entity = entity;
        this.symbol = symbol;
        this.models = models;
        this.homeModel = homeModel;
    }

    public Object getBackingProperty() {
        return property;
    }

    public Long getID() {
        return property.getID();
    }

    public String getUUID() {
        return property.getDataUUID();
    }

    public String getTitle() {
        return property.getTitle();
    }

    public String getTitle(MTLanguageHeader language) {
        return property.getTitle(language);
    }

    public String getDefinition() {
        return property.getDefinition();
    }

    public String getDefinition(MTLanguageHeader language) {
        return property.getDefinition(language);
    }

    public Optional<String> getEntityDefinition() {
        return entity.map(e -> e.getDefinition());
    }

    public Optional<String> getEntityDefinition(MTLanguageHeader language) {
        return entity.map(e -> e.getDefinition(language));
    }

    public boolean isPrimaryKey() {
        return property.isPrimaryKey();
    }

    public int getPosition() {
        return property.getPosition();
    }

    public MTSymbol getSymbol() {
        return symbol;
    }

    public List<MTModel> getModels() {
        // Read-only view over the list given at construction, so later changes to that list show
        // through.
        return Collections.unmodifiableList(models);
    }

    public Optional<MTModel> getHomeModel() {
        // A null home model becomes an empty Optional.
        return Optional.ofNullable(homeModel);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MTEntityPropertyImpl other) {
            // Equal when this is the same instance, or when equalsID accepts the two backing
            // property IDs. Any other type is unequal.
            return this == other || equalsID(property.getID(), other.property.getID());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Derived only from the backing property ID, the same value that equals compares.
        return Long.valueOf(property.getID()).hashCode();
    }

}
