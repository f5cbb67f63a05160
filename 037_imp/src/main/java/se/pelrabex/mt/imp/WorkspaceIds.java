package se.pelrabex.mt.imp;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTWorkspace;

/**
 * Utility class for resolving prefix/short ID and reference ID conflicts between
 * models and symbols within a workspace.
 */
public class WorkspaceIds
{
    private final MTStore store;
    
    private final Map<String, String> modelPrefix = new HashMap<>();
    private final Map<String, String> symbolPrefix = new HashMap<>();
    private final Map<String, String> modelReferenceId = new HashMap<>();
    private final Map<String, String> symbolReferenceId = new HashMap<>();
    
    /**
     * Only entities with a short ID or an alt ID in the given workspace are loaded. The
     * constructor indexes short_id as the prefix and alt_id as the reference ID.
     */
    private static final String MODEL_IDS = 
      "SELECT " +
      "   m.uuid, m.short_id, m.alt_id " +
      "FROM " +
      "   model m, snapshot_model sm " +
      "WHERE " +
      "   (m.short_id is not null OR m.alt_id is not null) AND" +
      "   sm.fk_snapshot = :workspace AND " +
      "   sm.fk_model = m.model_id";
    
    private static final String SYMBOL_IDS = 
      "SELECT " +
      "   s.uuid, s.short_id, s.alt_id " +
      "FROM " +
      "   symbol s, snapshot_symbol ss " +
      "WHERE " +
      "   (s.short_id is not null OR s.alt_id is not null) AND" +
      "   ss.fk_snapshot = :workspace AND " +
      "   ss.fk_symbol = s.id";
    
    /**
     * Creates the instance and loads all short IDs and reference Ids in the provided
     * workspace.
     * 
     * @param store, the backend store
     * @param workspace, the workspace
     */
    public WorkspaceIds(MTStore store, MTWorkspace workspace)
    {
        this.store = store;
        // Load ids of all models in this workspace
        Map<String, Map.Entry<String, String>> models = new HashMap<>();
        Result result = new Query(MODEL_IDS)
            .setParameter("workspace", workspace.getID())
            .execute();
        // Columns are 1-based and follow the SELECT order: 1 is uuid, 2 is short_id and 3 is
        // alt_id. The header row has already been consumed by Result.
        while (result.nextRow())
            models.put(result.getString(1), new AbstractMap.SimpleEntry<>(
                result.getString(2), result.getString(3)));
        // Load ids of all symbols in this workspace
        Map<String, Map.Entry<String, String>> symbols = new HashMap<>();
        result = new Query(SYMBOL_IDS)
            .setParameter("workspace", workspace.getID())
            .execute();
        while (result.nextRow())
            symbols.put(result.getString(1), new AbstractMap.SimpleEntry<>(
                result.getString(2), result.getString(3)));
        // Index entity UUIDs by prefix and by reference ID
        models.entrySet().forEach(entry -> 
        { 
            String prefix = entry.getValue().getKey();
            if (prefix != null)
                modelPrefix.put(prefix, entry.getKey()); 
            String webId = entry.getValue().getValue();
            if (webId != null)
                modelReferenceId.put(webId, entry.getKey());
        });
        symbols.entrySet().forEach(entry -> 
        { 
            String prefix = entry.getValue().getKey();
            if (prefix != null)
                symbolPrefix.put(prefix, entry.getKey()); 
            String webId = entry.getValue().getValue();
            if (webId != null)
                symbolReferenceId.put(webId, entry.getKey());
        });
    }
    
    /**
     * Validates entity IDs (models and symbols) and renames short IDs or reference
     * IDs that conflict with other entities in the same workspace.
     * 
     * @param entity, the entity to validate
     */
    public void validateEntityIds(Object entity)
    {
        if (entity instanceof MTModel)
            validateReferenceIdAndPrefix((MTModel)entity);
        else if (entity instanceof MTSymbol)
            validateReferenceIdAndPrefix((MTSymbol)entity);
    }
    
    /**
     * Validates reference ID and prefix of a model.
     * 
     * @param model, the model to be validated
     */
    private void validateReferenceIdAndPrefix(MTModel model)
    {
        String id = model.getReferenceID();
        if (id != null)
        {
            // Each suffix is added to the original ID, never to a previous attempt. If "ABC" and
            // "ABC-1" are held by other entities, the result is "ABC-2", not "ABC-1-1".
            String newId = id;
            int num = 1;
            while (isInvalid(newId, model.getUUID(), modelReferenceId))
                newId = id + "-" + num++;
            if (!newId.equals(id))
            {
                model.setReferenceID(newId);
                // The renamed ID is recorded so that later entities validated by this instance
                // treat it as taken.
                modelReferenceId.put(newId, model.getUUID());
            }
        }
        id = model.getPrefix();
        if (id != null)
        {
            String newId = id;
            int num = 1;
            while (isInvalid(newId, model.getUUID(), modelPrefix))
                newId = id + "-" + num++;
            if (!newId.equals(id))
            {
                model.setPrefix(newId);
                modelPrefix.put(newId, model.getUUID());
            }
        }
    }
    
