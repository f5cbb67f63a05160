/*
 * Plugs categories into the shared exporter base. Each category is written in full through the
 * repository XML writer, filed under the "categories" folder and keyed by its UUID.
 */
package se.pelrabex.mt.exp;

import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTCategory;
import se.pelrabex.extensions.xml.RepositoryXMLWriter;

public class CategoryExporter extends AbstractExporter<MTCategory> {
    public CategoryExporter(ExportArchive archive, ExportContent content, ExportCache cache, RepositoryXMLWriter xmlWriter) {
        super(archive, content, cache, xmlWriter);
    }

    /**
     * Adds nothing to referenced, because a category is written on its own.
     */
    @Override
    void writeEntity(XMLStreamWriter w, MTCategory entity, Set<EntityReference> referenced) throws XMLStreamException {
        getXmlWriter().writeEntity(w, MTCategory.class, entity);
    }

    @Override
    String getFolderName() {
        return "categories";
    }

    @Override
    Class getType() {
        return MTCategory.class;
    }

    @Override
    String getEntityKey(MTCategory entity) {
        return entity.getUUID();
    }
}
