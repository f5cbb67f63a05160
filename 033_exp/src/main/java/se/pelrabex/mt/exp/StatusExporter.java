/*
 * Plugs statuses into the shared exporter base. Each status is written in full through the
 * repository XML writer, filed under the "statuses" folder and keyed by its UUID.
 */
package se.pelrabex.mt.exp;

import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTStatus;
import se.pelrabex.extensions.xml.RepositoryXMLWriter;

public class StatusExporter extends AbstractExporter<MTStatus> {
    public StatusExporter(ExportArchive archive, ExportContent content, ExportCache cache, RepositoryXMLWriter xmlWriter) {
        super(archive, content, cache, xmlWriter);
    }

    /**
     * Adds nothing to referenced, because a status is written on its own.
     */
    @Override
    void writeEntity(XMLStreamWriter w, MTStatus entity, Set<EntityReference> referenced) throws XMLStreamException {
        getXmlWriter().writeEntity(w, MTStatus.class, entity);
    }

    @Override
    String getFolderName() {
        return "statuses";
    }

    @Override
    Class getType() {
        return MTStatus.class;
    }

    @Override
    String getEntityKey(MTStatus entity) {
        return entity.getUUID();
    }
}
