/*
 * Supplies plugin data for information, dimension and concept models and their symbols in the MT
 * store. The store and model extension come in through the bind and unbind methods, and several
 * callbacks need them bound first. For models, the matching wrapper is built from a stored record
 * with the expected key or from a newly created one. For symbols, an InfoEntity is loaded, or
 * built fresh with a primary-key property. Vertex and edge callbacks attach entities lazily and
 * retype conceptual relations, while the copy and replace methods duplicate or translate the
 * stored records.
 */
package se.pelrabex.mt.infomodeling.storage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.mt.infomodeling.rules.InfoLookAndFeel;

public class InfoDataProvider implements MTDataProvider {
    /**
     * Returned by getProviderUUID as this provider's identity.
     */
    public static final UUID PROVIDER_UUID = UUID.fromString("039b8300-fcbc-11e1-a21f-0800200c9a66");

    /**
     * Set by bindStore and cleared by unbindStore; vertexAdded, copySymbolData and replaceTextData
     * pass it on, so they need it bound.
     */
    private MTStore store;
    /**
     * Searched by findOneToOneType, so it must be bound before edgeAdded sees a conceptual
     * relation in an information model.
     */
    private ModelExtension infoExtension;

    protected void bindStore(MTStore store) {
        this.store = store;
    }

    /**
     * Clears the field whatever store is passed in.
     */
    protected void unbindStore(MTStore store) {
        this.store = null;
    }

    protected void bindInfoExtension(ModelExtension infoExtension) {
        this.infoExtension = infoExtension;
    }

    protected void unbindInfoExtension(ModelExtension infoExtension) {
        this.infoExtension = null;
    }

    @Override
    public Object createOrLoadData(MTStore store, MTCompleteModel model, Collection<MTPluginData> existing) {
        // Model types other than the three accepted by hasData get null.
        if (hasData(model)) {
            if ("INFORMATION_MODEL".equals(model.getTypeID())) {
                // create or bind
                InfoModel infoModel = null;
                Collection<InfoEntity> relationEntities = new ArrayList<>();
                if (null != existing) {
                    // Records are matched by key and others are skipped; if several carry
                    // "informationModel", the last one wins, and every "informationEntity" record
                    // becomes a relation entity.
                    for (MTPluginData data : existing) {
                        if ("informationModel".equals(data.getKey())) {
                            infoModel = new InfoModel(store, model, data);
                        } else if ("informationEntity".equals(data.getKey())) {
                            relationEntities.add(new InfoEntity(store, model, data));
                        }
                    }
                }
                // With no stored model record, a new one is created under the same key so later
                // loads find it.
                if (null == infoModel) {
                    infoModel = new InfoModel(store, model, model.createPluginData(this, "informationModel"));
                }
                infoModel.setDataProvider(this);
                infoModel.setRelationEntities(relationEntities);
                return infoModel;
            } else if ("DIMENSION_MODEL".equals(model.getTypeID())) {
                if (null != existing) {
                    // The first record with the dimension key is reused; only if none exists is a
                    // new record created.
                    for (MTPluginData data : existing) {
                        if (DimensionModel.ENTITY_KEY.equals(data.getKey())) {
                            return new DimensionModel(store, model, data);
                        }
                    }
                }
                return new DimensionModel(store, model, model.createPluginData(this, DimensionModel.ENTITY_KEY));
            } else if ("CONCEPT_MODEL".equals(model.getTypeID())) {
                if (null != existing) {
                    // Same lookup as for dimension models, keyed by the concept entity key.
                    for (MTPluginData data : existing) {
                        if (ConceptModel.ENTITY_KEY.equals(data.getKey())) {
                            return new ConceptModel(store, model, data);
                        }
                    }
                }
                return new ConceptModel(store, model, model.createPluginData(this, ConceptModel.ENTITY_KEY));
            }
        }
        return null;
    }

    @Override
    public Object createOrLoadData(MTStore store, MTCompleteSymbol symbol, Collection<MTPluginData> existing) {
        // No hasData check is made here; the first "informationEntity" record found is loaded and
        // any others are ignored.
        if (null != existing) {
            for (MTPluginData data : existing) {
                if ("informationEntity".equals(data.getKey())) {
                    InfoEntity entity = new InfoEntity(store, symbol, data);
                    // called for their side effects on the loaded entity
                    entity.getInformationProperties();
                    entity.getFactTableProperties();
                    return entity;
                }
            }
        }

        // A new entity starts with one primary-key property at position 0, titled from the symbol,
        // e.g. a symbol titled "Customer" gets a property titled "Customer id".
        InfoEntity newEntity = new InfoEntity(store, symbol, symbol.createPluginData(this, "informationEntity"));
        EntityProperty pk = newEntity.createInformationProperty(true);
        pk.setPrimaryKey(true);
        pk.setPosition(0);
        pk.setTitle(symbol.getTitle() + " id");
        return newEntity;
    }

    @Override
    public Object createOrLoadData(MTStore store, MTDocument document, Collection<MTPluginData> existing) {
        // Documents never carry data here, matching hasData for documents.
        return null;
    }

