/*
 * Exports document types by passing each one whole to the shared XML writer into the
 * "document-types" folder, keyed by UUID. This is the same UUID that DocumentExporter records for
 * each document's types, so referenced types can be matched.
 */
package se.pelrabex.mt.exp;

import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.xml.RepositoryXMLWriter;

/**
 * Document type exporter.
 */
public class DocumentTypeExporter extends AbstractExporter<MTDocumentType> {
	public DocumentTypeExporter(ExportArchive archive, ExportContent content, ExportCache cache, RepositoryXMLWriter xmlWriter) {
		super(archive, content, cache, xmlWriter);
	}

	@Override
	void writeEntity(XMLStreamWriter w, MTDocumentType entity, Set<EntityReference> referenced) throws XMLStreamException {
		// No references are added, so a document type brings no other entities into the export.
		getXmlWriter().writeEntity(w, MTDocumentType.class, entity);
	}

	@Override
	String getFolderName() {
		return "document-types";
	}

	@Override
	Class getType() {
		return MTDocumentType.class;
	}

	@Override
	String getEntityKey(MTDocumentType entity) {
		return entity.getUUID();
	}
}
