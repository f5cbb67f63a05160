/*
 * Merges documents from several sources into one iteration ordered by title under
 * AlphaNumComparator. Each source is read lazily through a SingleSourceIterator that fetches 1000
 * IDs per request. nextEntries holds at most one pending document per active source. Each next()
 * returns the smallest pending document and replaces it with the following document from the same
 * source. The result is fully title-ordered only when each source's ID list already yields its
 * documents in title order, because a source hands them out in list order.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.stream.Collectors;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.mt.tools.text.AlphaNumComparator;

public class DocumentSourceIterator implements MTIterator<Document> {

    /**
     * The total number of requested IDs, fixed at construction; IDs a source cannot resolve are
     * skipped, so fewer documents may actually be returned.
     */
    private final int size;

    private final List<SingleSourceIterator> sourceIterators;

    private final List<Document> nextEntries = new ArrayList<>();
    private final Comparator<Document> titleComparator = new TitleComparator();
    /**
     * Counts documents returned so far and is reported by getPosition.
     */
    private int position = 0;

    public DocumentSourceIterator(Map<DocumentSource, List<String>> idMap) {
        size = idMap.values().stream().mapToInt(List::size).sum();
        sourceIterators = idMap.entrySet().stream()
                .map(e -> new SingleSourceIterator(e.getKey(), e.getValue()))
                .collect(Collectors.toList());
    }

    @Override
    public boolean hasNext() {
        return (!nextEntries.isEmpty() || sourceIterators.stream().anyMatch(SingleSourceIterator::hasNext));
    }

    @Override
    public Document next() {
        // Fills the buffer from every source that still has documents; in practice this happens
        // only on the first call.
        if (nextEntries.isEmpty()) {
            sourceIterators.stream().filter(SingleSourceIterator::hasNext)
                    .forEach(it -> nextEntries.add(it.next()));
            Collections.sort(nextEntries, titleComparator);
            if (nextEntries.isEmpty()) {
                throw new NoSuchElementException("This iterator has no more elements in it.");
            }
        }
        Document doc = nextEntries.remove(0);
        // Finds the source of the returned document by source ID, which relies on each source in
        // the map having a distinct ID.
        SingleSourceIterator sourceIterator = sourceIterators.stream()
                .filter(it -> doc.getSource().getID().equals(it.getSource().getID()))
                .findAny().get();
        if (sourceIterator.hasNext()) {
            nextEntries.add(sourceIterator.next());
            Collections.sort(nextEntries, titleComparator);
        } else {
            // An exhausted source is dropped so that hasNext and later lookups no longer consult
            // it.
            sourceIterators.remove(sourceIterator);
        }
        position++;
        return doc;
    }

    @Override
    public int getSize() {
        return size;
    } 

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void dispose() {
    }

    @Override
    public Iterator<Document> iterator() {
        // Returns itself, so the documents can be walked only once, for example in a single
        // for-each loop.
        return this;
    }

    private static class TitleComparator implements Comparator<Document> {

        private final Comparator<String> comp = new AlphaNumComparator();

        @Override
        public int compare(Document o1, Document o2) {
            return comp.compare(o1.getTitle(), o2.getTitle());
        }

    }

    private static class SingleSourceIterator implements Iterator<Document> {

        private static final int BATCH_SIZE = 1000;

        private final DocumentSource source;

        private final List<String> ids;

        private Iterator<Document> batch;

        SingleSourceIterator(DocumentSource source, List<String> ids) {
            this.source = source;
            // Copied because loadBatch removes IDs from this list as batches are fetched.
            this.ids = new ArrayList<>(ids);
        }

        public DocumentSource getSource() {
            return source;
        }

        @Override
        public synchronized boolean hasNext() {
            // Keeps loading while no batch exists yet, or the current batch is spent and IDs
            // remain. This skips over batches in which no ID resolved. Once the IDs run out, an
            // empty batch ends iteration.
            while (batch == null || !batch.hasNext() && !ids.isEmpty()) {
                batch = loadBatch();
            }
            return batch.hasNext();
        }

        @Override
        public synchronized Document next() {
            // Relies on hasNext having been called first; batch is still null before that.
            return batch.next();
        }

        private Iterator<Document> loadBatch() {
            List<String> sortedIds = removeFirstNElements(ids, BATCH_SIZE);
            // Documents are indexed by their own ID and then read back in requested order; IDs
            // absent from the map are dropped.
            Map<String, Document> map = source.getDocuments(sortedIds, source.getMetaDataTypes()).stream()
                    .collect(Collectors.toMap(d -> d.getID().get(), Function.identity()));
            return sortedIds.stream()
                    .map(map::get)
                    .filter(d -> d != null)
                    .collect(Collectors.toList()).iterator();
        }

        private <T> List<T> removeFirstNElements(Collection<T> collection, int n) {
            List<T> result = new ArrayList<>();
            int count = 0;
            Iterator<T> it = collection.iterator();
            while (count++ < n && it.hasNext()) {
                result.add(it.next());
                it.remove();
            }
            return result;
        }

    }

}
