package se.pelrabex.mt.exp;

import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.xml.RepositoryXMLWriter;

/**
 * Exporter for variables.
 */
public class VariableExporter extends AbstractExporter<MTVariable> {

    /**
     * Constructor.
     *
     * @param archive  a reference to the export archive.
     * @param content  a reference to the source content.
     * @param cache    a reference to the export cache.
     * @param xmlWriter   a reference to the XML writer.
     */
    public VariableExporter(final ExportArchive archive,
                            final ExportContent content,
                            final ExportCache cache,
                            final RepositoryXMLWriter xmlWriter) {
        super(archive, content, cache, xmlWriter);
    }

    @Override
    void writeEntity(final XMLStreamWriter w,
                     final MTVariable variable,
                     final Set<EntityReference> referenced) throws XMLStreamException {
        // Variables add nothing to referenced. Only their XML is written.
        getXmlWriter().writeEntity(w, MTVariable.class, variable);
    }

    @Override
    String getFolderName() {
        // This is the fixed folder that holds variable entries.
        return "variables"; //NON-NLS
    }

    @Override
    Class getType() {
        return MTVariable.class;
    }

    @Override
    String getEntityKey(final MTVariable variable) {
        // Variables are keyed by the variable's own key, not by a UUID.
        return variable.getKey();
    }
}
