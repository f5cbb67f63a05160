/*
 * Serializes a complete model, with its vertices, edges, descriptions and optional plugin data, as
 * one XML element through a StAX XMLStreamWriter. writeEntity opens the root through the inherited
 * writeStartRoot and writes the identifying attributes. It then calls the private section writers
 * in a fixed order. Each section writer opens its own container element and closes it before
 * returning, so the matching start and end calls keep the output well formed. Every per-language
 * loop walks getLanguages() in its given order.
 */
package se.pelrabex.mt.xml;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.EdgeTypeWithDirection;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTExtensionDocument;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSwimlaneModel;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.xml.ElementInfo;
import se.pelrabex.mt.tools.colors.Colors;
import se.pelrabex.mt.tools.text.Base64;

public class ModelWriter extends AbstractEntityWriter<MTCompleteModel> {

	public ModelWriter(final MTStore store, final Map<String, Object> hints, final List<MTLanguage> languages) {
		super(store, hints, languages);
	}

	@Override
	protected ElementInfo.EntityType getElementType() {
		return ElementInfo.EntityType.MODEL;
	}

	@Override
	public void writeEntity(final XMLStreamWriter w, final MTCompleteModel model) throws XMLStreamException {
		writeStartRoot(w);
		// Attributes must all come before the first child element, because an XMLStreamWriter only
		// accepts attributes on an element that has just been started.
		writeAttribute(w, "uuid", model.getUUID());
		writeAttribute(w, "type", model.getType().getID());
		// Written as the millisecond count from getTime(), not as a formatted date.
		writeAttribute(w, "last-modified", Long.toString(model.getLastModified().getTime()));
		// is-draft is true only when the model's workflow state is NEW and the store's current
		// repository is a draft as well; either condition failing gives "false".
		writeAttribute(w, "is-draft", Boolean.toString(model.getWorkflowState() == WorkflowState.NEW && getStore().getCurrentRepository().isDraft()));
		writeIgnoreChanges(w, model.getLastModified());
		// short-id and short-id-locked appear as a pair and only when a prefix exists. The lock
		// flag becomes "true" or "false" through string concatenation.
		if (model.getPrefix() != null) {
			writeSimpleElement(w, "short-id", model.getPrefix());
			writeSimpleElement(w, "short-id-locked", "" + model.isPrefixLocked());
		}
		writeSimpleElement(w, "history", model.getHistory().getPath());
		writeSimpleElement(w, "created", Long.toString(model.getCreated().getTime()));
		writeSimpleElement(w, "created-by", model.getCreatedBy().getUserId());
		writeSimpleElement(w, "last-modified-by", model.getLastModifiedBy().getUserId());
		// The reference-id element is left out when the reference ID equals the model's own UUID.
		if (!model.getUUID().equals(model.getReferenceID()))
			writeSimpleElement(w, "reference-id", model.getReferenceID());
		// Sections are emitted in this order: language data, properties, documents, descriptions,
		// extension documents, vertices, edges and removal history, then the optional swimlane and
		// plugin-data sections.
		writeLanguageData(w, model);
		writeProperties(w, model);
		writeDocuments(w, model);
		writeDescriptions(w, model);
		writeExtensionDocuments(w, model);
		writeVertices(w, model);
		writeEdges(w, model);
		writeRemovalHistory(w, model);
		// Swimlane settings exist only on the MTSwimlaneModel subtype, so other models get no
		// swimlane-settings element at all.
		if (model instanceof MTSwimlaneModel)
			writeSwimlaneSettings(w, (MTSwimlaneModel)model);
		if (isHint("hintWritePluginData", "hintWritePluginDataTrue"))
			writePluginData(w, model);
		// Closes the root element opened by writeStartRoot.
		writeEndElement(w);
	}
	
	/**
	 * Makes two passes over the languages, so all titles come before all translated flags. With
	 * languages A and B the children are title A, title B, translated A, translated B.
	 */
	private void writeLanguageData(final XMLStreamWriter w, final MTCompleteModel model) throws XMLStreamException {
		writeStartElement(w, "language-data");
		for (final MTLanguage language : this.getLanguages())
			writeSimpleElement(w, "title", model.getTitle(language), "language", language.getUUID());
		for (final MTLanguage language : this.getLanguages())
			writeSimpleElement(w, "translated", Boolean.toString(model.isTranslated(language)), "language", language.getUUID());
		w.writeEndElement();
	}

