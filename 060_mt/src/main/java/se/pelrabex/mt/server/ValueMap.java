/*
 * Holds entity data in a synchronized String-keyed map with typed put and get helpers, plus
 * reserved entries for the view type and the entity type name. Some values are stored in converted
 * form: dates as epoch milliseconds, enums as their names and nested ValueMaps as their raw maps,
 * and the matching getters convert them back. Getters cast without checks, so reading a key with
 * the wrong getter throws ClassCastException. clone copies byte arrays and Cloneable values, while
 * toString and assertFull render the entries as text.
 */
package se.pelrabex.mt.server;

import java.awt.Rectangle;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ValueMap implements Serializable, Cloneable {

    /**
     * Reserved keys; remove leaves the type and entity keys in place, while putAll copies them
     * like any other entry.
     */
    private static final String typeKey = "__valueMapTypeKey";
    private static final String entityTypeKey = "__entityTypeKey";
    private static final String LAST_SEEN_KEY = "__lastSeenKey";

    public enum Type {

        HEADER, FULL, EDIT, OTHER
    }
    private Map<String, Object> map = Collections.synchronizedMap(new HashMap<String, Object>());

    ValueMap() {
    }

    /**
     * Stores the view type as its name string, next to the entity name; the type may be null, and
     * getType then returns null.
     */
    public ValueMap(Type type, String entityTypeName) {
        setType(type);
        map.put(typeKey, type == null ? null : type.name());
        map.put(entityTypeKey, entityTypeName);
        // QuickFix for key with empty string ("") to get a constant 1
        map.put(StoreService.Key.SERVER_UPDATE, 1);
    }

    /**
     * Wraps the given map without copying it, so later changes through either reference show in
     * both; clone and getValueMap rely on this.
     */
    ValueMap(Map m) {
        this.map = Collections.synchronizedMap(m);
    }

    /**
     * Returns the live internal map; putValueMap stores this very map inside another ValueMap.
     */
    @SuppressWarnings({"EI_EXPOSE_REP"})
    Map getMap() {
        return map;
    }

    public boolean hasLastSeenDate() {
        // Read as a Date because setLastSeenDate stores a Date, unlike putDate, which stores a
        // Long.
        Date lastSeen = (Date) map.get(LAST_SEEN_KEY);
        if (lastSeen == null) {
            return false;
        } else {
            return true;
        }
    }

    public void setLastSeenDate(Date lastSeen) {
        map.put(LAST_SEEN_KEY, lastSeen);
    }

    public Date getLastSeenDate() {
        Date lastSeen = (Date) map.get(LAST_SEEN_KEY);
        if (lastSeen == null) {
            // With no date set, returns the start of the epoch, so any real date compares as
            // later.
            return new Date(0);
        } else {
            return lastSeen;
        }
    }

    public void setType(Type type) {
        map.put(typeKey, type == null ? null : type.name());
    }

    public boolean isFull() {
        return getType() == Type.FULL;
    }

    public boolean containsKey(String key) {
        return map.containsKey(key);
    }

    public <T> T remove(String key) {
        // The type and entity entries cannot be removed; the call returns null and leaves them as
        // they are.
        if (typeKey.equals(key) || entityTypeKey.equals(key)) {
            return null;
        }
        return (T) map.remove(key);
    }

    public Type getType() {
        String name = (String) map.get(typeKey);
        // A stored name that is not a Type constant makes valueOf throw IllegalArgumentException.
        return name == null ? null : Type.valueOf(name);
    }

    public String getEntityTypeName() {
        return (String) map.get(entityTypeKey);
    }

    public void assertFull() {
        Type type = getType();
        // A type must be set; with none, type.name() throws NullPointerException instead of the
        // state error below.
        if (!Type.FULL.name().equals(type.name())) {
            StringBuilder mapValues = new StringBuilder();
            if (!getEntityTypeName().equals("UserEntity")) { // contents of UserEntity are left out
                mapValues.append(getEntityTypeName() + "\n");
                for (String key : map.keySet()) {
                    mapValues.append(key + ": " + map.get(key) + "\n");
                }
            } else {
                mapValues.append("UserEntity");
            }
            throw new IllegalStateException("Trying to call '" + Type.FULL.name()
                    + "' method on '" + type.name() + "' implementation with map "
                    + mapValues.toString());
        }
    }

    @Override
    public ValueMap clone() {
        // The copy is a plain HashMap, which the constructor wraps as synchronized again.
        Map<String, Object> clone = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value == null) {
                clone.put(key, null);
            } else if (value instanceof byte[] bytes) {
                clone.put(key, bytes.clone());
            } else if (value instanceof Cloneable) {
                try {
                    // Calls the public clone method by reflection; if the class has none or the
                    // call fails, the trace is printed and the key is left out of the copy.
                    Method method = value.getClass().getMethod("clone");
                    Object result = method.invoke(value);
                    clone.put(key, result);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // Values that are not Cloneable, such as String or Long, are shared with the
                // original.
                clone.put(key, value);
            }
        }
        return new ValueMap(clone);
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    public void putLong(String key, Long value) {
        put(key, value);
    }

    public void putInteger(String key, Integer value) {
        put(key, value);
    }

    public void putShort(String key, Short value) {
        put(key, value);
    }

    public void putFloat(String key, Float value) {
        put(key, value);
    }

    public void putDate(String key, Date value) {
        // Stores epoch milliseconds: new Date(1500) becomes 1500L, which getDate turns back into a
        // Date.
        Long time = value == null ? null : value.getTime();
        put(key, time);
    }

    public void putBoolean(String key, Boolean value) {
        put(key, value);
    }

    public void putMap(String key, Map value) {
        put(key, value);
    }

    public void putValueMap(String key, ValueMap value) {
        // Stores the inner map, not the wrapper, so getValueMap later returns a new wrapper over
        // that same map.
        put(key, value == null ? null : value.getMap());
    }

    public void putList(String key, List value) {
        put(key, value);
    }

    public void putSet(String key, Set value) {
        put(key, value);
    }

    public void putEnum(String key, Enum value) {
        // Stores only the constant's name; getEnum needs the enum class to rebuild it.
        put(key, value == null ? null : value.name());
    }

    public void putRectangle(String key, Rectangle value) {
        put(key, value);
    }

    public void putByteArray(String key, byte[] value) {
        put(key, value);
    }

    public Class getValueType(String key) {
        Object o = get(key);
        // Returns null both when the key is missing and when its value is null.
        return o == null ? null : o.getClass();
    }

    public Object getObject(String key) {
        return get(key);
    }

    public String getString(String key) {
        // Each typed getter is a plain cast: getLong on a key stored with putInteger, for example,
        // throws ClassCastException.
        return (String) get(key);
    }

    public Long getLong(String key) {
        return (Long) get(key);
    }

    public Integer getInteger(String key) {
        return (Integer) get(key);
    }

    public Short getShort(String key) {
        return (Short) get(key);
    }

    public Float getFloat(String key) {
        return (Float) get(key);
    }

    public Date getDate(String key) {
        Number num = (Number) get(key);
        // Accepts any Number, so millisecond values held as an Integer work as well as a Long.
        return num == null ? null : new Date(num.longValue());
    }

    public Boolean getBoolean(String key) {
        return (Boolean) get(key);
    }

    public Map getMap(String key) {
        return (Map) get(key);
    }

    public ValueMap getValueMap(String key) {
        Map inner = (Map) get(key);
        // Wraps the stored map without copying, so edits through the result change this ValueMap's
        // nested data.
        return inner == null ? null : new ValueMap(inner);
    }

    public List getList(String key) {
        return (List) get(key);
    }

    public Set getSet(String key) {
        return (Set) get(key);
    }

    public <T extends Enum<T>> T getEnum(Class<T> enumClass, String key) {
        String name = (String) get(key);
        // A stored name missing from the enum makes valueOf throw IllegalArgumentException.
        return name == null ? null : Enum.valueOf(enumClass, name);
    }

    public Rectangle getRectangle(String key) {
        return (Rectangle) get(key);
    }

    public byte[] getByteArray(String key) {
        return (byte[]) get(key);
    }

    @Override
    public String toString() {
        return toString(0);
    }

    private String toString(int indent) {
        // The type is read through getType, so an unknown stored type name throws here as well.
        String s = "[" + getClass().getName() + ", size = " + map.size() + ", type = "
                + getType() + "]\n";
        for (Object key : new HashSet(map.keySet())) { // iterate over a copy of the keys
            for (int i = 0; i < indent; i++) {
                // Five spaces per nesting level go before each key line.
                s += "     ";
            }

            Object value = map.get(key);
            // Nested ValueMap values recurse one level deeper; maps stored by putValueMap are
            // plain Maps and print through their own toString.
            if (value instanceof ValueMap other) {
                s += key.toString() + ": " + other.toString(indent + 1);
            } else {
                String valueString = value == null ? "null" : value.toString();
                s += key.toString() + ": " + valueString + "\n";
            }
        }
        return s;
    }

    public void putAll(ValueMap other) {
        // Copies every entry, the reserved ones too, so the other map's type and entity name
        // replace this one's.
        this.map.putAll(other.map);
    }

    private <T> T get(String key) {
        // The cast is unchecked, so a wrong type shows up only at the caller's assignment or cast.
        return (T) this.map.get(key);
    }

    private void put(String key, Object value) {
        this.map.put(key, value);
    }
}
