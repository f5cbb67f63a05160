package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.JComponent;


import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataGroup;
import se.pelrabex.extensions.documents.MetaDataType;

/**
 * Reads repository document properties from a document of any document
 * source. A document of the repository's own source carries its MTDocument
 * as a hidden value; other documents answer from their metadata.
 */
public final class DocumentBridge {

    /** The ID of the repository's own document source. */
    private static final String MT_SOURCE_ID = "mt.documents";

    /** The hidden metadata value holding the MTDocument. */
    private static final String MT_SOURCE_VALUE = "mt.source";

    /** Content source of documents that are links to external content. */
    private static final String LINKED_CONTENT = "URL";

    private DocumentBridge() {
    }

    /**
     * @param document a document, or an MTDocument
     * @return the repository document, empty for documents of other sources
     */
    public static Optional<MTDocument> asMTDocument(Object document) {
        if (document instanceof MTDocument) {
            return Optional.of((MTDocument) document);
        }
        if (!(document instanceof Document)) {
            return Optional.empty();
        }
        return ((Document) document).getMetaData(MT_SOURCE_VALUE)
                .map(MetaData::getData)
                .filter(MTDocument.class::isInstance)
                .map(MTDocument.class::cast);
    }

    /**
     * @param document a document, an MTDocument or any other value
     */
    public static boolean isMTDocument(Object document) {
        return asMTDocument(document).isPresent();
    }

    public static String getTitle(Document document, MTLanguage language) {
        return asMTDocument(document).map(d -> d.getTitle(language)).orElseGet(document::getTitle);
    }

    public static String getPrefix(Document document) {
        return asMTDocument(document).map(MTDocumentHeader::getPrefix)
                .orElseGet(() -> document.getMetaData(MetaDataType.ColumnType.PREFIX)
                        .map(data -> String.valueOf(data.getData()))
                        .orElse(""));
    }

    /**
     * @return "MANAGED", "URL" or "FILE" for repository documents, "URL" for others
     */
    public static String getContentSource(Document document) {
        return asMTDocument(document).map(MTDocumentHeader::getContentSource).orElse(LINKED_CONTENT);
    }

    /**
     * The content in the language: the text of a managed document, the link of
     * a linked one.
     */
    public static String getContent(Document document, MTLanguage language) {
        return asMTDocument(document).map(d -> d.getContent(language))
                .orElseGet(() -> getLink(document).orElse(""));
    }

    /**
     * @return the link shown for the document
     */
    public static Optional<String> getLink(Document document) {
        return document.getMetaData(MetaDataType.ColumnType.LINK)
                .map(MetaData::getData)
                .map(String::valueOf);
    }

    public static boolean isTranslated(Document document, MTLanguage language) {
        return asMTDocument(document).map(d -> d.isTranslated(language)).orElse(false);
    }

    public static boolean isShowInPanel(Document document) {
        return asMTDocument(document).map(MTDocumentHeader::isShowInPanel).orElse(false);
    }

    public static boolean isCopyOnPublish(Document document) {
        return asMTDocument(document).map(MTDocumentHeader::isCopyOnPublish).orElse(false);
    }

    /**
     * @return the titles of the document's types by type UUID; for documents of
     *         other sources the type IDs of the document types column
     */
    public static Map<String, String> getDocumentTypes(Document document) {
        Map<String, String> result = new LinkedHashMap<>();
        Optional<MTDocument> mtDocument = asMTDocument(document);
        if (mtDocument.isPresent()) {
            for (MTDocumentTypeHeader type : mtDocument.get().getDocumentTypes()) {
                result.put(type.getUUID(), type.getTitle());
            }
        } else {
            document.getMetaData(MetaDataType.ColumnType.DOCUMENT_TYPES)
                    .map(MetaData::getData)
                    .filter(Collection.class::isInstance)
                    .ifPresent(ids -> ((Collection<?>) ids)
                            .forEach(id -> result.put(String.valueOf(id), String.valueOf(id))));
        }
        return result;
    }

    /**
     * A document that only identifies the repository document, for connecting
     * it to models and symbols by its global ID.
     */
    public static Document mockDocument(MTDocumentHeader document) {
        return Document.createExisting(MockSource.INSTANCE, document.getUUID(), Collections.emptyList());
    }

    /**
     * Stands in for the repository's own document source; it has the source's
     * ID and nothing else.
     */
    private static final class MockSource implements DocumentSource {

        static final MockSource INSTANCE = new MockSource();

        @Override
        public String getID() {
            return MT_SOURCE_ID;
        }

        @Override
        public String getTitle() {
            return MT_SOURCE_ID;
        }

        @Override
        public java.net.URL getIcon() {
            return null;
        }

        @Override
        public List<DocumentFilterType> getFilterTypes() {
            return Collections.emptyList();
        }

        @Override
        public List<MetaDataType<? extends MetaData<?>>> getMetaDataTypes() {
            return Collections.emptyList();
        }

        @Override
        public List<MetaDataGroup> getMetaDataGroups(Document document) {
            return Collections.emptyList();
        }

        @Override
        public List<String> getDocumentIDs(Collection<DocumentFilter> filters, MetaDataType orderBy,
                boolean ascendingOrder) {
            return Collections.emptyList();
        }

        @Override
        public List<Document> getDocuments(List<String> ids, Collection<? extends MetaDataType<?>> columns) {
            return Collections.emptyList();
        }

        @Override
        public void initialize(String settings) {
        }

        @Override
        public void update(String settings) {
        }

        @Override
        public JComponent getEditorComponent(Consumer<String> callback, String current) {
            return null;
        }
    }
}
