package se.pelrabex.mt.exp;

import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.xml.RepositoryXMLWriter;

/**
 * List exporter.
 */
public class ListExporter extends AbstractExporter<MTList> {
    public ListExporter(ExportArchive archive, ExportContent content, ExportCache cache, RepositoryXMLWriter xmlWriter) {
        super(archive, content, cache, xmlWriter);
    }

    @Override
    void writeEntity(XMLStreamWriter w, MTList entity, Set<EntityReference> referenced) throws XMLStreamException {
        // No references are added, so lists pull in no dependencies.
        getXmlWriter().writeEntity(w, MTList.class, entity);
    }

    @Override
    String getFolderName() {
        return "lists";
    }

    @Override
    Class getType() {
        return MTList.class;
    }

    @Override
    String getEntityKey(MTList entity) {
        // Keyed by UUID, the same value createEntityReference uses for list headers.
        return entity.getUUID();
    }
}
