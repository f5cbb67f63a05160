package se.pelrabex.mt.drawingboard;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.tools.URLS;

/**
 * Utilities for a documents data.
 *
 */
public class DocumentUtils {

    /**
     * Return the document types of this document.
     *
     * @param document The document
     * @return The option keys of the document types mapped to their titles.
     */
    public static Map<String, String> getDocumentTypes(Document document) {
        // A document without DOCUMENT_TYPES metadata leaves options null and yields an empty map
        // rather than null.
        MetaData.OptionsValue options = document.getMetaData(MetaDataType.ColumnType.DOCUMENT_TYPES).
            map(MetaData.OptionsValue.class::cast).
            orElse(null);

        Map<String, String> types = new HashMap<>();
        if (options != null) {
            // The option data is a raw collection cast unchecked to String keys. A key with no
            // matching option in the input descriptor is skipped without error, and repeated keys
            // collapse into one map entry.
            for (String data : (Collection<String>) (Collection) options.getData()) {
                options.getType().getInputDescriptor().ifPresent(desc -> desc.getOption(data).
                        ifPresent(option -> types.put(option.getKey(), option.getTitle())));
            }
        }
        return types;
    }

    /**
     * Return a title for this document.
     *
     * @param document The document
     * @return The title
     */
    public static String getTitle(Document document, MTLanguage language) {
        // orElse evaluates document.getTitle() even for MT documents; only its result is
        // discarded.
        return asMTDocument(document).
            map(mtDoc -> mtDoc.getTitle(language)).
            orElse(document.getTitle());
    }

    /**
     * Return true if document is translated.
     *
     * @param document The document
     * @return True if translated, or if it is not an MT document
     */
    public static boolean isTranslated(Document document, MTLanguage language) {
        // Non-MT documents count as translated, so callers never treat them as missing a
        // translation.
        return asMTDocument(document).
            map(mtDoc -> mtDoc.isTranslated(language)).
            orElse(true);
    }

    /**
     * Return a translated content for this document.
     *
     * @param document The document
     * @param language The target language
     * @return The content, the link if there is no content, or an empty string
     */
    public static String getContent(Document document, MTLanguage language) {
        // Fallback order is the MT content, then the LINK metadata, then "". Optional.map treats a
        // null content from an MT document as absent, so such a document also falls through to its
        // link.
        return asMTDocument(document).
            map(mtDoc -> mtDoc.getContent(language)).
            or(() -> getLink(document)).
            orElse("");
    }

    /**
     * Return the link for a document.
     *
     * @param document The document
     * @return the link if any
     */
    public static Optional<String> getLink(Document document) {
        // Assumes the LINK metadata's data is a MetaData.UrlValue; any other data type throws
        // ClassCastException here.
        return document.getMetaData(MetaDataType.ColumnType.LINK).
            map(md -> ((MetaData.UrlValue) md.getData()).getData());
    }

    /**
     * Return the content source for this document.
     *
     * @param document The document
     * @return The content source, "URL" if it is not an MT document
     */
    public static String getContentSource(Document document) {
        // Non-MT documents report "URL" as their content source.
        return asMTDocument(document).
            map(MTDocumentHeader::getContentSource).
            orElse("URL");
    }

    /**
     * Return an MT document.
     *
     * @param entity The document
     * @return An optional MT document if there is one
     */
    public static Optional<MTDocument> asMTDocument(Object entity) {
        if (entity instanceof Document) {
            // The MT document is stored as metadata with the ID "mt.source";
            // mockDocument(MTDocument) writes it under the same ID, so the two strings must stay
            // equal.
            return ((Document) entity).getMetaData("mt.source").
                map(md -> (MTDocument) md.getData());
        }
        return Optional.empty();
    }

    /**
     * Return a document useful for tests. It will not have any data but just
     * some metadata for a source ID.
     *
     * @param uuid The ID of the document
     * @param sourceID The source ID for the specified document
     * @param label The eventual label shown to the user
     * @return The document
     */
    public static Document mockDocument(String sourceID, String uuid, String label) {
        // The document carries only the given label as title and an icon, with no MT source metadata,
        // so asMTDocument returns empty for it.
        DocumentSource source = createDocumentSource(sourceID);
        List<MetaData> metaData = Arrays.asList(
            createTitleMetaData(createTitleMetaDataType(source), label),
            createIconMetaData(createIconMetaDataType(source), URLS.createURL("https://example.com/image.png")));
        return Document.createExisting(source, uuid, metaData);
    }

    /**
     * Return a document useful for tests. It holds the given MT document as
     * hidden metadata, along with a title and an icon.
     *
     * @param mtDoc The mtdocument to use in the document
     * @return The document
     */
    public static Document mockDocument(MTDocument mtDoc) {
        // Every document built here shares the source ID "mt.documents", and its UUID comes from
        // the MT document.
        DocumentSource source = createDocumentSource("mt.documents");
        List<MetaData> metaData = Arrays.asList(
            createHiddenMetaData(createHiddenMetaDataType(source, "mt.source"), mtDoc),
            createTitleMetaData(createTitleMetaDataType(source), mtDoc.getTitle()),
            createIconMetaData(createIconMetaDataType(source), URLS.createURL("https://example.com/icon.png")));
        return Document.createExisting(source, mtDoc.getUUID(), metaData);
    }

    private static DocumentSource createDocumentSource(String sourceID) {
        // The proxy answers getID with the given source ID and every equals call with true, so any
        // two mock sources compare equal.
        return (DocumentSource) Proxy.newProxyInstance(DocumentUtils.class.getClassLoader(), new Class<?>[]{DocumentSource.class},
            (Object proxy, Method method, Object[] args) -> {
                if ("getID".equals(method.getName())) {
                    return sourceID;
                } else if ("equals".equals(method.getName())) {
                    return true;
                }
                return null;
            });
    }

    private static MetaDataType.HiddenMetaDataType createHiddenMetaDataType(DocumentSource source, String id) {
        return new MetaDataType.HiddenMetaDataType() {

            @Override
            public DocumentSource getDocumentSource() {
                return source;
            }

            @Override
            public String getID() {
                return id;
            }

            @Override
            public String getTitle() {
                return "";
            }
        };
    }

    private static MetaData createHiddenMetaData(MetaDataType.HiddenMetaDataType type, Object data) {
        return new MetaData.HiddenValue(type, data);
    }

    private static MetaDataType.TextMetaDataType createTitleMetaDataType(DocumentSource source) {
        return new MetaDataType.TextMetaDataType() {

            @Override
            public DocumentSource getDocumentSource() {
                return source;
            }

            @Override
            public String getID() {
                return "title.id";
            }

            @Override
            public String getTitle() {
                return "";
            }

            @Override
            public MetaDataType.ColumnType getColumnType() {
                return MetaDataType.ColumnType.TITLE;
            }
        };
    }

    private static MetaData createTitleMetaData(MetaDataType.TextMetaDataType type, String data) {
        return new MetaData.TextValue(type, data);
    }

    private static MetaDataType.ImageMetaDataType createIconMetaDataType(DocumentSource source) {
        return new MetaDataType.ImageMetaDataType() {

            @Override
            public DocumentSource getDocumentSource() {
                return source;
            }

            @Override
            public String getID() {
                return "icon.id";
            }

            @Override
            public String getTitle() {
                return "";
            }

            @Override
            public MetaDataType.ColumnType getColumnType() {
                return MetaDataType.ColumnType.TITLE;
            }
        };
    }

    private static MetaData createIconMetaData(MetaDataType.ImageMetaDataType type, URL data) {
        return new MetaData.ImageValue(type, data);
    }
}
