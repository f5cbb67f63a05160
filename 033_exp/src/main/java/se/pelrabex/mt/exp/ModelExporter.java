/*
 * Exports one model as XML and first gathers, into the caller's reference set, the entities the
 * model points to. These are its creator and last modifier, connected documents from the
 * "mt.documents" source, and the types of its non-empty attributes. They also include images named
 * in attribute text in any content language, vertex symbols and images, and the layer types of
 * layers that are not background layers. Along the way it reports to the shared export cache any
 * vertex whose symbol ID is 0 and every edge that has breakdowns.
 */
package se.pelrabex.mt.exp;

import java.util.Collection;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.xml.RepositoryXMLWriter;

/**
 * Exporter for models.
 */
public class ModelExporter extends AbstractExporter<MTCompleteModel> {

    /**
     * Constructor.
     *
     * @param archive  a reference to the export archive.
     * @param content  a reference to the source content.
     * @param cache    a reference to the export cache.
     * @param xmlWriter reference to the XML writer.
     */
    public ModelExporter(final ExportArchive archive,
                         final ExportContent content,
                         final ExportCache cache,
                         final RepositoryXMLWriter xmlWriter) {
        super(archive, content, cache, xmlWriter);
    }

    /**
     * All references are gathered before the model's XML is written; this method only records them
     * and does not write the referenced entities itself.
     */
    @Override
    void writeEntity(final XMLStreamWriter w,
                     final MTCompleteModel model,
                     final Set<EntityReference> referenced) throws XMLStreamException {
        //Remember details about users
        referenced.add(new EntityReference(MTUser.class,
                                           model.getCreatedBy().getUserId()));
        referenced.add(new EntityReference(MTUser.class,
                                           model.getLastModifiedBy().getUserId()));

        //Remember details about connected documents
        model.getConnectedDocumentIDs().stream().
            filter(id -> id.getSource().equals("mt.documents")). //NON-NLS
            forEach(id -> referenced.add(new EntityReference(MTDocument.class,
                                                             id.getId())));

        //Remember details about attributes
        for (MTAttribute desc : model.getAttributes(attr -> !attr.isEmpty())) {
            // Only attributes that are not empty reach this loop, so an empty attribute adds
            // neither its type nor any images.
            referenced.add(new EntityReference(MTAttributeType.class,
                                               desc.getType().getUUID()));
            // Each attribute's text is scanned once per content language, so an image named in the
            // text of any one language is still referenced.
            for (MTLanguage lang : getContent().getLanguages()) {
                for (String imageUUID : findImagesInText(desc.getData(lang))) {
                    referenced.add(new EntityReference(MTImage.class,
                                                       imageUUID));
                }
            }
        }

        //Remember details about symbols
        for (MTCompleteVertex vertex : model.getVertices()) {
            //A vertex whose symbol has no ID marks the model as having a
            //missing symbol in the export cache
            if (vertex.getSymbol().getID() == 0) {
                // This runs once for each such vertex, so a model with several unresolved symbols
                // is reported to the cache several times; the symbol's UUID is still added to the
                // references just below.
                getCache().addModelWithMissingSymbol(model);
            }
            referenced.add(new EntityReference(MTCompleteSymbol.class,
                                               vertex.getSymbol().getUUID()));

            //Remember details about images
            if (vertex.getImageURL() != null) {
                final String urlString = vertex.getImageURL().toExternalForm();
                if (urlString.startsWith("mt:image/")) { //NON-NLS
                    // For the external form "mt:image/abc", the nine-character prefix is removed
                    // and "abc" becomes the image key; a URL with any other prefix adds no
                    // reference.
                    final String imageUUID = urlString.substring("mt:image/".length()); //NON-NLS
                    referenced.add(new EntityReference(MTImage.class,
                                                       imageUUID));
                }
            }

            //Remember details about layers
            if (vertex.getLayer() != null && !vertex.getLayer().isBackgroundLayer()) {
                // A vertex with no layer, or one placed on the background layer, adds no layer
                // type.
                referenced.add(new EntityReference(MTLayerType.class,
                                                   vertex.getLayer().getLayerType().getUUID()));
            }
        }

        //Remember details about edge breakdowns
        for (MTCompleteEdge edge : model.getEdges()) {
            // Breakdowns go to the export cache and not to the reference set; edges with no
            // breakdowns are skipped.
            final Collection<String> breakdowns = edge.getBreakdownUUIDs();
            if (!breakdowns.isEmpty()) {
                getCache().addEdgeBreakdowns(edge, breakdowns);
            }
        }

        getXmlWriter().writeEntity(w, MTCompleteModel.class, model);
    }

    /**
     * Models need no output beyond the XML written by writeEntity.
     */
    @Override
    void writeCustom(final MTCompleteModel model,
                     Set<EntityReference> referenced) {
        //do nothing
    }

    @Override
    String getFolderName() {
        // Models are grouped under this folder name in the archive.
        return "models"; //NON-NLS
    }

    @Override
    Class getType() {
        return MTCompleteModel.class;
    }

    @Override
    String getEntityKey(final MTCompleteModel model) {
        // Models are keyed by their UUID.
        return model.getUUID();
    }

    @Override
    void lockEntity(final MTCompleteModel entity, final MTBulkOperations ops) {
        // Locks the history of the model and then of each of its vertices and edges, all through
        // the same bulk operations object.
        entity.getHistory().lock(ops);
        for (MTCompleteVertex vertex : entity.getVertices()) {
            vertex.getHistory().lock(ops);
        }
        for (MTCompleteEdge edge : entity.getEdges()) {
            edge.getHistory().lock(ops);
        }
    }
}