    @Override
    public void edgeAdded(MTCompleteEdge edge) {
        // conceptual relations in an information model are always one-to-one
        if ("CONCEPT_RELATION_TO".equals(edge.getTypeID())
                && "INFORMATION_MODEL".equals(edge.getModel().getTypeID())) {
            // The ONE_TO_ONE type is looked up by ID in the bound extension on every such edge.
            edge.setType(findOneToOneType());
        }
    }

    @Override
    public void edgeRemoved(MTCompleteEdge edge) {
    }

    @Override
    public UUID getProviderUUID() {
        return PROVIDER_UUID;
    }

    @Override
    public boolean hasData(MTCompleteModel model) {
        return "INFORMATION_MODEL".equals(model.getTypeID())
                || "DIMENSION_MODEL".equals(model.getTypeID())
                || "CONCEPT_MODEL".equals(model.getTypeID());
    }

    @Override
    public boolean hasData(MTCompleteSymbol symbol) {
        // Symbols whose type is a retained core type carry no data; every other symbol type does.
        if (InfoLookAndFeel.RETAINED_CORE_TYPES.contains(symbol.getTypeID())) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean hasData(MTDocument document) {
        return false;
    }

    @Override
    public void vertexAdded(MTCompleteVertex vertex) {
        // Retained core types are skipped, as in hasData for symbols.
        if (InfoLookAndFeel.RETAINED_CORE_TYPES.contains(vertex.getType().getID())) {
            return;
        }

        // Dimension models are not handled here; only vertices in information and concept models
        // get an entity.
        if ("INFORMATION_MODEL".equals(vertex.getModel().getTypeID())
                || "CONCEPT_MODEL".equals(vertex.getModel().getTypeID())) {
            // The symbol's data for this provider is cast to InfoEntity, so it must be one or
            // null.
            InfoEntity entity = (InfoEntity) vertex.getSymbol().getPluginData(this);
            // An entity is created only when none is bound yet; passing null as existing makes
            // createOrLoadData build a fresh entity with its primary key.
            if (null == entity) {
                // bind entity to symbol.
                vertex.getSymbol().setPluginData(this, createOrLoadData(store, vertex.getSymbol(), null));
            }
        }
    }

    @Override
    public void vertexRemoved(MTCompleteVertex vertex) {
    }

    @Override
    public void copySymbolData(MTCompleteSymbol source, MTCompleteSymbol target) throws MTRemoteChangeException {
        // Only INFO_ENTITY symbols are copied; other symbol types leave the target untouched.
        if (source.getTypeID().equals("INFO_ENTITY")) {
            // only copy information entity data
            MTPluginData sourceEntity = source.findPluginData(this, "informationEntity").stream().findAny().orElse(null);
            if (null != sourceEntity) {
                MTPluginData targetEntity = target.createPluginData(this, "informationEntity");
                targetEntity.setTextContent(sourceEntity.getTextContent());

                List<MTPluginData> properties = new ArrayList<>();
                // Each property record is copied into a new record with the same text, saved, and
                // then linked to the target entity.
                for (MTPluginData sourceRelation : sourceEntity.findRelations("informationProperties")) {
                    MTPluginData targetRelation = target.createPluginData(this, EntityProperty.ENTITY_KEY);
                    targetRelation.setTextContent(sourceRelation.getTextContent());
                    properties.add(targetRelation);
                    targetRelation.save();
                    targetEntity.addRelation("informationProperties", targetRelation, true);
                }
                // The list keeps the source's iteration order, which becomes the target's relation
                // order.
                targetEntity.setRelationOrder("informationProperties", properties);
                // The entity record is saved only after its relations and their order are set.
                targetEntity.save();

                // Binds a wrapper over the new record so the target's plugin data is a ready
                // InfoEntity.
                target.setPluginData(this, new InfoEntity(store, target, targetEntity));
            }
        }
    }

    private EdgeType findOneToOneType() {
        // Linear search by ID; null is returned when the extension defines no ONE_TO_ONE type.
        for (EdgeType type : infoExtension.getEdgeTypes()) {
            if ("ONE_TO_ONE".equals(type.getID())) {
                return type;
            }
        }
        return null;
    }

    @Override
    public void imported() {
    }

    @Override
    public byte[] replaceBinaryData(MTPluginDataOperations.Data data, String fromLang, String toLang) {
        // Binary content is returned as a copy and is not translated; null stays null.
        byte[] bytes = data.getBinaryContent();
        return bytes == null ? null : Arrays.copyOf(bytes, bytes.length);
    }

    @Override
    public String replaceTextData(MTPluginDataOperations.Data data, String fromLang, String toLang) {
        // Entity and property text is translated through their own classes, and text under any
        // other key is returned unchanged.
        if ("informationEntity".equals(data.getKey())) {
            return InfoEntity.replaceTextContent(store, data.getTextContent(), fromLang, toLang);
        } else if (EntityProperty.ENTITY_KEY.equals(data.getKey())) {
            return EntityProperty.replaceTextContent(store, data.getTextContent(), fromLang, toLang);
        } else {
            return data.getTextContent();
        }
    }
}
