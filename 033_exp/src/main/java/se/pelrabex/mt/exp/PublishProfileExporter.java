package se.pelrabex.mt.exp;

import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.xml.RepositoryXMLWriter;

/**
 * Exporter for publish profiles.
 */
public class PublishProfileExporter extends AbstractExporter<MutablePublishProfile> {

    /**
     * Constructor.
     *
     * @param archive  a reference to the export archive.
     * @param content  a reference to the source content.
     * @param cache    a reference to the export cache.
     * @param xmlWriter reference to the XML writer.
     */
    public PublishProfileExporter(final ExportArchive archive,
                                  final ExportContent content,
                                  final ExportCache cache,
                                  final RepositoryXMLWriter xmlWriter) {
        super(archive, content, cache, xmlWriter);
    }

    @Override
    void writeEntity(final XMLStreamWriter w,
                     final MutablePublishProfile profile,
                     final Set<EntityReference> referenced) throws XMLStreamException {
        // Publish profiles add nothing to referenced, so exporting one pulls in no other entity.
        getXmlWriter().writeEntity(w, MutablePublishProfile.class, profile);
    }

    @Override
    String getFolderName() {
        return "publish-profiles"; //NON-NLS
    }

    @Override
    Class getType() {
        return MutablePublishProfile.class;
    }

    @Override
    String getEntityKey(final MutablePublishProfile profile) {
        // Profiles are keyed by title, not UUID, so two profiles with the same title yield the
        // same key.
        return profile.getTitle();
    }
}
