package se.pelrabex.extensions.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.pelrabex.extensions.store.MTAttributeType;

/**
 * A list of attribute types, carried as one value of a drag and drop or clipboard transfer.
 */
public class AttributeTypeList implements Iterable<MTAttributeType> {

    private static final DataFlavor FLAVOR = new DataFlavor(AttributeTypeList.class, "A list of attribute types");

    private final List<MTAttributeType> values;

    public AttributeTypeList(List<MTAttributeType> values) {
        this.values = new ArrayList<>(values);
    }

    public static DataFlavor getFlavor() {
        return FLAVOR;
    }

    public int size() {
        return values.size();
    }

    @Override
    public Iterator<MTAttributeType> iterator() {
        return values.iterator();
    }
}
