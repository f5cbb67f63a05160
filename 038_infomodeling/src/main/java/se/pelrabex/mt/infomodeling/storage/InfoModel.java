package se.pelrabex.mt.infomodeling.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.mt.pluginutils.AbstractEntity;
import se.pelrabex.mt.pluginutils.EntityFactory;
import se.pelrabex.mt.pluginutils.EntityRoot;
import se.pelrabex.mt.pluginutils.XmlElement;

/**
 * Stores data for an information model. Main class for the persistent data,
 * which is stored as plugin data in conceptual model and handles loading and
 * saving.
 *
 */
public class InfoModel extends AbstractEntity implements EntityRoot {

	public static final String ENTITY_KEY = "informationModel";
	private MTCompleteModel model;
	private EntityFactory entityCache;
	private MTDataProvider dataProvider;
	@XmlElement
	private boolean showObjectType = true;
	@XmlElement
	private boolean showProperties = true;
	private Collection<EntityRelation> entityRelations = new HashSet<>();
	private Collection<InfoEntity> relationEntities = new HashSet<>();

	public InfoModel(MTStore store, MTCompleteModel model, MTPluginData data) {
		super(store, null, ENTITY_KEY);
		this.model = model;
		// Runs after the field initializers, so entityRelations is already an empty set when
		// loading fills it.
		load(data);
	}

	public MTCompleteModel getModel() {
		return model;
	}

	/**
	 * @return the entity cache for the model
	 */
	@Override
	public EntityFactory entityFactory() {
		if (entityCache == null) {
			entityCache = new EntityFactory(this);
		}
		return entityCache;
	}

	/**
	 * @return whether to show properties in information entities
	 */
	public boolean isShowProperties() {
		return showProperties;
	}

	public void setShowProperties(boolean showProperties) {
		// Called before the assignment so it still sees the old value.
		updateEdited(this.showProperties, showProperties);
		this.showProperties = showProperties;
	}

	/**
	 * @return whether to show object type in information entities
	 */
	public boolean isShowObjectType() {
		return showObjectType;
	}

	public void setShowObjectType(boolean showObjectType) {
		// Called before the assignment so it still sees the old value.
		updateEdited(this.showObjectType, showObjectType);
		this.showObjectType = showObjectType;
	}

	/**
	 * Gets an entity relation for an edge - creates it as needed
	 *
	 * @param edge the edge
	 * @return an entity relation for the given edge
	 */
	public EntityRelation getRelation(MTCompleteEdge edge) {
		// Matched with equals on the edge, so each edge keeps one relation; a miss adds a new one.
		for (EntityRelation r : entityRelations) {
			if (edge.equals(r.getEdge())) return r;
		}
		EntityRelation r = new EntityRelation(this, edge);
		entityRelations.add(r);
		return r;
	}

	/**
	 * Retrieves or creates an information entity for an edge-entity relation.
	 *
	 * @param edge the edge-entity relation
	 * @return an information entity
	 */
	public synchronized InfoEntity getRelationEntity(MTCompleteEdge edge) {
		// Matched by edge UUID, and each created entity is kept here for later lookups.
		for (InfoEntity e : relationEntities) {
			if (edge.getUUID().equals(e.getRelationUUID()))
				return e;
		}
		// Without a data provider nothing is created and callers get null.
		if (dataProvider != null) {
			InfoEntity e = new InfoEntity(getStore(), edge, model.createPluginData(dataProvider, "informationEntity"));
			relationEntities.add(e);
			return e;
		}
		return null;
	}

	@Override
	protected void loadFromXML(XMLEventReader reader) throws XMLStreamException {
		// Cleared first so a reload replaces the relations instead of adding to them.
		entityRelations.clear();
		while (reader.hasNext()) {
			XMLEvent evt = reader.nextEvent();
			if (evt.isStartElement()) {
				StartElement e = evt.asStartElement();
				if ("entity-relation".equals(e.getName().getLocalPart())) {
					EntityRelation rel = new EntityRelation(this);
					rel.loadFromXML(reader, model);
					// Relations whose edge could not be resolved against the model are dropped.
					if (rel.getEdge() != null) {
						entityRelations.add(rel);
					}
				}
			}
		}
	}

	@Override
	protected void saveToXML(XMLStreamWriter writer) throws XMLStreamException {
		// Drops relations whose edge is no longer in the model before writing.
		clearUnusedRelations();
		writer.writeStartElement("entity-relations");
		for (EntityRelation r : entityRelations) {
			r.saveToXML(writer);
		}
		writer.writeEndElement();
	}

	void setDataProvider(MTDataProvider dataProvider) {
		this.dataProvider = dataProvider;
	}

	synchronized void setRelationEntities(Collection<InfoEntity> relationEntities) {
		// Copies the given collection, so later changes by the caller are not seen here.
		this.relationEntities = new ArrayList<>(relationEntities);
	}

	private MTCompleteEdge getEdge(String uuid) {
		// Linear scan over the model's edges; null when no edge has this UUID.
		for (MTCompleteEdge e : model.getEdges()) {
			if (e.getUUID().equals(uuid)) return e;
		}
		return null;
	}

	private void clearUnusedRelations() {
		Iterator<EntityRelation> it = entityRelations.iterator();
		while (it.hasNext()) {
			if (getEdge(it.next().getEdge().getUUID()) == null) {
				it.remove();
			}
		}
	}
}
