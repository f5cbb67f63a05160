package se.pelrabex.mt.rest.impl;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import se.pelrabex.mt.rest.RestDocumentID;

/**
 * The ID of a document: the ID of its source and its ID within that source. Equal when both
 * parts are equal.
 */
public class RestDocumentIDImpl implements RestDocumentID {

    private final String source;
    private final String id;

    public RestDocumentIDImpl(String source, String id) {
        this.source = source;
        this.id = id;
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public String getID() {
        return id;
    }

    /**
     * The source and the ID, each URL-encoded, joined by a colon.
     */
    @Override
    public String encode() {
        return URLEncoder.encode(Objects.toString(source, ""), StandardCharsets.UTF_8)
                + ":" + URLEncoder.encode(Objects.toString(id, ""), StandardCharsets.UTF_8);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RestDocumentIDImpl)) {
            return false;
        }
        RestDocumentIDImpl other = (RestDocumentIDImpl) obj;
        return Objects.equals(source, other.source) && Objects.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, id);
    }

    @Override
    public String toString() {
        return "RestDocumentID[" + source + ":" + id + "]";
    }
}
