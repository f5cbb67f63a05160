/*
 * Serializes one MTLanguage as an XML element: the root gets a uuid attribute, then title,
 * icon-name and default-language child elements, and the root is closed.
 */
package se.pelrabex.mt.xml;

import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.xml.ElementInfo;

public class LanguageWriter extends AbstractEntityWriter<MTLanguage>{

	public LanguageWriter(MTStore store, Map<String, Object> hints, List<MTLanguage> languages) {
		super(store, hints, languages);
	}

	@Override
	protected ElementInfo.EntityType getElementType() {
		return ElementInfo.EntityType.LANGUAGE;
	}

	@Override
	public void writeEntity(XMLStreamWriter w, MTLanguage language) throws XMLStreamException {
		writeStartRoot(w);
		
			// The uuid attribute is written right after the root opens, because StAX accepts
			// attributes only before any child content.
			writeAttribute(w,"uuid",language.getUUID());
			writeSimpleElement(w, "title", language.getTitle());
			// The icon-name element holds the name() of the language's locale, not an icon path.
			writeSimpleElement(w, "icon-name", language.getLocale().name());
			writeSimpleElement(w, "default-language", Boolean.toString(language.isDefaultLanguage()));	
		
		
		writeEndElement(w);
	}

}
