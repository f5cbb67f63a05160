/*
 * Describes an iterator over stored objects that also serves as its own Iterable. It reports its
 * size and position and must be disposed of by the caller. The static empty() gives an instance
 * that holds nothing, and stream() turns the remaining elements into a Stream.
 */
package se.pelrabex.extensions.store;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Iterates over stored objects, loading them in batches.
 */
public interface MTIterator<T> extends Iterator<T>, Iterable<T> {

    /**
     * Iterators returned by the store's find methods may hold resources until this is called.
     */
    void dispose();

    int getPosition();

    int getSize();

    /**
     * An iterator over nothing.
     */
    static <T> MTIterator<T> empty(Class<T> type) {
        // Builds a new anonymous iterator on each call. Its size and position are always 0.
        return new MTIterator<T>() {
            @Override
            public boolean hasNext() {
                return false;
            }

            @Override
            public T next() {
                // Follows the Iterator contract: calling next() when hasNext() is false throws
                // NoSuchElementException.
                throw new NoSuchElementException();
            }

            @Override
            public int getSize() {
                return 0;
            }

            @Override
            public int getPosition() {
                return 0;
            }

            // Does nothing, since there is nothing to release.
            @Override
            public void dispose() {
            }

            @Override
            public Iterator<T> iterator() {
                // Returns itself, so a for-each loop works. A second loop does not start over.
                return this;
            }
        };
    }

    /**
     * The remaining elements as a sequential stream.
     */
    default Stream<T> stream() {
        // Uses Iterable's default spliterator(), which wraps iterator() and has unknown size. The
        // false flag makes the stream sequential, and elements are pulled only as the stream is
        // consumed.
        return StreamSupport.stream(spliterator(), false);
    }
}
