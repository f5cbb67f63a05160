package se.pelrabex.extensions.attribute;

/**
 * A stored attribute value and the UUID of the object that holds it, as given to
 * {@code prepareBatch}.
 */
public class AttributeValue {

    public final String rawValue;
    public final String valueHolderUUID;

    public AttributeValue(String rawValue, String valueHolderUUID) {
        this.rawValue = rawValue;
        this.valueHolderUUID = valueHolderUUID;
    }

    /**
     * @return the entry pairing this value with its preparation
     */
    public PreparedBatchEntry prepareWith(PreparedAttribute prepared) {
        return new PreparedBatchEntry(this, prepared);
    }
}
