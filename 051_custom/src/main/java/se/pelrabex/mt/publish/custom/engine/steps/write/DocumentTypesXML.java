/*
 * Writes one document's types as XML: an e element with source and id attributes, wrapping one t
 * element per type, or nothing at all when the document has no types.
 */
package se.pelrabex.mt.publish.custom.engine.steps.write;

import java.util.Collection;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.DocumentBridge;
import se.pelrabex.mt.publish.custom.engine.Context;

public class DocumentTypesXML {
	private Context context;

	public DocumentTypesXML(Context context) {
		this.context = context;
	}

	public void emitTypes(XMLStreamWriter writer, Document document) throws XMLStreamException {
		Collection<String> types = DocumentBridge.getDocumentTypes(document).values();
		if (!types.isEmpty()) {
			writer.writeStartElement("e");
			writer.writeAttribute("s", document.getGlobalID().getSource());
			writer.writeAttribute("i", document.getGlobalID().getId());
			// Newlines are written as character data so that each t element sits on its own line.
			writer.writeCharacters("\n");
			for (String type : types) {
				writer.writeStartElement("t");
				writer.writeCharacters(type);
				writer.writeEndElement();
				writer.writeCharacters("\n");
			}
			writer.writeEndElement();
		}
	}
}
