/*
 * Supplies the image-specific parts of AbstractExporter: MTImage entities are keyed by UUID,
 * grouped under the "images" folder name and written by passing each one to the shared
 * RepositoryXMLWriter as MTImage. The referenced set is left unchanged, so images add no
 * references.
 */
package se.pelrabex.mt.exp;

import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.xml.RepositoryXMLWriter;

/**
 * Exports images to the archive.
 */
public class ImageExporter extends AbstractExporter<MTImage> {

    public ImageExporter(ExportArchive archive, ExportContent content, ExportCache cache, RepositoryXMLWriter xmlWriter) {
        super(archive, content, cache, xmlWriter);
    }

    @Override
    void writeEntity(XMLStreamWriter w, MTImage entity, Set<EntityReference> referenced) throws XMLStreamException {
        getXmlWriter().writeEntity(w, MTImage.class, entity);
    }

    @Override
    String getFolderName() {
        return "images";
    }

    @Override
    Class getType() {
        return MTImage.class;
    }

    @Override
    String getEntityKey(MTImage entity) {
        return entity.getUUID();
    }
}
