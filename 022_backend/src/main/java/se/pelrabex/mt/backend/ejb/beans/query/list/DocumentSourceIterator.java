/*
 * Merges the documents of several document sources into one sequence ordered by title. Each source
 * gets a SingleSourceIterator that loads its documents in chunks by ID. The outer iterator keeps
 * at most one pending document per source in nextEntries, hands out the one with the smallest
 * title and refills from that document's source. The whole result is in title order only if each
 * source's ID list is already in title order, because a source gives out its documents in the
 * order of its ID list.
 */
package se.pelrabex.mt.backend.ejb.beans.query.list;

import java.util.ArrayList;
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
import se.pelrabex.mt.backend.ejb.beans.SqlUtils;
import se.pelrabex.mt.tools.text.AlphaNumComparator;

/**
 * Allows to iterate over a document sources. Documents are collected in
 * batches, and the documents of the sources are merged by title.
 *
 */
public class DocumentSourceIterator implements Iterator<Document> {
    private final int size;
    private final List<SingleSourceIterator> sourceIterators;
    private final List<Document> nextEntries = new ArrayList<>();
    private final Comparator<Document> titleComparator = new TitleComparator();
    private int position = 0;

    public DocumentSourceIterator(Map<DocumentSource, List<String>> idMap) {
        // Counts the requested IDs, not the loaded documents; IDs a source cannot resolve are
        // skipped, so position can end below size.
        this.size = idMap.values().stream().mapToInt(List::size).sum();
        this.sourceIterators = idMap.entrySet().stream()
                .map(e -> new SingleSourceIterator(e.getKey(), e.getValue()))
                .collect(Collectors.toList());
    }

    @Override
    public boolean hasNext() {
        return !nextEntries.isEmpty() || sourceIterators.stream().anyMatch(SingleSourceIterator::hasNext);
    }

    @Override
    public Document next() {
        if (nextEntries.isEmpty()) {
            // The first call fills the buffer with one head document per source. Example: A yields
            // "a1","a3" and B yields "a2", so the buffer is [a1,a2]. a1 is returned and a3 is
            // added. a2 is returned, and B, now empty, is dropped. Then a3 is returned.
            sourceIterators.stream().filter(SingleSourceIterator::hasNext).forEach(it -> nextEntries.add(it.next()));
            Collections.sort(nextEntries, titleComparator);
            if (nextEntries.isEmpty()) {
                throw new NoSuchElementException("This iterator has no more elements in it.");
            }
        }
        Document doc = nextEntries.remove(0);
        // The source is found by source ID so that the refill comes from the source of the
        // returned document, which keeps one buffered entry per source.
        SingleSourceIterator sourceIterator = sourceIterators.stream()
                .filter(it -> doc.getSource().getID().equals(it.getSource().getID()))
                .findAny()
                .get();
        if(sourceIterator.hasNext()) {
            nextEntries.add(sourceIterator.next());
            Collections.sort(nextEntries, titleComparator);
        }
        else {
            this.sourceIterators.remove(sourceIterator);
        }
        position++;
        return doc;
    }

    public int getSize() {
        return size;
    }

    public int getPosition() {
        return position;
    }

    public void dispose() {
    }

    public Iterator<Document> iterator() {
        return this;
    }

    private static class TitleComparator implements Comparator<Document> {
        private final Comparator<String> comp = new AlphaNumComparator();

        @Override
        public int compare(Document o1, Document o2) {
            return comp.compare(o1.getTitle(), o2.getTitle());
        }
    }

    /**
     * Iterator over all document in a single document source.
     *
     */
    private static class SingleSourceIterator implements Iterator<Document> {
        private final DocumentSource source;
        private final List<String> ids;
        private Iterator<Document> batch;

        SingleSourceIterator(DocumentSource source, List<String> ids) {
            this.source = source;
            this.ids = new ArrayList<>(ids);
        }

        public DocumentSource getSource() {
            return source;
        }

        @Override
        public synchronized boolean hasNext() {
            // Loops because a chunk can come back empty when none of its IDs resolve to documents;
            // it stops once ids is used up.
            while (!ids.isEmpty() && ((batch == null) || !batch.hasNext())) {
                batch = loadBatch();
            }
            return (batch != null) && batch.hasNext();
        }

        @Override
        public synchronized Document next() {
            return batch.next();
        }

        private Iterator<Document> loadBatch() {
            // Takes the leading chunk of IDs out of ids, so each call moves further through the
            // list.
            List<String> sortedIds = SqlUtils.removeFirstNElements(ids);
            Map<String, Document> map = source.getDocuments(sortedIds, source.getMetaDataTypes()).stream()
                    .collect(Collectors.toMap(d -> d.getID().get(), Function.identity()));
            return sortedIds.stream()
                    .map(map::get)
                    .filter(d -> d != null)
                    .collect(Collectors.toList()).iterator();
        }
    }
}
