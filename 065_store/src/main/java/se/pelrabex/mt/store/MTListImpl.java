/*
 * Wraps one stored list definition: per-language titles, a query script, display columns, an
 * action object and a flag for UI-generated lists. It is built either from a ValueMap loaded from
 * the server or as a new unsaved list with default values. Every script that comes in is rewritten
 * by replaceOldTypeNames and then ListScriptUpdater. execute interprets the script with
 * TppInterpreter and returns matching ids wrapped in a batch iterator. Saving runs preSave, then
 * toValueMap, then a service call, then postSave, which stores the new id and fires an added or
 * changed event; bulk saving splits the same steps around a call made elsewhere.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTHistory;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.event.ListChangeEvent;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.ListService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.store.tppgenerator.DocumentSourceGenerator;
import se.pelrabex.mt.store.tppgenerator.Node;
import se.pelrabex.tpp2.generators.sql.DatabaseReader;
import se.pelrabex.tpp2.generators.sql.SqlGenerator;
import se.pelrabex.tpp2.generators.sql.SqlScriptResult;
import se.pelrabex.tpp2.interpreter.TppInterpreter;
import se.pelrabex.tpp2.interpreter.generation.DataType;

/**
 * Implements BulkSaveable so save() can be split into getBulkSaveValueMap and postBulkSave, with
 * the shared preSave, toValueMap and postSave doing the work in both paths.
 */
public class MTListImpl extends AbstractMTImpl implements MTList, BulkSaveable {

    private final static ResourceBundle langBundle =
            ResourceBundle.getBundle("Strings");
    /**
     * Default titles for new lists; setTitle compares the current title against these to tell
     * whether the list has been named yet.
     */
    private final static String NEW_LIST = langBundle.getString("MTListImpl.newList");
    private final static String NEW_RELATION = langBundle.getString("MTListImpl.newRelation");

    /**
     * Backing map that the loading constructor reads and toValueMap writes the fields back into;
     * its FULL type is what assertFull checks before any mutation.
     */
    private ValueMap valueMap;

    private MTHistory history;

    /**
     * Titles keyed by language id; a language without an entry yields null from getTitle.
     */
    private Map<Long, String> titles;

    private long id;
    private String uuid;
    private Date lastModified;
    /**
     * Set only through setLastModified and sent as updatedLastModified; it is reset to null after
     * each save, so one override applies to a single save.
     */
    private Date overrideLastModified;
    private String script;
    private List<String> columns;
    private String actionObject;
    private boolean uiGenerated;
    private long repositoryID;

    public MTListImpl(MTStoreImpl store, ValueMap valueMap) {
        super(store);
        this.valueMap = valueMap;
        // Rejects maps of any other entity type before any field is read.
        if (!"ListEntity".equals(valueMap.getEntityTypeName())) {
            throw new IllegalArgumentException(
                    "Wrong entity type: " + valueMap.getEntityTypeName() +
                            ": Expected \"ListEntity\"");
        }

        this.titles = valueMap.getMap("language_map");
        this.id = valueMap.getLong("id");
        this.uuid = valueMap.getString("uuid");
        this.lastModified = valueMap.getDate("lastModified");
        // Set without setScript, whose edit check would refuse a header map.
        this.script = ListScriptUpdater.update(store, replaceOldTypeNames(validate(valueMap.getString("script"))));
        this.columns = valueMap.getList("columns");
        // A loaded list keeps its persisted action object.
        this.actionObject = replaceOldTypeNames(valueMap.getString("action_object"));
        this.uiGenerated = valueMap.getBoolean("ui_generated");
        this.repositoryID = valueMap.getLong("repositoryID");
        // The loaded history receives the stored path and edited flag, which the new-list
        // constructor does not supply.
        this.history = new MTHistoryImpl(store, "ListEntity", this, valueMap.getString("path"), valueMap.getBoolean("edited"));
    }

