package se.pelrabex.extensions.store.query;

import java.util.List;

import se.pelrabex.extensions.store.MTIterator;

/**
 * The result of MTQuery.execute: the IDs of the entities found, per entity class, and the
 * contexts they were found in.
 */
public interface MTQueryResult {

    /**
     * @return the IDs of the entities of the class found (Long, or Document.DocumentID for
     * documents of sources)
     */
    <T, S> List<S> getIDs(Class<T> type);

    <T> List<String> getStringIDs(Class<T> type);

    /**
     * @return the number of entities of the class found
     */
    int size(Class type);

    <T> MTIterator<T> getIterator(Class<T> type);

    <T> MTIterator<T> getHeaderIterator(Class<T> type);

    <T> MTIterator<T> getCompleteIterator(Class<T> type);

    /**
     * @return the IDs of the contexts of the given kind that entities of the class were found in
     */
    List<Long> getAvailableContexts(Class type, MTQuery.ResultContext contextType);

    /**
     * @return the headers of the contexts of the given kind that entities of the class were found
     * in
     */
    <U> MTIterator<U> getAvailableContextHeaders(Class type, MTQuery.ResultContext contextType);

    /**
     * @return the IDs of the contexts of the given kind that the given result entity was found in
     */
    List<Long> getResultContexts(Class type, MTQuery.ResultContext contextType, Object resultID);

    /**
     * @return the IDs of the entities of the class found in the given context
     */
    List getContextIDs(Class type, MTQuery.ResultContext contextType, long context);

    <T> MTIterator<T> getContextIterator(Class<T> type, MTQuery.ResultContext contextType, long context);

    <T> MTIterator<T> getContextHeaderIterator(Class<T> type, MTQuery.ResultContext contextType, long context);
}
