package se.pelrabex.mt.exp;

import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.xml.RepositoryXMLWriter;

/**
 * Exporter for users.
 */
public class UserExporter extends AbstractExporter<MTUser> {

    /**
     * Constructor.
     *
     * @param archive  a reference to the export archive.
     * @param content  a reference to the source content.
     * @param cache    a reference to the export cache.
     * @param xmlWriter   a reference to the XML writer.
     */
    public UserExporter(final ExportArchive archive,
                        final ExportContent content,
                        final ExportCache cache,
                        final RepositoryXMLWriter xmlWriter) {
        super(archive, content, cache, xmlWriter);
    }

    @Override
    void writeEntity(final XMLStreamWriter w,
                     final MTUser user,
                     final Set<EntityReference> referenced) throws XMLStreamException {
        // Users add nothing to referenced. They are what models and symbols point at, so the chain
        // ends here.
        getXmlWriter().writeEntity(w, MTUser.class, user);
    }

    @Override
    String getFolderName() {
        return "users"; //NON-NLS
    }

    @Override
    Class getType() {
        return MTUser.class;
    }

    @Override
    String getEntityKey(final MTUser user) {
        // Users are keyed by user ID, the same value that models and symbols put into their user
        // references, so the keys match.
        return user.getUserId();
    }
}
