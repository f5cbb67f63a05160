package se.pelrabex.extensions.content;

import java.util.Collection;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.mt.rest.RestLocale;

/**
 * A document.
 */
public interface RestDocument extends RestData {

    Document.DocumentID getID();

    String getPrefix();

    String getTitle(RestLocale locale);

    String getContentType();

    String getIcon();

    boolean showInPanel();

    boolean copyOnPublish();

    String getContent(RestLocale locale);

    Collection<RestModel> getModelsUsing();

    Collection<RestObject> getObjectsUsing();

    Collection<RestDocumentType> getDocumentTypes();

    /**
     * The parts of documents that are loaded besides the basic ones. The server takes each by the name toString gives.
     */
    enum DocumentExpansions {
        DOCUMENT_TYPES("documentTypes"),
        BASIC_DOCUMENTS("basicDocuments"),
        USAGES("usages");

        private final String name;

        DocumentExpansions(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
