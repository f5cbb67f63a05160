/*
 * Holds the settings a caller fills in before passing the config to the export service. Apart from
 * the removal-history flag and the content map, every field stays null until its setter is called.
 * The service reads each getter once per export.
 */
package se.pelrabex.mt.exp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.exportservice.MTExportConfig;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.query.MTQuery;

public class MTExportConfigImpl implements MTExportConfig {
    
    private File exportFile;
    private String timestampName;
    private MTTimestamp onlyChangesTimestamp; 
    /**
     * Removal history is exported unless a caller turns it off.
     */
    private boolean exportRemovalHistory = true;
    private List<MTLanguage> languages;
    private Map<Class, MTQuery> content = new HashMap<>();
    
    @Override
    public boolean isExportRemovalHistory() {
        return exportRemovalHistory;
    }

    public void setExportRemovalHistory(boolean exportRemovalHistory) {
        this.exportRemovalHistory = exportRemovalHistory;
    }
    
    @Override
    public File getExportFile() {
        return exportFile;
    }

    public void setExportFile(File exportFile) {
        this.exportFile = exportFile;
    }

    @Override
    public String getTimestampName() {
        return timestampName;
    }

    public void setTimestampName(String name) {
        this.timestampName = name;
    }

    @Override
    public MTTimestamp getOnlyChangesTimestamp() {
        return onlyChangesTimestamp;
    }

    public void setOnlyChangesTimestamp(MTTimestamp timestamp) {
        this.onlyChangesTimestamp = timestamp;
    }

    @Override
    public List<MTLanguage> getLanguages() {
        return languages;
    }

    public void setLanguages(List<MTLanguage> languages) {
        // Stores a copy, so later changes to the caller's list do not reach this config.
        this.languages = new ArrayList<>(languages);
    }
    
    /**
     * A second call for the same type replaces the earlier query. A null query is stored, but the
     * service skips it.
     */
    public void addContent(Class type, MTQuery query) {
        content.put(type, query);
    }

    @Override
    public Map<Class, MTQuery> getContent() {
        // Returns the live map, so changes made through it affect this config directly.
        return content;
    }

}
