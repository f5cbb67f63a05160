/*
 * Exports description types, which are stored as MTAttributeType. Each one goes whole through the
 * shared XML writer into the "description-types" folder, keyed by UUID. That is the same UUID that
 * createEntityReference uses for attribute type headers, so references to these types can be
 * matched.
 */
package se.pelrabex.mt.exp;

import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.xml.RepositoryXMLWriter;

/**
 * Description type exporter.
 */
public class DescriptionTypeExporter extends AbstractExporter<MTAttributeType> {
	public DescriptionTypeExporter(ExportArchive archive, ExportContent content, ExportCache cache, RepositoryXMLWriter xmlWriter) {
		super(archive, content, cache, xmlWriter);
	}

	@Override
	void writeEntity(XMLStreamWriter w, MTAttributeType entity, Set<EntityReference> referenced) throws XMLStreamException {
		// The referenced set is left untouched, so no further entities are pulled into the export
		// from here.
		getXmlWriter().writeEntity(w, MTAttributeType.class, entity);
	}

	@Override
	String getFolderName() {
		return "description-types";
	}

	@Override
	Class getType() {
		return MTAttributeType.class;
	}

	@Override
	String getEntityKey(MTAttributeType entity) {
		return entity.getUUID();
	}
}
