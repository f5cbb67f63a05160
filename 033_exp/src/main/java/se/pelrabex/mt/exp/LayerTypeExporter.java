/*
 * Exports layer types. Each one is written whole by the repository XML writer into the
 * "layer-types" folder and keyed by its UUID.
 */
package se.pelrabex.mt.exp;

import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.xml.RepositoryXMLWriter;

public class LayerTypeExporter extends AbstractExporter<MTLayerType> {

    public LayerTypeExporter(ExportArchive archive, ExportContent content, ExportCache cache, RepositoryXMLWriter xmlWriter) {
        super(archive, content, cache, xmlWriter);
    }

    @Override
    void writeEntity(XMLStreamWriter w, MTLayerType entity, 
            Set<EntityReference> referenced) throws XMLStreamException {
        // Nothing is added to referenced, so writing a layer type never pulls other entities into
        // the export.
        getXmlWriter().writeEntity(w, MTLayerType.class, entity);
    }

    @Override
    String getFolderName() {
        return "layer-types";
    }

    @Override
    Class getType() {
        return MTLayerType.class;
    }

    @Override
    String getEntityKey(MTLayerType entity) {
        // The UUID is the key the export cache checks, so each layer type is written once per
        // export.
        return entity.getUUID();
    }
    
}
