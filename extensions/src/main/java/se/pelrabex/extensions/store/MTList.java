/*
 * Describes a stored list, a script run against the repository with execute. It carries columns,
 * result type, action object and flags. lockedVersions wraps the list in a dynamic proxy that adds
 * two context values to every execute call and passes all other calls on unchanged.
 * setColumns(String) splits a colon-joined string and passes the result to the List overload.
 * Three members have defaults that throw UnsupportedOperationException: setActionObject, the
 * setTitle taking a language ID, and setColumns is not one of them.
 */
package se.pelrabex.extensions.store;

import java.util.Date;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A stored list: a script run against the repository, giving models, symbols or documents.
 */
public interface MTList extends MTListHeader, MTNamedObject, MTHistoryEnabled {

    <T> MTIterator<T> execute(Class<? extends T> expectedType, String... contextValues) throws Exception;

    MTList expand() throws MTAccessException;

    String getActionObject();

    List<String> getColumns();

    MTListHeader.ResultType getResultType();

    String getScript();

    boolean isCompilable();

    boolean isStatic();

    boolean isUIGenerated();

    /**
     * This list evaluated against the locked revisions of models and symbols.
     *
     * @param initialRevisions whether objects without a locked revision count
     *        with their initial revision
     */
    default MTList lockedVersions(boolean initialRevisions) {
        // The handler captures this list, so the proxy forwards every call to it.
        MTList list = this;
        InvocationHandler handler = (proxy, method, args) -> {
            Object[] callArgs = args;
            // execute is varargs, so reflection hands the proxy two arguments: the class and a
            // String[]. Only that call is changed, and every other method goes through as called.
            if (method.getName().equals("execute") && args != null && args.length == 2
                    && args[1] instanceof String[]) {
                String[] context = (String[]) args[1];
                // Copies into a new, longer array, so the caller's array is left untouched. For
                // example, {"a"} with initialRevisions true becomes {"a", "locked-revisions",
                // "true"}.
                String[] extended = Arrays.copyOf(context, context.length + 2);
                extended[context.length] = "locked-revisions";
                extended[context.length + 1] = Boolean.toString(initialRevisions);
                callArgs = new Object[] {args[0], extended};
            }
            try {
                // Method.invoke runs the method on the wrapped list, including equals, hashCode
                // and toString, which Proxy also sends to the handler.
                return method.invoke(list, callArgs);
            } catch (InvocationTargetException ex) {
                // Unwraps the exception so callers see the list's own exception, such as
                // MTAccessException, instead of InvocationTargetException.
                throw ex.getCause();
            }
        };
        // The proxy implements only MTList, so casting it to an implementation class fails.
        // Calling lockedVersions on it wraps the original list, not the proxy.
        return (MTList) Proxy.newProxyInstance(MTList.class.getClassLoader(), new Class<?>[] {MTList.class}, handler);
    }

    void remove() throws MTAccessException;

    void save() throws MTAccessException;

    default void setActionObject(String actionObject) {
        throw new UnsupportedOperationException();
    }

    /**
     * Sets the columns from their names joined by colons; empty names are skipped.
     */
    default void setColumns(String columns) {
        // Builds a new list each time. A null input gives an empty list, which is still passed to
        // setColumns(List).
        List<String> list = new ArrayList<>();
        if (columns != null) {
            // For example, "a::b: " splits into "a", "", "b" and " ". The trim check drops the
            // empty and blank parts, leaving "a" and "b".
            for (String column : columns.split(":")) {
                if (!column.trim().isEmpty()) {
                    // Adds the column as it stands, not trimmed, so " c" stays " c".
                    list.add(column);
                }
            }
        }
        setColumns(list);
    }

    void setColumns(List<String> columns);

    void setLastModified(Date lastModified);

    void setScript(String script);

    void setTitle(String title);

    void setTitle(MTLanguageHeader language, String title);

    /**
     * Only the MTLanguageHeader form of setTitle is abstract. This form, which takes a language
     * ID, throws UnsupportedOperationException unless overridden.
     */
    default void setTitle(long languageID, String title) {
        throw new UnsupportedOperationException();
    }

    void setUIGenerated(boolean uiGenerated);

    /**
     * Takes the UUID as a String, unlike MTLanguage.setUUID.
     */
    void setUUID(String uuid);
}
