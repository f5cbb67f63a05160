/*
 * Reads a named attribute from any entity object through reflection, building one accessor per
 * class and attribute name and caching it for later reads. read looks up or builds the accessor.
 * accessor prefers a getter found by findGetter, checked against the field type from findField,
 * and otherwise reads the field directly. Both searches walk from the class up through its
 * superclasses and stop before Object.
 */
package se.pelrabex.jpaqueryframework.ejb;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Reads entity attributes by name. A getter whose return type fits the field is preferred, so lazy
 * associations are loaded; otherwise the field is read.
 */
final class EntityAccess {

    /**
     * Accessors cached by entity class and then by attribute name; the concurrent maps let several
     * threads share one cache.
     */
    private static final Map<Class<?>, Map<String, Function<Object, Object>>> ACCESSORS = new ConcurrentHashMap<>();

    private EntityAccess() {
    }

    static Object read(Object entity, String attributeName) {
        if (entity == null) {
            return null;
        }
        // Each accessor is built once per class and name. When neither a getter nor a field
        // exists, accessor throws inside computeIfAbsent, so nothing is cached and the next read
        // tries again.
        return ACCESSORS.computeIfAbsent(entity.getClass(), type -> new ConcurrentHashMap<>())
                .computeIfAbsent(attributeName, name -> accessor(entity.getClass(), name))
                .apply(entity);
    }

    private static Function<Object, Object> accessor(Class<?> type, String name) {
        Field field = findField(type, name);
        // Without a field, any getter of that name is taken; with a field, the getter's return
        // type must fit the field type.
        Method getter = findGetter(type, name, field == null ? null : field.getType());
        if (getter != null) {
            getter.setAccessible(true);
            return entity -> invoke(getter, entity);
        }
        if (field != null) {
            field.setAccessible(true);
            return entity -> {
                try {
                    return field.get(entity);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Cannot read " + name + " of " + type.getName(), e);
                }
            };
        }
        throw new IllegalArgumentException("No attribute " + name + " in " + type.getName());
    }

    private static Object invoke(Method getter, Object entity) {
        try {
            return getter.invoke(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot call " + getter, e);
        } catch (InvocationTargetException e) {
            // Unchecked exceptions from the getter pass through unchanged; checked ones are
            // wrapped.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException("Failed to call " + getter, cause);
        }
    }

    private static Field findField(Class<?> type, String name) {
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                // Static fields are skipped, and the search goes on in the superclass.
                if (!Modifier.isStatic(field.getModifiers())) {
                    return field;
                }
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    private static Method findGetter(Class<?> type, String name, Class<?> fieldType) {
        // A leading underscore is dropped before the names are built, so "_title" and "title" both
        // look for getTitle first, then isTitle.
        String bare = name.startsWith("_") ? name.substring(1) : name;
        String capitalized = bare.isEmpty() ? bare : Character.toUpperCase(bare.charAt(0)) + bare.substring(1);
        for (String candidate : new String[]{"get" + capitalized, "is" + capitalized}) {
            for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
                try {
                    Method method = current.getDeclaredMethod(candidate);
                    if (fieldType == null || Values.box(fieldType).isAssignableFrom(Values.box(method.getReturnType()))) {
                        return method;
                    }
                } catch (NoSuchMethodException e) {
                    // look in the superclass
                }
            }
        }
        return null;
    }
}
