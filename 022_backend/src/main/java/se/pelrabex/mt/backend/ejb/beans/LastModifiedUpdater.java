/*
 * Static helpers that stamp modification data onto entities by calling setters only; nothing is
 * saved here, so the change reaches the database only if the caller's entities are persisted.
 * touchModel and touchSymbol also record the modifying user and set the history-edited flag. They
 * then pass the same timestamp on to the repository.
 */
package se.pelrabex.mt.backend.ejb.beans;

import java.time.Instant;

import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolEntity;
import se.pelrabex.mt.backend.web.db.entities.UserEntity;

public final class LastModifiedUpdater {

    private LastModifiedUpdater() {
    }

    public static void touchRepository(RepositoryEntity repository, Instant timestamp) {
        repository.setLastModifiedDate(timestamp);
    }

    /**
     * One timestamp is used for both the model and its repository, so the two last-modified dates
     * stay equal.
     */
    public static void touchModel(RepositoryEntity repository, ChartModelEntity model,
            UserEntity modifiedBy, Instant timestamp) {
        model.setLastModified(timestamp);
        model.setLastModifiedBy(modifiedBy);
        model.setHistoryEdited(true);
        touchRepository(repository, timestamp);
    }

    public static void touchSymbol(RepositoryEntity repository, SymbolEntity symbol,
            UserEntity modifiedBy, Instant timestamp) {
        symbol.setLastModified(timestamp);
        symbol.setLastModifiedBy(modifiedBy);
        symbol.setHistoryEdited(true);
        touchRepository(repository, timestamp);
    }
}