	/**
	 * Properties are grouped by provider and then by key. Each property element carries its
	 * provider and key as attributes and its value as text.
	 */
	private void writeProperties(final XMLStreamWriter w, final MTCompleteModel model) throws XMLStreamException {
		writeStartElement(w, "properties");
		for (final String provider : model.getPropertyProviders()) {
			for (final String key : model.getPropertyKeys(provider)) {
				final String value = model.getProperty(provider, key);
				writeSimpleElement(w, "property", value, "provider", provider, "key", key);
			}
		}
		writeEndElement(w);
	}
	
	/**
	 * Uses the same properties layout as the model, applied to a single vertex.
	 */
	private void writeVertexProperties(final XMLStreamWriter w, final MTCompleteVertex vertex) throws XMLStreamException {
		writeStartElement(w, "properties");
		for (final String provider : vertex.getPropertyProviders()) {
			for (final String key : vertex.getPropertyKeys(provider)) {
				final String value = vertex.getProperty(provider, key);
				writeSimpleElement(w, "property", value, "provider", provider, "key", key);
			}
		}
		writeEndElement(w);
	}

	/**
	 * The document ID becomes the element text and its source becomes an attribute.
	 */
	private void writeDocuments(final XMLStreamWriter w, final MTCompleteModel model) throws XMLStreamException {
		writeStartElement(w, "documents");
		for (final Document.DocumentID doc : model.getConnectedDocumentIDs())
			writeSimpleElement(w, "document", doc.getId(), "source", doc.getSource());
		writeEndElement(w);
	}

	private void writeDescriptions(final XMLStreamWriter w, final MTCompleteModel model) throws XMLStreamException {
		writeStartElement(w, "descriptions");
		// The filter keeps only attributes that are not empty, so an empty description produces no
		// description element.
		for (final MTAttribute description : model.getAttributes((a) -> !a.isEmpty())) {
			// Each description is tagged with its type's UUID and holds per-language text,
			// followed by per-language translated flags, in the same two-pass order as
			// writeLanguageData.
			writeStartElement(w, "description", "type", description.getType().getUUID());
			for (final MTLanguage language : this.getLanguages())
				writeSimpleElement(w, "text", description.getData(language), "language", language.getUUID());
			for (final MTLanguage language : this.getLanguages())
				writeSimpleElement(w, "translated", Boolean.toString(description.isTranslated(language)), "language", language.getUUID());
			writeEndElement(w);
		}
		writeEndElement(w);
	}
	
	/**
	 * Documents are walked provider by provider. The provider is repeated as a child element of
	 * each extension-document rather than used as a grouping element.
	 */
	private void writeExtensionDocuments(final XMLStreamWriter w, final MTCompleteModel model) throws XMLStreamException {
		writeStartElement(w, "extension-documents");
		for (final String provider : model.getExtensionDocumentProviders()) {
			for (final MTExtensionDocument doc : model.getExtensionDocuments(provider)) {
				writeStartElement(w, "extension-document", "uuid", doc.getUUID());
				writeSimpleElement(w, "provider", provider);
				// Optional fields are skipped when null, so a reader must tolerate missing href,
				// name, created and icon-data.
				if (doc.getHref() != null)
					writeSimpleElement(w, "href", doc.getHref());
				if (doc.getName() != null)
					writeSimpleElement(w, "name", doc.getName());
				if (doc.getCreated() != null)
					writeSimpleElement(w, "created", Long.toString(doc.getCreated().getTime()));
				writeSimpleElement(w, "is-leaf", Boolean.toString(doc.isLeaf()));
				// Icon bytes are not valid XML text, so they are Base64-encoded into the element
				// body.
				if (doc.getIcon() != null)
					writeSimpleElement(w, "icon-data", Base64.encodeBytes(doc.getIcon()));
				writeEndElement(w);
			}
		}
		writeEndElement(w);
	}
	
