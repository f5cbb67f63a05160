package se.pelrabex.extensions.store;

import java.util.Date;
import java.util.List;

public interface MTList extends MTListHeader, MTNamedObject, MTHistoryEnabled {
    <T> MTIterator<T> execute(Class<? extends T> expectedType, String... contextValues) throws Exception;

    MTList expand() throws MTAccessException;

    String getActionObject();

    List<String> getColumns();

    Date getLastModified();

    MTListHeader.ResultType getResultType();

    String getScript();

    boolean isCompilable();

    boolean isStatic();

    boolean isUIGenerated();

    MTList lockedVersions(boolean value);

    void remove() throws MTAccessException;

    void save() throws MTAccessException;

    default void setActionObject(String string) {
        throw new UnsupportedOperationException();
    }

    void setColumns(String s);

    void setColumns(List<String> columns);

    void setLastModified(Date lastModified);

    void setScript(String script);

    void setTitle(String title);

    void setTitle(MTLanguageHeader language, String title);

    void setTitle(long languageID, String title);

    void setUIGenerated(boolean uiGenerated);

    void setUUID(String uuid);
}
