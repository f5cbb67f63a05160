/*
 * Wraps parsed JSON objects as an ordered map with typed getters and serializes them back through
 * json-simple. Nested objects and lists become JsonData and WrappedList lazily, the first time
 * object or getList reaches them. The converted value is written back into the map, so later reads
 * return the same instance and changes made through it stay in this map. Number getters accept any
 * Number and narrow it, and getDate accepts a Date or an ISO offset date-time string.
 */
package se.pelrabex.mt.rest.impl.endpoint;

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

import se.pelrabex.mt.rest.RestLocale;

/**
 * LinkedHashMap keeps key insertion order, which toJSONString and writeJSONString follow when
 * writing.
 */
public class JsonData extends LinkedHashMap implements java.util.Map, JSONAware, JSONStreamAware {

    public JsonData() {
    }

    public JsonData(Map map) {
        super(map);
    }

    public JsonData(String data) throws ParseException {
        // The text must be a JSON object. JSONParser returns a List for an array, and the Map cast
        // then throws ClassCastException.
        super((Map) new JSONParser().parse(data));
    }
    
    public static String toString(String key, Object value) {
        return JSONObject.toString(key, value);
    }

    public static String escape(String s) {
        return JSONObject.escape(s);
    }
    
    @Override
    public String toJSONString() {
        return JSONObject.toJSONString(this);
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        JSONObject.writeJSONString(this, out);
    }

    public JsonData object(String key) {
        Object o = get(key);
        // An absent key and a JSON null both give null, and a non-map value makes the cast throw
        // ClassCastException.
        if (o == null) return null;
        if (o instanceof JsonData) {
            return (JsonData) o;
        } else {
            JsonData wrapper = new JsonData((Map) o);
            // Replacing the raw map means the next call finds a JsonData and returns it unchanged.
            put(key, wrapper);
            return wrapper;
        }
    }
    
    public List getList(String key) {
        List<Object> l = (List<Object>) get(key);
        if (l == null) return null;
        if (!(l instanceof WrappedList)) {
            // The copy replaces the raw list, so adding to the returned list changes this map's
            // value, not the original list.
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
        // A value of any other type throws ClassCastException instead of falling back to the
        // default.
        String val = (String) get(key);
        return val == null ? defaultValue : val;
    }

    public String getString(RestLocale key, String defaultValue) {
        String val = getString(key);
        return val == null ? defaultValue : val;
    }
    
    public Long getLong(String key) {
        return getLong(key, null);
    }
    
    public Long getLong(String key, Long defaultValue) {
        // Any Number is accepted; json-simple parses whole numbers as Long and decimals as Double.
        Number n = (Number)get(key);
        if (n == null) return defaultValue;
        return n.longValue();
    }

    public Float getFloat(String key) {
        return getFloat(key, null);
    }
    
    public Float getFloat(String key, Float defaultValue) {
        Number n = (Number)get(key);
        if (n == null) return defaultValue;
        // floatValue narrows a Double, so a stored 0.1 comes back as the nearest float.
        return n.floatValue();
    }

    public Integer getInteger(String key) {
        return getInteger(key, null);
    }
    
    public Integer getInteger(String key, Integer defaultValue) {
        Number n = (Number)get(key);
        if (n == null) return defaultValue;
        // intValue keeps only the low 32 bits, so a stored 3000000000 comes back as -1294967296.
        return n.intValue();
    }
    
    public Boolean getBoolean(String key) {
        return getBoolean(key, null);
    }
    
    public Boolean getBoolean(String key, Boolean defaultValue) {
        Boolean val = (Boolean)get(key);
        return val == null ? defaultValue : val;
    }
    
    public Date getDate(String key) {
        return getDate(key, null);
    }
    
    public Date getDate(String key, Date defaultValue) {
        Object val = get(key);
        if (val instanceof Date) {
            return (Date) val;
        } else if (val instanceof String) {
            // The string must carry a zone offset; without one, the formatter throws
            // DateTimeParseException.
            return Date.from(Instant.from(DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse((String) val)));
        } else {
            // Absent keys and values of other types, such as a number, both give the default.
            return defaultValue;
        }
    }
    
    private static class WrappedList extends ArrayList {
        /**
         * Only top-level JSONObject items become JsonData. Maps nested inside them stay raw until
         * object reaches them.
         */
        public WrappedList(List source) {
            source.forEach(item -> add(item instanceof JSONObject 
                    ? new JsonData((JSONObject)item) 
                    : item));
        }
    }
}
