package se.pelrabex.extensions.documents;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * A document of a document source: the source, the document's ID within that source (absent
 * until the document is saved) and its metadata values, one per metadata type. A document is a
 * value: setMetaData returns a changed copy.
 */
public final class Document {

    private final DocumentSource source;
    private final String id;
    private final Map<String, MetaData> metaData;

    private Document(DocumentSource source, String id, Map<String, MetaData> metaData) {
        this.source = Objects.requireNonNull(source);
        this.id = id;
        this.metaData = metaData;
    }

    /**
     * A document that exists in its source under the given ID.
     */
    public static Document createExisting(DocumentSource source, String id,
            Collection<? extends MetaData> metaData) {
        return new Document(source, Objects.requireNonNull(id), index(metaData));
    }

    /**
     * A document that its source has not saved yet; it has no ID.
     */
    public static Document createUnsaved(DocumentSource source, Collection<? extends MetaData> metaData) {
        return new Document(source, null, index(metaData));
    }

    private static Map<String, MetaData> index(Collection<? extends MetaData> metaData) {
        Map<String, MetaData> result = new LinkedHashMap<>();
        for (MetaData data : metaData) {
            result.put(data.getType().getID(), data);
        }
        return result;
    }

    public DocumentSource getSource() {
        return source;
    }

    /**
     * @return the ID within the source, empty for an unsaved document
     */
    public Optional<String> getID() {
        return Optional.ofNullable(id);
    }

    /**
     * @return the ID of the source together with the ID within it
     */
    public DocumentID getGlobalID() {
        return new DocumentID(source.getID(), id);
    }

    /**
     * @return the text of the title value, or an empty string without one
     */
    public String getTitle() {
        return getMetaData(MetaDataType.ColumnType.TITLE)
                .map(MetaData::getData)
                .map(Object::toString)
                .orElse("");
    }

    /**
     * @return the image shown beside the title, or null without one
     */
    public URL getIcon() {
        return getIcon(MetaDataType.ColumnType.TITLE).map(MetaData.ImageValue::getData).orElse(null);
    }

    /**
     * @return the image value shown in the given column
     */
    public Optional<MetaData.ImageValue> getIcon(MetaDataType.ColumnType column) {
        return metaData.values().stream()
                .filter(data -> data instanceof MetaData.ImageValue)
                .filter(data -> data.getType().getColumnType() == column)
                .map(data -> (MetaData.ImageValue) data)
                .findFirst();
    }

    /**
     * @param typeID the ID of a metadata type
     */
    public Optional<MetaData> getMetaData(String typeID) {
        return Optional.ofNullable(metaData.get(typeID));
    }

    public Optional<MetaData> getMetaData(MetaDataType<?> type) {
        return getMetaData(type.getID());
    }

    public Optional<MetaData.TextValue> getMetaData(MetaDataType.TextMetaDataType type) {
        return getMetaData(type.getID()).map(MetaData.TextValue.class::cast);
    }

    public Optional<MetaData.UrlValue> getMetaData(MetaDataType.UrlMetaDataType type) {
        return getMetaData(type.getID()).map(MetaData.UrlValue.class::cast);
    }

    public Optional<MetaData.OptionsValue> getMetaData(MetaDataType.OptionsMetaDataType type) {
        return getMetaData(type.getID()).map(MetaData.OptionsValue.class::cast);
    }

    /**
     * The first value whose type is shown in the given column and holds the kind of data that
     * column shows.
     */
    public Optional<MetaData> getMetaData(MetaDataType.ColumnType column) {
        return metaData.values().stream()
                .filter(data -> data.getType().getColumnType() == column)
                .filter(data -> column.isCompatibleWith(data.getType().getDataType()))
                .findFirst();
    }

    /**
     * @return a copy of this document with the value replacing the one of the same type
     */
    public Document setMetaData(MetaData<?> data) {
        Map<String, MetaData> changed = new LinkedHashMap<>(metaData);
        changed.put(data.getType().getID(), data);
        return new Document(source, id, changed);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Document)) {
            return false;
        }
        Document other = (Document) obj;
        return source.equals(other.source)
                && Objects.equals(id, other.id)
                && metaData.equals(other.metaData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, id, metaData);
    }

    @Override
    public String toString() {
        return "Document[" + getGlobalID() + ", " + getTitle() + "]";
    }

    /**
     * Identifies a document across sources: the ID of its source and its ID within that source.
     */
    public static class DocumentID {

        private final String source;
        private final String id;

        public DocumentID(String source, String id) {
            this.source = source;
            this.id = id;
        }

        public String getSource() {
            return source;
        }

        public String getId() {
            return id;
        }

        /**
         * One string holding both parts: the source and the ID, each URL-encoded, joined by a
         * colon.
         */
        public String encode() {
            return URLEncoder.encode(Objects.toString(source, ""), StandardCharsets.UTF_8)
                    + ":" + URLEncoder.encode(Objects.toString(id, ""), StandardCharsets.UTF_8);
        }

        /**
         * The ID as a valid XML name: see escape, with an '_' in front when the result does not
         * start with a letter.
         */
        public String getXMLSafeId() {
            String escaped = escape(id);
            if (escaped.isEmpty() || !Character.isLetter(escaped.charAt(0))) {
                return "_" + escaped;
            }
            return escaped;
        }

        /**
         * @return the source as a file name (see escape)
         */
        public String sourceAsFileName() {
            return escape(source);
        }

        /**
         * @return the ID as a file name (see escape)
         */
        public String idAsFileName() {
            return escape(id);
        }

        /**
         * Keeps ASCII letters, digits, '-' and '.'; every other character becomes '_' followed by
         * its hexadecimal code and '_', so different strings stay different.
         */
        private static String escape(String value) {
            StringBuilder sb = new StringBuilder();
            String text = Objects.toString(value, "");
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '.') {
                    sb.append(c);
                } else {
                    sb.append('_').append(Integer.toHexString(c)).append('_');
                }
            }
            return sb.toString();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof DocumentID)) {
                return false;
            }
            DocumentID other = (DocumentID) obj;
            return Objects.equals(source, other.source) && Objects.equals(id, other.id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(source, id);
        }

        @Override
        public String toString() {
            return source + ":" + id;
        }
    }
}