	/**
	 * Always writes a plugin-data element, which stays empty when there is nothing to write.
	 * Entries are written before relations in both branches.
	 */
	private void writePluginData(final XMLStreamWriter w, final MTCompleteModel model) throws XMLStreamException {
		writeStartElement(w, "plugin-data");
		
		// An ID of zero selects the lists held on the model object itself, from getNewPluginData
		// and getNewPluginRelations, instead of querying the bulk operations.
		if (model.getID() == 0)	{
			final List<MTPluginDataOperations.Data> newData = model.getNewPluginData();
			// Either list may be null; that part is then skipped while the other is still written.
			if (newData != null) {
				for (final MTPluginDataOperations.Data data : newData) {
					writeStartElement(w, "plugin-data-entry", "provider-uuid", data.getProviderUUID(), "uuid", data.getUUID());
					writeSimpleElement(w, "key", data.getKey());
					writeSimpleElement(w, "root", Boolean.toString(data.isRoot()));
					if (data.getTextContent() != null)
						writeSimpleElement(w, "text-content", data.getTextContent());
					if (data.getBinaryContent() != null) {
						final String encoded =  Base64.encodeBytes(data.getBinaryContent());
						writeSimpleElement(w, "binary-content", encoded);
					}
					writeEndElement(w);
				}
			}

			final List<MTPluginDataOperations.Relation> newRelations = model.getNewPluginRelations();
			if (newRelations != null) {
				for (final MTPluginDataOperations.Relation relation : newRelations) {
					writeStartElement(w, "plugin-data-relation", "parent", relation.getParentUUID(), "child", relation.getChildUUID());
					writeSimpleElement(w, "type", relation.getRelationType());
					writeSimpleElement(w, "position", Integer.toString(relation.getPosition()));
					writeSimpleElement(w, "strong", Boolean.toString(relation.isStrong()));
					writeEndElement(w);
				}
			}
		}
		else if (model.hasPluginData()) {
			// Maps each entry's numeric ID to its UUID while the entries are written. The map has
			// to be complete before findRelations receives it, which is why the relation loop runs
			// only after the iterator is exhausted.
			final Map<Long, String> dataUUIDs = new HashMap<>();
			final MTIterator<MTPluginData> it = model.getPluginDataBulkOperations().findPluginData();
			while (it.hasNext()) {
				final MTPluginData data = it.next();
				dataUUIDs.put(data.getID(), data.getUUID());
				writeStartElement(w, "plugin-data-entry", "provider-uuid", data.getProviderUUID(), "uuid", data.getUUID());
				writeSimpleElement(w, "key", data.getKey());
				writeSimpleElement(w, "root", Boolean.toString(data.isRoot()));
				if (data.getTextContent() != null)
					writeSimpleElement(w, "text-content", data.getTextContent());
				if (data.getBinaryContent() != null) {
					final String encoded =  Base64.encodeBytes(data.getBinaryContent());
					writeSimpleElement(w, "binary-content", encoded);
				}
				writeEndElement(w);
			}
			// The relations are looked up from the ID-to-UUID map built above, and each one is
			// written as a plugin-data-relation element.
			for (final MTPluginDataOperations.Relation relation : model.getPluginDataBulkOperations().findRelations(dataUUIDs)) {
				writeStartElement(w, "plugin-data-relation", "parent", relation.getParentUUID(), "child", relation.getChildUUID());
				writeSimpleElement(w, "type", relation.getRelationType());
				writeSimpleElement(w, "position", Integer.toString(relation.getPosition()));
				writeSimpleElement(w, "strong", Boolean.toString(relation.isStrong()));
				writeEndElement(w);
			}
		}
		writeEndElement(w);
	}

