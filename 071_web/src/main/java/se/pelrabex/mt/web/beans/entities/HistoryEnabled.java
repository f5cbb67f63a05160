/*
 * Lets history code read and set a history path and an edited flag on any implementing entity,
 * such as ExternalDocEntity.
 */
package se.pelrabex.mt.web.beans.entities;

public interface HistoryEnabled {

    public String getHistoryPath();

    public void setHistoryPath(String historyPath);

    public boolean isHistoryEdited();

    public void setHistoryEdited(boolean historyEdited);
}
