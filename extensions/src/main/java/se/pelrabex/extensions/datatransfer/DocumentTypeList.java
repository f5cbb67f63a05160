/*
 * Holds a copy of a list of document types so they travel as one transferable value. FLAVOR is
 * built from this class and names the payload; readers get a copy or an iterator.
 */
package se.pelrabex.extensions.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.pelrabex.extensions.store.MTDocumentType;

/**
 * A list of document types, carried as one value of a drag and drop or clipboard transfer.
 */
public class DocumentTypeList implements Iterable<MTDocumentType> {

    private static final DataFlavor FLAVOR = new DataFlavor(DocumentTypeList.class, "A list of document types");

    private final List<MTDocumentType> values;

    public DocumentTypeList(List<MTDocumentType> values) {
        // Copied so that later changes to the caller's list leave the transferred value unchanged.
        this.values = new ArrayList<>(values);
    }

    public static DataFlavor getFlavor() {
        return FLAVOR;
    }

    /**
     * Returns a fresh copy on each call, so callers may change it freely.
     */
    public List<MTDocumentType> getDocumentTypes() {
        return new ArrayList<>(values);
    }

    public int size() {
        return values.size();
    }

    @Override
    public Iterator<MTDocumentType> iterator() {
        return values.iterator();
    }
}
