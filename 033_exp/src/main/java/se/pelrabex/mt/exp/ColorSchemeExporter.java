/*
 * Exports color schemes by passing each one whole to the shared XML writer and storing it in the
 * "color-schemes" folder. Unlike the other exporters in this package, it keys each entry by the
 * scheme title rather than a UUID.
 */
package se.pelrabex.mt.exp;

import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.xml.RepositoryXMLWriter;

/**
 * Exporter for color schemes.
 */
public class ColorSchemeExporter extends AbstractExporter<MTColorScheme> {
	public ColorSchemeExporter(ExportArchive archive, ExportContent content, ExportCache cache, RepositoryXMLWriter xmlWriter) {
		super(archive, content, cache, xmlWriter);
	}

	@Override
	void writeEntity(XMLStreamWriter w, MTColorScheme entity, Set<EntityReference> referenced) throws XMLStreamException {
		// Nothing is added to referenced, so exporting a color scheme pulls in no other entities.
		getXmlWriter().writeEntity(w, MTColorScheme.class, entity);
	}

	@Override
	String getFolderName() {
		return "color-schemes";
	}

	@Override
	Class getType() {
		return MTColorScheme.class;
	}

	@Override
	String getEntityKey(MTColorScheme entity) {
		// The title serves as both the archive entry name and the key used when matching
		// dependencies.
		return entity.getTitle();
	}
}
