package se.pelrabex.extensions.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.pelrabex.extensions.documents.Document;

/**
 * A list of documents, carried as one value of a drag and drop or clipboard transfer.
 */
public class DocumentList implements Iterable<Document> {

    private static final DataFlavor FLAVOR = new DataFlavor(DocumentList.class, "A list of documents");

    private final List<Document> values;

    public DocumentList(List<Document> values) {
        this.values = new ArrayList<>(values);
    }

    public static DataFlavor getFlavor() {
        return FLAVOR;
    }

    public int size() {
        return values.size();
    }

    @Override
    public Iterator<Document> iterator() {
        return values.iterator();
    }
}
