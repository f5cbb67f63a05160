package se.pelrabex.extensions.exportservice;

import java.io.File;
import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.query.MTQuery;

/**
 * The settings of an export of repository content to an export file.
 */
public interface MTExportConfig {

    File getExportFile();

    void setExportFile(File exportFile);

    /**
     * @return true if the removal history of the content is exported
     */
    boolean isExportRemovalHistory();

    void setExportRemovalHistory(boolean exportRemovalHistory);

    /**
     * Sets whether the configuration, such as types and languages, is exported beside the
     * content. An export that always writes what its content needs ignores this.
     */
    default void setExportConfiguration(boolean exportConfiguration) {
    }

    /**
     * @return the name of the timestamp set on the exported content, or null for none
     */
    String getTimestampName();

    /**
     * @return the timestamp that content must have changed after to be exported, or null to
     *         export all of it
     */
    MTTimestamp getOnlyChangesTimestamp();

    List<MTLanguage> getLanguages();

    void setLanguages(List<MTLanguage> languages);

    /**
     * Adds the entities of the given type that the query finds.
     */
    @SuppressWarnings("rawtypes")
    void addContent(Class type, MTQuery query);

    /**
     * @return the query of each exported entity type
     */
    @SuppressWarnings("rawtypes")
    Map<Class, MTQuery> getContent();
}
