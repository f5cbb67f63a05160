package se.pelrabex.extensions.store;

import java.util.List;

/**
 * The results of a list, computed once for every action object and kept.
 *
 * @param <T> the type of the result IDs
 */
public interface MTCachedList<T> {

    MTList getList();

    /**
     * Runs the list for all action objects and keeps the results.
     */
    void buildResults() throws MTAccessException;

    /**
     * @return the IDs the list gives for the action object
     */
    List<T> getResultIDs(long actionObjectID);

    /**
     * @return the objects the list gives for the action object
     */
    <R> MTIterator<R> getResults(Class<? extends R> type, long actionObjectID);
}
