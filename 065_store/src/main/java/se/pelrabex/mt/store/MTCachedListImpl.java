/*
 * Evaluates a list's script once and caches the result IDs for each action object ID so later
 * lookups need no evaluation. buildResults must run first. Non-static document lists are
 * interpreted into a document node tree and evaluated in batch. Every other list is compiled to
 * SQL and evaluated through a database reader chosen by the locked-revisions flag. getResultIDs
 * reads the cache, and getResults wraps those IDs in a batch iterator that matches the list's
 * result type.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCachedList;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.mt.store.tppgenerator.DocumentSourceGenerator;
import se.pelrabex.mt.store.tppgenerator.Node;
import se.pelrabex.tpp2.generators.sql.DatabaseReader;
import se.pelrabex.tpp2.generators.sql.SqlGenerator;
import se.pelrabex.tpp2.generators.sql.SqlScriptResult;
import se.pelrabex.tpp2.interpreter.TppInterpreter;

public class MTCachedListImpl<ResultIdType> extends AbstractMTImpl implements MTCachedList<ResultIdType> {

    private final MTList list;
    /**
     * Passed to both evaluation paths. In the SQL path it picks LockedRevisionsDatabaseReader
     * instead of OptimizedDatabaseReader.
     */
    private final boolean lockedRevisions;
    private final boolean includeInitialRevisions;
    /**
     * Null until the first successful buildResults. Keys are action object IDs, and a null key
     * holds the result used for any ID without its own entry.
     */
    private Map<Long, List<ResultIdType>> results = null;

    public MTCachedListImpl(MTStoreImpl store, MTList list, boolean lockedRevisions, boolean includeInitialRevisions) {
        super(store);
        this.list = list;
        this.lockedRevisions = lockedRevisions;
        this.includeInitialRevisions = includeInitialRevisions;
    }

    @Override
    public MTList getList() {
        return list;
    }

    @Override
    public List<ResultIdType> getResultIDs(long actionObjectId) {
        if (results == null) {
            throw new IllegalStateException("Results have not been built.");
        }

        List<ResultIdType> ids = results.get(actionObjectId);

        // Lookup falls back from the ID's own entry to the null-key entry and then to a new empty
        // list. For example, with {null: [5], 7: [1, 2]}, ID 7 gives [1, 2] and ID 9 gives [5].
        if (ids == null) {
            if(results.get(null) != null) {
                ids = results.get(null);
            } else {
                ids = new ArrayList<ResultIdType>();
            }
        }
        return ids;
    }

    @Override
    public <T> MTIterator<T> getResults(Class<? extends T> type, long actionObjectID) {
        List<ResultIdType> ids = getResultIDs(actionObjectID);
        @SuppressWarnings("unchecked")
		MTBatchIterator<T, ?> it;
        // The ID element type must match the result type: symbol and model lists expect Long IDs,
        // and document lists expect DocumentID values. Any other result type throws.
        if (list.getResultType().equals(MTListHeader.ResultType.SYMBOL)) {
            it =  (MTBatchIterator<T, ?>)new MTBatchIterator.SymbolHeaders(getStore(), (List<Long>) ids);
        } else if (list.getResultType().equals(MTListHeader.ResultType.MODEL)) {
            it = (MTBatchIterator<T, ?>)new MTBatchIterator.ModelHeaders(getStore(), (List<Long>) ids);
        } else if (list.getResultType().equals(MTListHeader.ResultType.DOCUMENT)) {
            @SuppressWarnings("unchecked") // Safe: if the list is of document type, the ids must be Document.DocumentID
            List<Document.DocumentID> docTppIds = (List<Document.DocumentID>)ids;
            it = (MTBatchIterator<T, ?>)new MTBatchIterator.DocumentSources(getStore(), docTppIds, t -> true); // accept all documents
        } else {
            throw new IllegalStateException("List is of unknown type: " + String.valueOf(list.getResultType()));
        }

        return it;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void buildResults() throws MTAccessException {
        // The new map is only published once evaluation has finished, so a build that throws
        // leaves the previous results in place.
        Map<Long, List<ResultIdType>> newResults = new HashMap<>();

        // Only document lists that are not static take the document-tree path. Static document
        // lists and every other type go through SQL.
        if(list.getResultType() == MTListHeader.ResultType.DOCUMENT && !list.isStatic()) {
            //TPP-list
            @SuppressWarnings("resource")
			TppInterpreter interpreter;
            try {
                interpreter = new TppInterpreter(list.getScript());
                Node result = interpreter.interpret(new DocumentSourceGenerator(getStore()));
                // Interpreter errors stop the build with their text before any evaluation.
                if (interpreter.hasErrors()) {
                    throw new RuntimeException(interpreter.getErrorsAsString());
                }
                Map<Long, Set<Document.DocumentID>> resultMap = result.evaluateBatch(getStore(), lockedRevisions, includeInitialRevisions).toMap();
                resultMap.keySet().stream().forEach((key) -> {
                    // Each set of document IDs is copied into a list in the set's iteration order.
                    newResults.put(key, (List<ResultIdType>) new ArrayList<>(resultMap.get(key)));
                });
                results = newResults;
            } catch (NumberFormatException e) {
                // A NumberFormatException anywhere in interpretation or evaluation is reported as
                // badly formatted context values.
                throw new IllegalArgumentException("Supplied context values not in a valid format", e);
            }

        } else {
            
            //SQL-list
            @SuppressWarnings("resource")
			TppInterpreter interpreter = new TppInterpreter(list.getScript());
            SqlScriptResult result = interpreter.interpret(new SqlGenerator());

            if (interpreter.hasErrors()) {
                String errors = interpreter.getErrorsAsString();
                throw new RuntimeException(errors);
            }

            // Binds the SQL to the store's current repository ID and workspace ID, passed as
            // strings.
            result.prepareForBatch(Long.toString(getStore().getCurrentRepository().getID()),
                    Long.toString(getStore().getCurrentWorkspace().getID())
            );

            DatabaseReader<Long> dbReader = lockedRevisions ? new LockedRevisionsDatabaseReader(getStore(), includeInitialRevisions) : new OptimizedDatabaseReader(getStore());
            try {
            Map<Long, Collection<Long>> r = result.evaluateAsBatch(dbReader);
                r.keySet().stream().forEach((key) -> {
					// Passing through a HashSet drops duplicate IDs, and the list then follows the
					// set's order, not the query's.
					List<Long> resultAsList = new ArrayList<>(new HashSet<>(r.get(key)));
                    newResults.put(key, (List<ResultIdType>) resultAsList);
                });
                results = newResults;
            } catch (RuntimeException e) {
                // Logs the list title and full script before rethrowing. Interpreter errors thrown
                // before this try are not logged here.
                String title = getList().getTitle() + (lockedRevisions ? " (locked revisions)" : "");
                Logger.getLogger(this.getClass().getName()).log(Level.INFO, "==== FAILED: {0} ====\n{1}", new Object[]{title, list.getScript()});
                throw e;
            }

        }
    }

}