    /**
     * Validates reference ID and prefix of a symbol.
     * 
     * @param symbol, the symbol to be validated
     */
    private void validateReferenceIdAndPrefix(MTSymbol symbol)
    {
        String id = symbol.getReferenceID();
        if (id != null)
        {
            String newId = id;
            int num = 1;
            while (isInvalid(newId, symbol.getUUID(), symbolReferenceId))
                newId = id + "-" + num++;
            if (!newId.equals(id))
            {
                symbol.setReferenceID(newId);
                symbolReferenceId.put(newId, symbol.getUUID());
            }
        }
        id = symbol.getPrefix();
        if (id != null)
        {
            String newId = id;
            int num = 1;
            while (isInvalid(newId, symbol.getUUID(), symbolPrefix))
                newId = id + "-" + num++;
            if (!newId.equals(id))
            {
                symbol.setPrefix(newId);
                symbolPrefix.put(newId, symbol.getUUID());
            }
        }
    }
    
    /**
     * Checks if the provided id and uuid is a conflict for the provided map of all
     * the workspace's ids.
     * 
     * @param id, the id to check
     * @param uuid, the uuid of the entity being validated
     * @param existing, existing ids from other entities
     */
    private boolean isInvalid(String id, String uuid, Map<String, String> existing)
    {
        // An ID is a conflict only when a different uuid holds it. The entity's own ID never
        // conflicts, and neither does a null ID. uuid must not be null.
        return (id != null && existing.containsKey(id) && 
            !uuid.equals(existing.get(id)));
    }
    
    /**
     * Query helper class for running raw SQL against the store.
     * 
     */
    private class Query
    {
        private final String sql;
        
        public Query(String sql)
        {
            this.sql = sql;
        }
        
        public Result execute()
        {
            // The first element of the list returned by runUnsafeSQL is read as the header row, as
            // Result expects.
            return new Result(store.runUnsafeSQL(sql));
        }
        
        public int executeUpdate()
        {
            List result = store.runUnsafeSQL(sql);
            return ((Number)result.get(0)).intValue();
        }
        
        /**
         * Every ":name" in the SQL is replaced, including where it starts a longer name, so
         * ":workspace" would also match inside ":workspaceId". Quotes are doubled, so O'Brien
         * becomes 'O''Brien'. A null value becomes the literal 'null'.
         */
        public Query setParameter(String name, String value)
        {
            // Escape single quotes so the value stays a string literal
            return new Query(sql.replace(":" + name,
                "'" + String.valueOf(value).replace("'", "''") + "'"));
        }
        
        public Query setParameter(String name, Number value)
        {
            // The number is inserted without quotes, and a null value becomes the bare text null.
            return new Query(sql.replace(":" + name, "" + value));
        }
    }
    
    /**
     * Class for iterating over and convenient access to query results.
     * 
     */
    private class Result
    {
        private final Iterator<List> it;
        private List row;
        private final Map<String, Integer> columns;
        
        /**
         * The first element must be the list of column names. Any other value is taken as an error
         * and thrown. An empty result leaves no columns and no rows.
         */
        Result(List result)
        {
            it = result.iterator();
            columns = new HashMap<>();
            if (it.hasNext())
            {
                Object val = it.next();
                if (val instanceof List)
                {
                    List list = (List)val;
                    for (int i = 0; i < list.size(); i++)
                    {
                        String name = ((String)list.get(i)).toLowerCase();
                        // Stored as 1-based indexes to match get(int).
                        columns.put(name, i + 1);
                    }
                }
                else
                    throw new RuntimeException("Query failed: " + 
                        Objects.toString(val));
            }
        }
        
        public boolean nextRow()
        {
            if (it.hasNext())
            {
                row = it.next();
                return true;
            }
            return false;
        }
        
        public Object get(int column)
        {
            Object value = row.get(column - 1);
            // A cell equal to "<NULL>" is returned as null.
            if ("<NULL>".equals(value))
                return null;
            return value;
        }
        
        public Object get(String column)
        {
             // Lookup ignores case, because both the stored names and the requested name are
             // lower-cased.
             column = column.toLowerCase();
             if (columns.containsKey(column))
                 return get(columns.get(column));
             throw new IllegalArgumentException("No such column: " + column);
        }
        
        public String getString(int column)
        {
            return (String)get(column);
        }
        
        public String getString(String column)
        {
            return (String)get(column);
        }
        
        public Long getLong(int column)
        {
            // The cell must be a Number or null, otherwise the cast throws ClassCastException.
            Number n = (Number)get(column);
            return (n == null) ? null : n.longValue();
        }
        
        public Long getLong(String column)
        {
            Number n = (Number)get(column);
            return (n == null) ? null : n.longValue();
        }
        
        public Integer getInt(int column)
        {
            Number n = (Number)get(column);
            return (n == null) ? null : n.intValue();
        }
        
        public Integer getInt(String column)
        {
            Number n = (Number)get(column);
            return (n == null) ? null : n.intValue();
        }
    }
}