	private void writeVertices(final XMLStreamWriter w, final MTCompleteModel model) throws XMLStreamException {
		writeStartElement(w, "vertices");
		// Each vertex element carries its own UUID and its symbol's UUID as attributes. All
		// geometry and styling follow as child elements.
		for (final MTCompleteVertex vertex : model.getVertices()) {
			writeStartElement(w, "vertex", "uuid", vertex.getUUID(), "symbol", vertex.getSymbol().getUUID());
			writeSimpleElement(w, "history", vertex.getHistory().getPath());
			// The bounds variable is reused below for each language's label bounds, so it holds
			// the vertex rectangle only up to the height element.
			Rectangle bounds = vertex.getBounds();
			writeSimpleElement(w, "x", Integer.toString(bounds.x));
			writeSimpleElement(w, "y", Integer.toString(bounds.y));
			writeSimpleElement(w, "width", Integer.toString(bounds.width));
			writeSimpleElement(w, "height", Integer.toString(bounds.height));
			Font font = vertex.getLabelFont();
			// Vertices store the font family name, whereas edges store the font face name from
			// getFontName.
			writeSimpleElement(w, "font-name", font.getFamily());
			writeSimpleElement(w, "font-style", Integer.toString(font.getStyle()));
			writeSimpleElement(w, "font-size", Integer.toString(font.getSize()));
			// A label color is written only when it is set and marked manual, so a non-manual
			// color is never saved even if one is present.
			if (vertex.getLabelColor() != null && vertex.isManualLabelColor())
				writeColor(w, "font-color", vertex.getLabelColor());
			writeSimpleElement(w, "is-owning-symbol", Boolean.toString(vertex.isOwningSymbol()));
			writeSimpleElement(w, "z-order", Integer.toString(vertex.getZOrder()));
			if (vertex.getImageURL() != null)
				writeSimpleElement(w, "image", vertex.getImageURL().toExternalForm());
			writeSimpleElement(w, "show-label", Boolean.toString(vertex.isShowLabel()));
			writeSimpleElement(w, "lock-proportions", Boolean.toString(vertex.isLockedProportions()));
			writeSimpleElement(w, "center-label", Boolean.toString(vertex.isCenterLabel()));
			// Float.toString is used, so a ratio of one half is written as "0.5".
			writeSimpleElement(w, "size-ratio", Float.toString(vertex.getSizeRatio()));
			MTColorTransformer transf = vertex.getColorTransformer();
			if (transf != null)
				writeSimpleElement(w, "color-transformer", transf.toString());
			writeSimpleElement(w, "holder", Boolean.toString(vertex.isHolder()));
			writeSimpleElement(w, "frozen", Boolean.toString(vertex.isFrozen()));
			// Colors.toHexString turns the border color into hex text.
			if (vertex.getBorderColor() != null)
				writeSimpleElement(w, "border-color", Colors.toHexString(vertex.getBorderColor()));
			// Both the border stroke and the edge stroke go through strokeToString, so they share
			// the same colon-separated format.
			if (vertex.getBorderStroke() != null)
				writeSimpleElement(w, "border-stroke", strokeToString(vertex.getBorderStroke()));
			// Only the UUID of the layer's type is written, not any identity of the layer itself.
			writeSimpleElement(w, "layer", vertex.getLayer().getLayerType().getUUID());
			// Each language gets its own label-bounds element, keyed by the language UUID, with x,
			// y, width and height children.
			for (final MTLanguage language : this.getLanguages()) {
				writeStartElement(w, "label-bounds", "language", language.getUUID());
				bounds = vertex.getLabelBounds(language);
				writeSimpleElement(w, "x", Integer.toString(bounds.x));
				writeSimpleElement(w, "y", Integer.toString(bounds.y));
				writeSimpleElement(w, "width", Integer.toString(bounds.width));
				writeSimpleElement(w, "height", Integer.toString(bounds.height));
				writeEndElement(w);
			}
			// The vertex properties are the last child, written before the vertex element is
			// closed.
			writeVertexProperties(w, vertex);
			writeEndElement(w);
		}
		writeEndElement(w);
	}

	private void writeEdges(final XMLStreamWriter w, final MTCompleteModel model) throws XMLStreamException {
		writeStartElement(w, "edges");
		for (final MTCompleteEdge edge : model.getEdges()) {
			// The edge's type ID, router ID and the UUIDs of its source and target vertices are
			// all written as attributes. Because of this the vertices section must come first for
			// the references to resolve.
			writeStartElement(w, "edge", "uuid", edge.getUUID(), "type", edge.getTypeID(), "router-id", edge.getEdgeRouter().getID(),
                    "source-vertex", edge.getFrom().getUUID(), "target-vertex", edge.getTo().getUUID());
			writeSimpleElement(w, "history", edge.getHistory().getPath());
			Font font = edge.getLabelFont();
			writeSimpleElement(w, "font-name", font.getFontName());
			writeSimpleElement(w, "font-style", Integer.toString(font.getStyle()));
			writeSimpleElement(w, "font-size", Integer.toString(font.getSize()));
			// Unlike the vertex code, the edge writes its label color whenever it is non-null,
			// with no manual-color check.
			if (edge.getLabelColor() != null)
				writeColor(w, "font-color", edge.getLabelColor());
			writeSimpleElement(w, "label-along-line", Boolean.toString(edge.isLabelAlongLine()));
			writeSimpleElement(w, "hide-arrows", Boolean.toString(edge.isHideArrows()));
			if (edge.getStroke() != null)
				writeSimpleElement(w, "stroke", strokeToString(edge.getStroke()));
			if (edge.getStrokeColor() != null)
				writeSimpleElement(w, "stroke-color", Colors.toHexString(edge.getStrokeColor()));
			
			// Calls the edge overload of writeLanguageData, which writes raw titles.
			this.writeLanguageData(w, edge);
			
			for (final MTLanguage language : this.getLanguages()) {
				writeStartElement(w, "label-bounds", "language", language.getUUID());
				final Rectangle bounds = edge.getLabelBounds(language);
				writeSimpleElement(w, "x", Integer.toString(bounds.x));
				writeSimpleElement(w, "y", Integer.toString(bounds.y));
				writeSimpleElement(w, "width", Integer.toString(bounds.width));
				writeSimpleElement(w, "height", Integer.toString(bounds.height));
				writeEndElement(w);
			}
			// Control points are written in the order the edge path returns them, each with
			// integer x and y.
			writeStartElement(w, "control-points");
			for (final Point point : edge.getPath().getControlPoints()) {
				writeStartElement(w, "control-point");
				writeSimpleElement(w, "x", Integer.toString(point.x));
				writeSimpleElement(w, "y", Integer.toString(point.y));
				writeEndElement(w);
			}
			// The first end call closes control-points and the second closes the edge element.
			writeEndElement(w);
			writeEndElement(w);
		}
		writeEndElement(w);
	}
	
