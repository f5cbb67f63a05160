package se.pelrabex.extensions.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.pelrabex.extensions.store.MTModel;

/**
 * A list of models, carried as one value of a drag and drop or clipboard transfer.
 */
public class ModelList implements Iterable<MTModel> {

    private static final DataFlavor FLAVOR = new DataFlavor(ModelList.class, "A list of models");

    private final List<MTModel> values;

    public ModelList(List<MTModel> values) {
        this.values = new ArrayList<>(values);
    }

    public static DataFlavor getFlavor() {
        return FLAVOR;
    }

    public int size() {
        return values.size();
    }

    @Override
    public Iterator<MTModel> iterator() {
        return values.iterator();
    }
}
