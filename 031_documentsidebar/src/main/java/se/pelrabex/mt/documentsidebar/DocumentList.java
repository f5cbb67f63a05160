/*
 * Wraps a list of documents so it can be iterated and passed as one transfer object, and supplies
 * one shared DataFlavor whose representation class is this wrapper.
 */
package se.pelrabex.mt.documentsidebar;

import java.awt.datatransfer.DataFlavor;
import java.util.Iterator;
import java.util.List;

import se.pelrabex.extensions.store.MTDocument;

public class DocumentList implements Iterable<MTDocument> {

    /**
     * Stored by reference, so iteration sees later changes to the caller's list.
     */
    private List<MTDocument> docs;
    private static DataFlavor flavor = new DataFlavor(DocumentList.class, "A list of modeling tool documents");

    public DocumentList(List<MTDocument> docs) {
        this.docs = docs;
    }
    
    @Override
    public Iterator<MTDocument> iterator() {
        return this.docs.iterator();
    }

    public static DataFlavor getFlavor() {
        return flavor;
    }
    
}