    /**
     * Creates an unsaved list whose id stays 0; postSave relies on that zero to fire a list-added
     * event instead of list-changed.
     */
    public MTListImpl(MTStoreImpl store, boolean staticList, String uuid, long repositoryID) {
        super(store);

        uuid = validate(uuid);

        valueMap = new ValueMap(ValueMap.Type.FULL, "ListEntity");
        this.uuid = uuid;
        this.lastModified = new Date();
        // Default script for both kinds of new list. actionObject is set separately below, and
        // preSave later re-derives it from the script: this default parses to STATIC.
        this.script = "list { actionobject is static; show all matching (f); " +
                "filter f { sequence selecting any process} } ";
        // Arrays.asList gives a fixed-size list, but getColumns and toValueMap hand out copies, so
        // the stored list itself is never modified through them.
        this.columns = Arrays.asList("id");
        this.titles = new HashMap<>();
        // Every current language gets the same default title, so setTitle's check sees the list as
        // unnamed in all of them.
        for (MTLanguage lang : store.getCurrentLanguages()) {
            titles.put(lang.getID(), staticList ? NEW_LIST : NEW_RELATION);
        }
        this.uiGenerated = true;
        this.actionObject = staticList ? "STATIC" : "PROCESS";
        this.repositoryID = repositoryID;
        this.history = new MTHistoryImpl(store, "ListEntity", this);
    }

    @Override
    public boolean isStatic() {
        // Depends on actionObject, which is refreshed only by setScript when the script compiles
        // and by preSave at save time.
        return "STATIC".equals(getActionObject());
    }

    public MTHistory getHistory() {
        return history;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public String getTitle(long languageID) {
        return titles.get(languageID);
    }

    public void setTitle(long languageID, String title) {
        // The check reads the title in the current language, not in languageID. While that title
        // is still a default, the new title is written to every current language, so naming a new
        // list in one language names it in all of them.
        if (NEW_LIST.equals(getTitle()) || NEW_RELATION.equals(getTitle())) { // Propagate changes to all current languages
            for (MTLanguage lang : getStore().getCurrentLanguages()) {
                titles.put(lang.getID(), title);
            }
        } else { // Only propagate to the provided language
            titles.put(languageID, title);
        }
    }

    public void setTitle(String title) {
        setTitle(getStore().getCurrentLanguage(), title);
    }

    /**
     * Only this overload validates the title and requires a FULL value map; the long overload
     * writes to titles directly.
     */
    public void setTitle(MTLanguageHeader language, String title) {
        title = validate(title);
        valueMap.assertFull();
        setTitle(language.getID(), title);
    }

    @Override
    public void setScript(String script) {
        script = validate(script);
        valueMap.assertFull();
        // Normalized in the same order as in the loading constructor.
        this.script = ListScriptUpdater.update(getStore(), replaceOldTypeNames(script));
        // The action object is refreshed only for a compilable script, so a broken script keeps
        // the previous value until preSave parses the text regardless.
        if (isCompilable()) {
            this.actionObject = getActionObject(this.script);
        }
    }

    public void setColumns(List<String> columns) {
        valueMap.assertFull();
        this.columns = columns;
    }

    @Override
    public void setUIGenerated(boolean uiGenerated) {
        this.uiGenerated = uiGenerated;
    }

    /**
     * Sends the map with the store's current repository id, not the repositoryID field that remove
     * uses.
     */
    public void save() throws MTAccessException {
        valueMap.assertFull();
        preSave();
        postSave(service(ListService.class).saveList(getStore().getCurrentRepository().getID(), toValueMap()));
        overrideLastModified = null;
    }

    /**
     * Also sets the override, so the server receives this date as updatedLastModified on the next
     * save.
     */
    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
        overrideLastModified = lastModified;
    }

    /**
     * Interprets the whole script on every call. A script counts as compilable when the SQL
     * generator returns a result and the interpreter reports no errors.
     */
    public boolean isCompilable() {
        TppInterpreter interpreter = new TppInterpreter(script);
        SqlScriptResult result = interpreter.interpret(new SqlGenerator());

        return result != null && !interpreter.hasErrors();
    }

