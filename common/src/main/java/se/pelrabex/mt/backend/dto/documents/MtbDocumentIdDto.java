/*
 * Mutable pair of source and id whose equals and hashCode both use the two fields, so two
 * instances that name the same document match as set members or map keys. Both fields stay null
 * until set.
 */
package se.pelrabex.mt.backend.dto.documents;

import java.util.Objects;

/**
 * Identifies a document: the document source and the document's id in that source.
 */
public class MtbDocumentIdDto {

    private String source;
    private String id;

    public MtbDocumentIdDto() {
    }

    public MtbDocumentIdDto(String source, String id) {
        this.source = source;
        this.id = id;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The getClass check means a subclass instance never equals a base instance. Objects.equals
     * treats two nulls as equal, so two instances with nothing set are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MtbDocumentIdDto that = (MtbDocumentIdDto) o;
        return Objects.equals(source, that.source) && Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // If source or id changes while the instance is a key in a hash map or set, its hash
        // changes and lookups miss it.
        return Objects.hash(source, id);
    }
}
