/*
 * Writes an MTLayerType as the element LayerTypeReader reads: a uuid attribute, then z-order, the
 * model type's id and the icon URL as simple elements. After those come a language-data block with
 * one title per configured language and a symbol-types block with one symbol-type per type. Each
 * nested block is closed directly on the stream writer before the root is closed.
 */
package se.pelrabex.mt.xml;

import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.xml.ElementInfo;

public class LayerTypeWriter extends AbstractEntityWriter<MTLayerType> {

	public LayerTypeWriter(MTStore store, Map<String, Object> hints, List<MTLanguage> languages) {
		super(store, hints, languages);
	}

	@Override
	protected ElementInfo.EntityType getElementType() {
		return ElementInfo.EntityType.LAYER_TYPE;
	}

	@Override
	public void writeEntity(XMLStreamWriter w, MTLayerType layerType) throws XMLStreamException {
		
		writeStartRoot(w);
		writeAttribute(w,"uuid",layerType.getUUID());
		writeSimpleElement(w, "z-order", Integer.toString(layerType.getZOrder()));
		writeSimpleElement(w, "model-type", layerType.getModelType().getID());
		// getModelType and getIconURL must return non-null values here, or a NullPointerException
		// aborts the write.
		writeSimpleElement(w, "icon-name", layerType.getIconURL().toExternalForm());
		writeLanguageData(w,layerType);
		writeSymbolTypes(w,layerType);
		
		writeEndElement(w);

	}

	public void writeLanguageData(XMLStreamWriter w, MTLayerType layerType) throws XMLStreamException {
		
		writeStartElement(w, "language-data");
		
		for (MTLanguage language : getLanguages()) {
			// Writes one title per language from getLanguages, each tagged with a language
			// attribute holding that language's uuid.
			writeSimpleElement(w, "title", layerType.getTitle(language), "language", language.getUUID());
		}
		
		w.writeEndElement();
		
	}

	public void writeSymbolTypes(XMLStreamWriter w, MTLayerType layerType) throws XMLStreamException {
		
		writeStartElement(w, "symbol-types");
		
		for (SymbolType type : layerType.getSymbolTypes()) {
			// Symbol types are written by id, which the reader turns back into types through
			// TypeResolver.getSymbolType.
			writeSimpleElement(w, "symbol-type", type.getID());
		}
		
		w.writeEndElement();
		
	}

}
