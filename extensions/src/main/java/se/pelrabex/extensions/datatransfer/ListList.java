package se.pelrabex.extensions.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.pelrabex.extensions.store.MTList;

/**
 * A list of lists (custom relations), carried as one value of a drag and drop or clipboard transfer.
 */
public class ListList implements Iterable<MTList> {

    private static final DataFlavor FLAVOR = new DataFlavor(ListList.class, "A list of lists (custom relations)");

    private final List<MTList> values;

    public ListList(List<MTList> values) {
        this.values = new ArrayList<>(values);
    }

    public static DataFlavor getFlavor() {
        return FLAVOR;
    }

    public int size() {
        return values.size();
    }

    @Override
    public Iterator<MTList> iterator() {
        return values.iterator();
    }
}
