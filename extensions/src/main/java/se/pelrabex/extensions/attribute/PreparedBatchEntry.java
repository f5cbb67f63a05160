package se.pelrabex.extensions.attribute;

/**
 * An attribute value and its preparation, as returned by {@code prepareBatch}.
 */
public class PreparedBatchEntry {

    public final AttributeValue value;
    public final PreparedAttribute prepared;

    PreparedBatchEntry(AttributeValue value, PreparedAttribute prepared) {
        this.value = value;
        this.prepared = prepared;
    }
}