    /**
     * Any interpreter failure or unmapped result type gives UNCOMPILABLE. execute calls this more
     * than once, and each call interprets the script again.
     */
    @Override
    public MTListHeader.ResultType getResultType() {
        TppInterpreter interpreter = new TppInterpreter(script);
        SqlScriptResult result = interpreter.interpret(new SqlGenerator());

        if (result != null && !interpreter.hasErrors()) {
            switch (result.getResultType()) {
                case DOCUMENT:
                    return MTListHeader.ResultType.DOCUMENT;
                case MODEL:
                    return MTListHeader.ResultType.MODEL;
                case SYMBOL:
                    return MTListHeader.ResultType.SYMBOL;
            }
        }

        return MTListHeader.ResultType.UNCOMPILABLE;
    }

    /**
     * A non-static document list is evaluated by the document source generator against a model
     * action object passed as the first context value. Every other list is compiled to SQL, its
     * markers are filled in, and the resulting ids are wrapped in a batch iterator chosen by
     * expectedType.
     */
    @Override
    public <T> MTIterator<T> execute(Class<? extends T> expectedType, String... contextValues) {
        if(getResultType() == MTListHeader.ResultType.DOCUMENT && !isStatic()) {
            /* Process dependent Document List*/
            if(contextValues.length < 1)
                throw new IllegalArgumentException("To few context values supplied to the execute method.");

            try {
                // Only supertypes of DocumentID or Document pass; for example, Object.class is
                // accepted.
                if (!expectedType.isAssignableFrom(Document.DocumentID.class) && !expectedType.isAssignableFrom(Document.class))
                    throw new IllegalArgumentException("The script will return document ids which cannot be cast to " + expectedType);

                // A non-numeric first context value ends up as the IllegalArgumentException below.
                long modelActionObject = Long.parseLong(contextValues[0]);
                TppInterpreter interpreter = new TppInterpreter(script);
                Node result = interpreter.interpret(new DocumentSourceGenerator(getStore()));
                if (interpreter.hasErrors()) {
                    throw new RuntimeException(interpreter.getErrorsAsString());
                }
                List<Document.DocumentID> ids = result.evaluate(getStore(), modelActionObject);
                return new MTBatchIterator.DocumentSources(getStore(), ids, t -> true); // Accept all documents, no filtering
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Supplied context values not in a valid format", ex);
            }
        } else {
            try {
                /* Model/Symbol list or Static Document list*/
                TppInterpreter interpreter = new TppInterpreter(script);
                SqlScriptResult result = interpreter.interpret(new SqlGenerator());

                if (result == null || interpreter.hasErrors()) {
                    String errors = interpreter.getErrorsAsString();
                    throw new RuntimeException(errors);
                }

                // The type check happens before any markers are filled or any database reads are
                // made.
                checkExpectedType(result.getResultType(), expectedType);

                Map<SqlScriptResult.PreparedStatementMarkers, String> markerMap =
                        new HashMap<>();

                boolean lockedRevisions = false;
                boolean initialRevisions = false;
                // Context values are laid out as [action object id] ["locked-revisions" [initial
                // flag]]. For example, a script needing ACTION_OBJECT_ID with
                // {"42","locked-revisions","true"} gives expected 1, lockedRevisions true and
                // initialRevisions true. Values after the flag are not checked.
                int expected = result.getNeededMarkers().contains(SqlScriptResult.PreparedStatementMarkers.ACTION_OBJECT_ID) ? 1 : 0;

                if (contextValues.length < expected) {
                    throw new IllegalArgumentException("To few context values supplied to the execute method.");
                } else if(contextValues.length > expected) {
                    if(!contextValues[expected].equals("locked-revisions")){
                        throw new IllegalArgumentException("To many context values supplied to the execute method.");
                    }

                    lockedRevisions = true;
                    if(contextValues.length > expected + 1){
                        initialRevisions = "true".equals(contextValues[expected + 1]);
                    }
                }

                // When there is no current workspace or repository, the SNAPSHOT_ID or
                // REPOSITORY_ID marker is left out of the map.
                for (SqlScriptResult.PreparedStatementMarkers marker : result.getNeededMarkers()) {
                    if (marker == SqlScriptResult.PreparedStatementMarkers.ACTION_OBJECT_ID) {
                        markerMap.put(marker, contextValues[0]);
                    } else if (marker == SqlScriptResult.PreparedStatementMarkers.SNAPSHOT_ID) {
                        MTWorkspace workspace = getStore().getCurrentWorkspace();
                        if (workspace != null) {
                            markerMap.put(marker, Long.toString(workspace.getID()));
                        }
                    } else if (marker == SqlScriptResult.PreparedStatementMarkers.REPOSITORY_ID) {
                        MTRepository repository = getStore().getCurrentRepository();
                        if (repository != null) {
                            markerMap.put(marker, Long.toString(repository.getID()));
                        }
                    }
                }

                result.prepare(markerMap);

                // The locked-revisions reader is used only when the caller passed the
                // "locked-revisions" value.
                DatabaseReader<Long> dbReader =
                        lockedRevisions ? new LockedRevisionsDatabaseReader(getStore(), initialRevisions) :
                                new OptimizedDatabaseReader(getStore());
                Collection<Long> evaluation = result.evaluate(dbReader);
                List<Long> allMatching = new ArrayList<>(evaluation);

                // Ids are looked up in chunks of at most 1000. For example, 2500 ids give the
                // ranges [0,1000), [1000,2000) and [2000,2500). With no ids, batchSize is 0 and
                // the loop below never runs.
                int splitStart = 0;
                int maxBatchSize = 1000;
                int batchSize = allMatching.size() > maxBatchSize ? maxBatchSize : allMatching.size();
                long repoID = getStore().getCurrentRepository().getID();

                List<Long> resultingIds = new ArrayList<>();
                // Model and symbol ids are reduced to one id per uuid. The output order then
                // follows HashMap iteration, not evaluation order.
                if(getResultType() != MTListHeader.ResultType.DOCUMENT){
                    Map<String, List<IdAndRevision>> revisionsByUuid = new HashMap<>();
                    // Symbol rows are keyed by the id column and model rows by model_id, each
                    // restricted to the current repository.
                    String idColumn = getResultType() == MTListHeader.ResultType.SYMBOL ? "id" : "model_id";

                    // Look up uuid and revision of the matching ids in batches
                    while(splitStart < allMatching.size()) {
                        List<Long> partitioned = allMatching.subList(splitStart, Math.min(splitStart + batchSize, allMatching.size()));

                        String sql = "SELECT " + idColumn + ", uuid, rev "
                                + "FROM " + (getResultType() == MTListHeader.ResultType.SYMBOL ? "symbol" : "model")
                                + " WHERE " + idColumn + " in "
                                + partitioned.stream().map(Object::toString).collect(Collectors.joining(", ", "(", ")"))
                                + " and fk_repository = " + repoID;

                        List<List> rows = getStore().runSqlWithMultipleColumns(sql);

                        for (List row: rows )
                        {
                            // Row columns are read as 0 = id, 1 = uuid and 2 = revision, matching
                            // the SELECT order above.
                            revisionsByUuid.computeIfAbsent((String)row.get(1), uuid -> new ArrayList<>())
                                    .add(new IdAndRevision((long)row.get(0), (int)row.get(2)));
                        }

                        splitStart += batchSize;
                    }

                    // Keep only the highest revision for each uuid
                    for(Map.Entry<String, List<IdAndRevision>> uuidRevisions : revisionsByUuid.entrySet()){
                        // Each list holds at least one entry. For example, a uuid with id 7 at rev
                        // 1 and id 9 at rev 3 keeps 9.
                        Optional<IdAndRevision> highest = uuidRevisions.getValue().stream().max(Comparator.comparingLong(o -> o.rev));
                        if(highest.isPresent()){
                            resultingIds.add(highest.get().id);
                        }
                    }
                } else {
                    // Document ids are kept as evaluated, duplicates and order included.
                    resultingIds = allMatching;
                }


                MTBatchIterator it;

                // Matching uses exact class equality, so any type not listed here, such as Long or
                // an interface supertype, gets a plain IDIterator.
                if (expectedType == MTSymbolHeader.class) {
                    it = new MTBatchIterator.SymbolHeaders(getStore(), resultingIds);
                } else if (expectedType == MTSymbol.class) {
                    it = new MTBatchIterator.Symbols(getStore(), resultingIds);
                } else if (expectedType == MTCompleteSymbol.class) {
                    it = new MTBatchIterator.CompleteSymbols(getStore(), resultingIds);
                } else if (expectedType == MTModelHeader.class) {
                    it = new MTBatchIterator.ModelHeaders(getStore(), resultingIds);
                } else if (expectedType == MTModel.class) {
                    it = new MTBatchIterator.Models(getStore(), resultingIds);
                } else if (expectedType == MTCompleteModel.class) {
                    it = new MTBatchIterator.CompleteModels(getStore(), resultingIds);
                } else if (expectedType == MTDocumentHeader.class) {
                    it = new MTBatchIterator.DocumentHeaders(getStore(), resultingIds);
                } else if (expectedType == MTDocument.class) {
                    it = new MTBatchIterator.Documents(getStore(), resultingIds);
                } else {
                    it = new MTBatchIterator.IDIterator(getStore(), resultingIds);
                }

                return it;
            } catch (Throwable t) {
                // This handler covers only the SQL path. If the store has lost its connection, the
                // failure is logged and an empty iterator is returned; otherwise the exception is
                // rethrown unchanged.
                if (!getStore().isConnected()) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, t);
                    return new MTBatchIterator.EmptyIterator<>();
                } else {
                    throw t;
                }
            }
        }
    }

    /**
     * Removes the list from the repository stored in the field, but fires the event with the
     * store's current repository.
     */
    public void remove() throws MTAccessException {
        try {
            valueMap.assertFull();
            service(ListService.class).removeLists(repositoryID, idList(getID()));
            getStore().fireListRemoved(this, getStore().getCurrentRepository());
            // Resetting id to 0 makes a later save count as new in postSave and fire a list-added
            // event.
            this.id = 0;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error removing list:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public boolean isUIGenerated() {
        return uiGenerated;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = validate(uuid);
    }

    @Override
    public String getTitle() {
        return getTitle(getStore().getCurrentLanguage());
    }

    /**
     * A null language gives an empty string; a language with no entry gives null.
     */
    public String getTitle(MTLanguageHeader language) {
        return language == null ? "" : titles.get(language.getID());
    }

    @Override
    public String getScript() {
        return script;
    }

    public List<String> getColumns() {
        return new ArrayList<>(this.columns);
    }

    @Override
    public String getActionObject() {
        return actionObject;
    }

    /**
     * Only switches the map type to FULL, which lets the assertFull-guarded setters run; no fields
     * are reloaded.
     */
    public MTList expand() throws MTAccessException {
        valueMap.setType(ValueMap.Type.FULL);
        return this;
    }

    /**
     * Equality and hashCode both rest on id, which save and remove change. A list hashed before
     * its first save will hash differently afterwards.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MTListHeader) {
            MTListHeader other = (MTListHeader) obj;
            return this == other || equalsID(getID(), other.getID());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return new Long(getID()).hashCode();
    }

    /**
     * Performs the pre-save half of save(); postBulkSave looks up the new id by this list's uuid
     * in the bulk result.
     */
    @Override
    public ValueMap getBulkSaveValueMap() {
        preSave();
        return toValueMap();
    }

    @Override
    public void postBulkSave(BulkOperationResult result) {
        postSave(result.getID(getUUID()));
    }

    /**
     * Writes every field into the same backing map and returns that map; columns are copied in.
     */
    private ValueMap toValueMap() {
        valueMap.putLong("id", id);
        valueMap.putString("uuid", uuid);
        valueMap.putDate("lastModified", lastModified);
        // Null unless setLastModified was called since the last save.
        valueMap.putDate("updatedLastModified", overrideLastModified);
        valueMap.putMap("language_map", titles);
        valueMap.putString("action_object", actionObject);
        valueMap.putList("columns", new ArrayList<>(columns));
        valueMap.putString("script", script);
        valueMap.putBoolean("ui_generated", uiGenerated);
        valueMap.putLong("repositoryID", repositoryID);
        return valueMap;
    }

    /**
     * Reads the word between "actionobject is" and the next semicolon. For example, "actionobject
     * is s@Risk;" gives "RISK". If the phrase appears zero times or more than once, or no
     * semicolon follows it, the result is STATIC.
     */
    private String getActionObject(String script) {
        String[] splits = script.split("actionobject is");
        if (splits.length == 2) {
            String actionObjectTypePart = splits[1];
            int end = actionObjectTypePart.indexOf(";");
            if (end < 0) {
                return DataType.STATIC.name();
            }
            String ao = actionObjectTypePart.substring(0, end).trim();

            if (ao.startsWith("s@")) {
                return ao.substring(2).toUpperCase();
            } else {
                return ao.toUpperCase();
            }
        } else {
            return DataType.STATIC.name();
        }
    }

    /**
     * Long accepts any result type. Otherwise the requested type must be a subtype of the header
     * type for the script's result.
     */
    private void checkExpectedType(SqlScriptResult.ResultType resultType, Class expectedType) {
        if (expectedType == Long.class) {
            return;
        }
        if (resultType == SqlScriptResult.ResultType.MODEL) {
            if (!MTModelHeader.class.isAssignableFrom(expectedType)) {
                throw new IllegalArgumentException("The script will return models which cannot be cast to " + expectedType);
            }
        } else if (resultType == SqlScriptResult.ResultType.SYMBOL) {
            if (!MTSymbolHeader.class.isAssignableFrom(expectedType)) {
                throw new IllegalArgumentException("The script will return symbols which cannot be cast to " + expectedType);
            }
        } else if (resultType == SqlScriptResult.ResultType.DOCUMENT) {
            if (!MTDocumentHeader.class.isAssignableFrom(expectedType)) {
                throw new IllegalArgumentException("The script will return documents which cannot be cast to " + expectedType);
            }
        } else {
            throw new IllegalArgumentException("Unexpected result type: " + resultType);
        }
    }

    /**
     * The order of the steps matters: upper-case "S@" becomes "s@" first, so both spellings are
     * handled by the later strip, and the "s@APPLICATION" text inserted here also follows that
     * rule. A single leading "s@" on the whole text is then removed.
     */
    private String replaceOldTypeNames(String script) {
        String result = script.replace("S@", "s@");
        result = result.replace("procedure", "process").
                replace("PROCEDURE", "PROCESS");
        result = result.replace("external_system", "s@APPLICATION").
                replace("EXTERNAL_SYSTEM", "s@APPLICATION");
        result = result.replace("performs", "r@raci_responsible");
        return result.startsWith("s@") ? result.substring(2) : result;
    }


    /**
     * Re-derives the action object from the script text whether or not the script compiles.
     */
    private void preSave() {
        this.actionObject = getActionObject(script);
    }


    /**
     * wasNew is captured before the id is replaced. A null newID keeps the current id, so a new
     * list saved without a returned id still fires list-added with id 0.
     */
    private void postSave(Long newID) {
        boolean wasNew = id == 0;
        if (newID != null) {
            this.id = newID;
        }
        overrideLastModified = null;
        if (wasNew) {
            getStore().fireListAdded(this, getStore().getCurrentRepository());
        } else {
            getStore().fireListChanged(this, new ListChangeEvent() {
            });
        }
    }

    /**
     * Holds one id with its revision from the lookup query so execute can keep the highest
     * revision for each uuid.
     */
    private class IdAndRevision {
        private final long id;
        private final long rev;

        public IdAndRevision(long id, long rev) {
            this.id = id;
            this.rev = rev;
        }
    }
}
