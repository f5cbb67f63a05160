package se.pelrabex.extensions.merge;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTPluginDataOperations;

/**
 * The differences between an existing entity and a new version of it.
 */
public interface MergeDifferences<T> {

    List<Difference<T>> getDifferences();

    /**
     * @return true if any difference is not yet resolved
     */
    boolean hasUnresolvedDifferences();

    /**
     * Makes every difference take the new version's value when the entity is updated.
     */
    void setToOverwriteAll();

    /**
     * Applies the differences that do not keep the existing value, checks the changed entity with
     * the validator and saves it with the given operations.
     */
    void updateExistingEntity(MTBulkOperations ops, Consumer<T> validator);

    /**
     * Rewrites the plug-in data of the updated entity with the given function, for example to
     * map its languages.
     */
    void updatePluginData(Function<MTPluginDataOperations.Data, MTPluginDataOperations.Data> languageUpdater);
}