	/**
	 * Uses the same two-pass layout as the model version, but takes each title from getRawTitle.
	 */
	private void writeLanguageData(final XMLStreamWriter w, final MTCompleteEdge edge) throws XMLStreamException {
		writeStartElement(w, "language-data");
		for (final MTLanguage language : this.getLanguages())
			writeSimpleElement(w, "title", edge.getRawTitle(language), "language", language.getUUID());
		for (final MTLanguage language : this.getLanguages())
			writeSimpleElement(w, "translated", Boolean.toString(edge.isTranslated(language)), "language", language.getUUID());
		w.writeEndElement();
	}
	
	/**
	 * The settings map is nested: each swimlane symbol type maps inner symbol types to an edge
	 * type with a direction.
	 */
	private void writeSwimlaneSettings(final XMLStreamWriter w, final MTSwimlaneModel model) throws XMLStreamException {
		final Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> settings = model.getSwimlaneSettings();
		writeStartElement(w, "swimlane-settings");
		for (final Map.Entry<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> entry : settings.entrySet()) {
			writeStartElement(w, "swimlane-setting", "swimlane-type", entry.getKey().getID());
			for (final Map.Entry<SymbolType, EdgeTypeWithDirection> innerEntry : entry.getValue().entrySet()) {
				// The element text is an empty string and all data is carried in attributes. The
				// direction is written with its enum constant's name().
				writeSimpleElement(w, "swimlane-relation", "", "inner-type", innerEntry.getKey().getID(),
					"relation-type", innerEntry.getValue().getEdgeType().getID(), 
					"relation-direction", innerEntry.getValue().getDirection().name());
			}
			writeEndElement(w);
		}
		writeEndElement(w);
	}

	/**
	 * Each map entry becomes one removed-entity element, with the key as the uuid attribute and
	 * the value as the history attribute.
	 */
	private void writeRemovalHistory(final XMLStreamWriter w, final MTCompleteModel model) throws XMLStreamException {
		writeStartElement(w, "removal-history");
		for (final Map.Entry<String, String> entry : model.getRemovalHistory().entrySet())
			writeSimpleElement(w, "removed-entity", "", "uuid", entry.getKey(), "history", entry.getValue());
		writeEndElement(w);
	}
	
	/**
	 * Joins width, end cap, line join, miter limit and dash phase with colons, then appends the
	 * dash array separated by commas. new BasicStroke(2f) gives "2.0:2:0:10.0:0.0:", and a dash of
	 * {5,3} would append "5.0,3.0".
	 */
	private String strokeToString(BasicStroke stroke) {
		StringBuilder sb = new StringBuilder();
		sb.append(stroke.getLineWidth()).append(":");
		sb.append(stroke.getEndCap()).append(":");
		sb.append(stroke.getLineJoin()).append(":");
		sb.append(stroke.getMiterLimit()).append(":");
		sb.append(stroke.getDashPhase()).append(":");
		float[] dash = stroke.getDashArray();
		// With no dash array the string ends with the colon after the dash phase, giving five
		// fields plus an empty sixth.
		if (dash != null) {
			for (int i = 0; i < dash.length; i++) {
				sb.append(dash[i]);
				if (i < dash.length - 1)
					sb.append(",");
			}
		}
		return sb.toString();
	}
}
