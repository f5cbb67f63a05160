package se.pelrabex.mt.exp;

import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.xml.PluginContent;
import se.pelrabex.extensions.xml.PluginDataStructure;
import se.pelrabex.extensions.xml.RepositoryXMLWriter;

/**
 * Exporter for plugin data structures.
 */
public class PluginDataExporter extends AbstractExporter<PluginDataStructure> {

    /**
     * The same class is returned by getType and passed to the XML writer, so the two always agree.
     */
    private final Class<PluginDataStructure> type = PluginDataStructure.class;
    private final PluginContent pluginContent;

    /**
     * Constructor.
     *
     * @param archive  a reference to the export archive.
     * @param content  a reference to the source content.
     * @param cache    a reference to the export cache.
     * @param xmlWriter reference to the XML writer.
     * @param pluginContent the plugin content.
     */
    public PluginDataExporter(final ExportArchive archive,
                         final ExportContent content,
                         final ExportCache cache,
                         final RepositoryXMLWriter xmlWriter,
                         final PluginContent pluginContent) {
        super(archive, content, cache, xmlWriter);
        this.pluginContent = pluginContent;
    }

    @Override
    Class getType() {
        return type;
    }

    @Override
    Class getSchemaType() {
        // The schema type is the same class as the entity type.
        return PluginDataStructure.class;
    }

    @Override
    String getEntityKey(PluginDataStructure entity) {
        // A structure is keyed by its root's UUID, not by an ID of its own.
        return entity.getRoot().getUUID();
    }

    @Override
    String getFolderName() {
        // The folder name comes from the plugin content's data key, so it changes with each
        // PluginContent instead of being fixed.
        return pluginContent.getDataKey();
    }

    @Override
    void writeEntity(XMLStreamWriter w, PluginDataStructure entity, Set<EntityReference> referenced) throws XMLStreamException {
        // The structure lists its own references as class-to-key pairs, and each pair is added
        // unchanged.
        for (Map.Entry<Class, String> entry : entity.getEntityReferences()) {
            referenced.add(new EntityReference(entry.getKey(), entry.getValue()));
        }
        getXmlWriter().writeEntity(w, type, entity);
    }
}
