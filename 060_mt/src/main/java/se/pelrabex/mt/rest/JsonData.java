/*
 * Wraps a JSON object as an insertion-ordered map that json-simple can serialize, and adds typed
 * getters. Nested objects and lists are converted lazily: object and getList replace the raw value
 * under the key with a JsonData or WrappedList on first access, so later calls return the same
 * wrapper and edits made through it show up in this object's output. The typed getters cast the
 * stored value and fall back to the default only when the key is missing or maps to null.
 */
package se.pelrabex.mt.rest;

import java.io.IOException;
import java.io.Writer;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Entity class for JSON data using json-simple {@link JSONObject} for
 * serialization but also providing accessor methods for easier handling of data.
 */
@SuppressWarnings("unchecked")
public class JsonData extends LinkedHashMap implements Map, JSONAware, JSONStreamAware {
    
    public JsonData() {
    }
    
    public JsonData(Map map) {
        super(map);
    }
    
    /**
     * Parses the text with json-simple and copies the top-level entries; malformed text throws
     * ParseException, and a top-level array or scalar fails the Map cast with ClassCastException.
     */
    public JsonData(String data) throws ParseException {
        super((Map)new JSONParser().parse(data));
    }
    
    public static String toString(String key, Object value) {
        return JSONObject.toString(key, value);
    }
    
    public static String escape(String s) {
        return JSONObject.escape(s);
    }
    
    @Override
    public String toJSONString() {
        // Entries come out in insertion order because the backing map is a LinkedHashMap.
        return JSONObject.toJSONString(this);
    }
    
    @Override
    public void writeJSONString(Writer out) throws IOException {
        JSONObject.writeJSONString(this, out);
    }
    
    /**
     * Returns a wrapped JsonData object for a sub-item or null if this object
     * contains no data for the specified key.
     * 
     * @param key the accessor key
     * @return the JsonData wrapper for a sub-item defined by the specified
     * accessor key or null
     */
    public JsonData object(String key) {
        
        Object o = get(key);
        
        if (o == null) {
            return null;
        }
        else if (o instanceof JsonData) {
            return (JsonData)o;
        }
        else {
            // Stores the wrapper back under the same key, so the next call skips the copy and
            // returns this instance; a value that is not a map fails the cast.
            JsonData wrapper = new JsonData((Map)o);
            put(key, wrapper);
            
            return wrapper;
        }
    }
    
    public List getList(String key) {
        
        List l = (List<Object>)get(key);
        
        if (l == null) {
            return null;
        }
        else if (!(l instanceof WrappedList)) {
            // The WrappedList is a copy stored in place of the raw list, so later changes to the
            // earlier raw list object are not seen through this key.
            l = new WrappedList(l);
            put(key, l);
        }
        
        return l;
    }
    
    public String getString(String key) {
        return getString(key, null);
    }
    
    public String getString(RestLocale key) {
        return getString(key.name(), null);
    }
    
    public String getString(String key, String defaultValue) {
        // A value of another type throws ClassCastException instead of yielding the default.
        String val = (String)get(key);
        
        return (val == null) ? defaultValue : val;
    }
    
    public String getString(RestLocale key, String defaultValue) {
        String val = getString(key);
        
        return (val == null) ? defaultValue : val;
    }
    
    public Long getLong(String key) {
        return getLong(key, null);
    }
    
    public Long getLong(String key, Long defaultValue) {
        Number n = (Number)get(key);
        
        if (n == null) {
            return defaultValue;
        }
        else {
            // json-simple parses whole numbers as Long and decimals as Double, so any Number is
            // accepted and narrowed, e.g. a stored 3.9 yields 3.
            return n.longValue();
        }
    }
    
    public Float getFloat(String key) {
        return getFloat(key, null);
    }
    
    public Float getFloat(String key, Float defaultValue) {
        Number n = (Number)get(key);
        
        if (n == null) {
            return defaultValue;
        }
        else {
            return n.floatValue();
        }
    }
    
    public Integer getInteger(String key) {
        return getInteger(key, null);
    }
    
    public Integer getInteger(String key, Integer defaultValue) {
        Number n = (Number)get(key);
        
        if (n == null) {
            return defaultValue;
        }
        else {
            // Narrowing can wrap, e.g. a stored 4294967297 yields 1.
            return n.intValue();
        }
    }
    
    public Boolean getBoolean(String key) {
        return getBoolean(key, null);
    }
    
    public Boolean getBoolean(String key, Boolean defaultValue) {
        Boolean val = (Boolean)get(key);
        
        return (val == null) ? defaultValue : val;
    }
    
    public Date getDate(String key) {
        return getDate(key, null);
    }
    
    public Date getDate(String key, Date defaultValue) {
        
        Object val = get(key);
        
        if (val instanceof Date) {
            return (Date)val;
        }
        else if (val instanceof String) {
            // Text must be an ISO date-time with an offset; text without one throws
            // DateTimeParseException rather than returning the default.
            return Date.from(Instant.from(DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse((String)val)));
        }
        else if (val instanceof Long) {
            // A Long is taken as milliseconds since the epoch; other number types fall through to
            // the default.
            return new Date((Long)val);
        }
        else {
            return defaultValue;
        }
    }
    
    private static class WrappedList extends ArrayList {
        
        public WrappedList(List source) {
            // Only JSONObject items become JsonData, and only at this level; lists nested in the
            // list are left as they are.
            source.forEach(item -> add((item instanceof JSONObject) ? new JsonData((JSONObject)item) : item));
        }
        
    }
    
}
