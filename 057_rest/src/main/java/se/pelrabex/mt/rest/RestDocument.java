/*
 * Deprecated description of a document, with title and content per RestLocale and the models,
 * objects and document types linked to it.
 */
package se.pelrabex.mt.rest;

import java.util.Collection;

@Deprecated
public interface RestDocument extends RestData {

    RestDocumentID getID();

    String getPrefix();

    String getContentType();

    String getIcon();

    boolean showInPanel();

    boolean copyOnPublish();

    String getTitle(RestLocale locale);

    String getContent(RestLocale locale);

    Collection<RestModel> getModelsUsing();

    Collection<RestObject> getObjectsUsing();

    Collection<RestDocumentType> getDocumentTypes();

    enum DocumentExpansions {
        DOCUMENT_TYPES("documentTypes"),
        BASIC_DOCUMENTS("basicDocuments"),
        USAGES("usages");

        private final String name;

        DocumentExpansions(final String name) {
            this.name = name;
        }

        /**
         * Gives the camel-case key passed to the constructor, e.g. BASIC_DOCUMENTS gives
         * "basicDocuments", while name() keeps the constant's own name.
         */
        public String toString() {
            return this.name;
        }
    }
}
