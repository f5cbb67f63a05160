package se.pelrabex.mt.exp;

import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.xml.RepositoryXMLWriter;

/**
 * Exporter for timestamps.
 */
public class TimestampExporter extends AbstractExporter<MTTimestamp> {

    /**
     * Constructor.
     *
     * @param archive  a reference to the export archive.
     * @param content  a reference to the source content.
     * @param cache    a reference to the export cache.
     * @param xmlWriter    a reference to the XML writer.
     */
    public TimestampExporter(final ExportArchive archive,
                             final ExportContent content,
                             final ExportCache cache,
                             final RepositoryXMLWriter xmlWriter) {
        super(archive, content, cache, xmlWriter);
    }

    @Override
    void writeEntity(final XMLStreamWriter w,
                     final MTTimestamp timestamp,
                     final Set<EntityReference> referenced) throws XMLStreamException {
        // Timestamps add nothing to referenced. Only their XML is written.
        getXmlWriter().writeEntity(w, MTTimestamp.class, timestamp);
    }

    @Override
    String getFolderName() {
        // This is the fixed folder that holds timestamp entries.
        return "timestamps"; //NON-NLS
    }

    @Override
    Class getType() {
        return MTTimestamp.class;
    }

    @Override
    String getEntityKey(final MTTimestamp timestamp) {
        // Timestamps are keyed by UUID.
        return timestamp.getUUID();
    }
}
