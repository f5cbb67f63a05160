package se.pelrabex.mt.backend.dto.documents;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * A document of a document source: its id, link, title, icon and the rest of its metadata as
 * text. NON_NULL omits a missing link or icon.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MtbDocumentDto {

    /**
     * One metadata value of a document: the column type and the metadata type it belongs to, and
     * the value as text (null when it could not be presented).
     */
    public static class MetaData {

        private final String columnType;
        private final String type;
        private final String value;

        public MetaData(String columnType, String type, String value) {
            this.columnType = columnType;
            this.type = type;
            this.value = value;
        }

        public String getColumnType() {
            return columnType;
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }
    }

    private final MtbDocumentIdDto documentId;
    private final String link;
    private final String title;
    private final String icon;
    private final List<MetaData> data;

    public MtbDocumentDto(MtbDocumentIdDto documentId, String link, String title, String icon, List<MetaData> data) {
        this.documentId = documentId;
        this.link = link;
        this.title = title;
        this.icon = icon;
        this.data = data;
    }

    public MtbDocumentIdDto getDocumentId() {
        return documentId;
    }

    public String getLink() {
        return link;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public List<MetaData> getData() {
        return data;
    }
}
