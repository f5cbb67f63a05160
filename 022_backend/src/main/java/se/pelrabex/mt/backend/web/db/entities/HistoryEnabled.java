/*
 * Contract for entities with a history path and a history-edited flag.
 */
package se.pelrabex.mt.backend.web.db.entities;

public interface HistoryEnabled {
    String getHistoryPath();

    void setHistoryPath(String historyPath);

    boolean isHistoryEdited();

    void setHistoryEdited(boolean historyEdited);
}
