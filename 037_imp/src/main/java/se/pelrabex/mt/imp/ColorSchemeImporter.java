/*
 * Plugs color schemes into the generic EntityImporter flow, identifying each scheme by its title
 * in lower case so that matching against the workspace ignores case. Archive entries are first
 * reduced to one per lowercase key. Existing schemes are found by loading all of them and
 * filtering by title. New schemes are built from their XML element and saved through the bulk
 * operations. Existing schemes are not updated, and because schemes carry no modification date the
 * date hooks return the current time or do nothing.
 */
package se.pelrabex.mt.imp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.stream.XMLEventReader;

import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.xml.ElementInfo;

/**
 * Import color schemes.
 */
public class ColorSchemeImporter extends EntityImporter<MTColorScheme> {

    /**
     * Create the importer
     *
     * @param importer the importer
     * @param callback the callback
     */
    public ColorSchemeImporter(MTImporter importer, ImportCallback callback) {
        super(importer, callback);
    }

    /**
     * The lower-casing here must match getEntityKey for entities and getEntityKeyFromEntry, or a
     * scheme from the archive would not match the same scheme in the store.
     */
    @Override
    public String getEntityKey(ElementInfo elementInfo) {
        return elementInfo.getAttribute("title").toLowerCase();
    }

    @Override
    String getEntityKeyFromEntry(String entryName) {
        return super.getEntityKeyFromEntry(entryName).toLowerCase();
    }

    /**
     * Keeps only the first entry seen for each lowercase key; because allEntries is a Set, which
     * of two names differing only in case survives depends on its iteration order.
     */
    @Override
    Set<String> filterXmlEntries(Set<String> allEntries) {
        Set<String> keys = new HashSet<>();
        Set<String> result = new HashSet<>();
        allEntries.forEach(entry -> {
            if (!keys.contains(getEntityKeyFromEntry(entry))) {
                result.add(entry);
                keys.add(getEntityKeyFromEntry(entry));
            }
        });
        return result;
    }

    @Override
    public boolean isUpdateExistingPossible() {
        return false;
    }

    @Override
    public Class<MTColorScheme> getEntityType() {
        return MTColorScheme.class;
    }

    @Override
    public String getEntityKey(MTColorScheme entity) {
        return entity.getTitle().toLowerCase();
    }

    @Override
    public Object getEntityID(MTColorScheme entity) {
        return entity.getID();
    }

    @Override
    public Date getLastModifiedDate(MTColorScheme entity) {
        // color schemes have no last change date, use the current time
        return new Date();
    }

    @Override
    public void setLastModifiedDate(MTColorScheme entity, Date date) {
        // color schemes have no last change date
    }

    @Override
    public boolean canWrite(MTColorScheme entity) {
        // color schemes can always be written
        return true;
    }

    /**
     * Loads every color scheme in the workspace and keeps those whose lowercase title is in the
     * requested list. The store iterator is disposed in finally even if the loop throws, and the
     * matches are returned through a list-backed iterator.
     */
    @Override
    public MTIterator<MTColorScheme> fetchBatch(List<String> titles)
            throws Exception {
        List<String> list = titles.stream().map(String::toLowerCase)
                .collect(Collectors.toList());
        List<MTColorScheme> result = new ArrayList<>();
        MTIterator<MTColorScheme> it = getImporter().getStore()
                .getCurrentWorkspace().createQuery()
                .colorSchemes().selectAll()
                .execute().getIterator(MTColorScheme.class);
        try {
            it.forEach(t -> {
                if (list.contains(t.getTitle().toLowerCase())) {
                    result.add(t);
                }
            });
        } finally {
            it.dispose();
        }

        return new ListIterator(result);
    }

    @Override
    public MTColorScheme createNewEntity(XMLEventReader reader,
            ElementInfo info) throws Exception {
        // The title comes from the element's attribute and is set before the rest of the element
        // is read into the new entity.
        String title = info.getAttribute("title");
        MTColorScheme entity
                = getImporter().getStore().getServer().createColorScheme();
        entity.setTitle(title);
        getImporter().getXMLReader().readEntity(reader,
                MTColorScheme.class, entity);
        return entity;
    }

    /**
     * The rename compares titles exactly, so a title that differs only in case is saved unchanged.
     */
    @Override
    public void saveEntity(MTColorScheme entity, MTBulkOperations ops) {
        // if this would match another color scheme we get a duplicate name...
        if (entity.getTitle().equals("2c8 Standard")) {
            entity.setTitle("2c8 Standard (Copy)");
        }
        ops.saveColorScheme(entity);

    }

    /**
     * ListIterator
     */
    private class ListIterator implements MTIterator {

        /**
         * the list.
         */
        private List list;

        /**
         * the position
         */
        private int pos = 0;

        /**
         * Create the list iterator.
         *
         * @param list the list
         */
        public ListIterator(List list) {
            // Holds the list as given; the position starts at zero, and hasNext and next walk the
            // list once.
            this.list = list;
        }

        /**
         * Nothing to release, since the data is already in memory.
         */
        @Override
        public void dispose() {
        }

        @Override
        public int getPosition() {
            return pos;
        }

        @Override
        public int getSize() {
            return list.size();
        }

        @Override
        public boolean hasNext() {
            return pos < list.size();
        }

        @Override
        public Object next() {
            return list.get(pos++);
        }

        /**
         * Removal is not supported and does nothing.
         */
        @Override
        public void remove() {
        }

        /**
         * Returns a fresh iterator over the whole list, independent of the position that next
         * uses.
         */
        @Override
        public Iterator iterator() {
            return list.iterator();
        }

    }

}
