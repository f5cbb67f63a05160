/*
 * Keeps a local working copy of an attribute type's editable properties (per-language titles,
 * summaries and refinements, data and input type, icon, and model and symbol-type connections),
 * copied from a delegate when built. Edits change only these fields until save pushes them to the
 * delegate. save first swaps in the expanded delegate, then writes the plain fields and
 * per-language texts, then sends only connection changes, then calls the delegate's own save.
 * Identity, history, last-modified, visibility and data removal go straight to the delegate, and
 * equality and hashing follow the delegate too.
 */
package se.pelrabex.mt.attributeeditor;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTHistory;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.Type;

/**
 * A wrapper that allows to commit changes to an attribute type lazily
 */
class AttributeTypeWrapper implements MTAttributeType {

    private final Map<MTLanguageHeader, String> titles;
    /**
     * Languages whose title was set since the last save; save writes titles only for these
     * languages, then empties the set.
     */
    private final Set<MTLanguageHeader> editedTitles;
    private final Map<MTLanguageHeader, String> summaries;
    private final Map<MTLanguageHeader, String> refinements;
    /**
     * Symbol type mapped to its position; connectToSymbolType without a position stores -1.
     */
    private final Map<SymbolType, Integer> connectedSymbolTypes;
    private final MTStore store;
    private boolean isConnectedToModels;
    /**
     * Set to -1 whenever the type is not connected to models, or is connected without an explicit
     * position.
     */
    private int connectedToModelPosition;
    private String inputType;
    private String dataType;
    private URL iconURL;
    /**
     * Not final because expand() replaces it with the expanded delegate.
     */
    private MTAttributeType delegate;

    public AttributeTypeWrapper(MTAttributeType delegate, MTStore store) {
        this.delegate = delegate;
        this.store = store;

        this.titles = new HashMap<>();
        this.editedTitles = new HashSet<>();

        this.summaries = new HashMap<>();
        this.refinements = new HashMap<>();

        inputType = delegate.getInputType();
        dataType = delegate.getDataType();
        iconURL = delegate.getIconURL();

        // A copy, so connection edits stay local until save compares this map with the delegate's.
        connectedSymbolTypes = new HashMap<>(delegate.getConnectedSymbolTypes());

        // Only languages current at construction are copied, so getters return null for any other
        // language until a setter fills it in.
        for (MTLanguage lang : store.getCurrentLanguages()) {
            titles.put(lang, delegate.getTitle(lang));
            summaries.put(lang, delegate.getSummary(lang));
            refinements.put(lang, delegate.getRefinement(lang));
        }

        isConnectedToModels = delegate.isConnectedToModels();
        if (isConnectedToModels) {
            connectedToModelPosition = delegate.getConnectedToModelPosition();
        } else {
            connectedToModelPosition = -1;
        }
    }

    public MTAttributeType getDelegate() {
        return this.delegate;
    }

    @Override
    public void setLastModified(Date lastModified) {
        delegate.setLastModified(lastModified);
    }

    public void setTitle(String title) {
        // Resolves the current language at call time and records the edit like the two-argument
        // form.
        setTitle(store.getCurrentLanguage(), title);
    }

    @Override
    public void setTitle(MTLanguageHeader language, String title) {
        titles.put(language, title);
        // Marks the language so that save writes this title back.
        editedTitles.add(language);
    }

    public void setRefinement(String refinement) {
        setRefinement(store.getCurrentLanguage(), refinement);
    }

    @Override
    public void setRefinement(MTLanguageHeader language, String refinement) {
        refinements.put(language, refinement);
    }

    /**
     * No edit tracking is needed, because save writes every summary the map holds.
     */
    public void setSummary(String summary) {
        summaries.put(store.getCurrentLanguage(), summary);
    }

    @Override
    public void setSummary(MTLanguageHeader language, String summary) {
        summaries.put(language, summary);
    }

    @Override
    public void setInputType(String inputType) {
        // rich text without an explicit input type gets the rich text editor
        if (inputType.isEmpty() && dataType.equals("se.pelrabex.rich.text")) {
            this.inputType = "rich-text-editor";
        } else {
            this.inputType = inputType;
        }
    }

    @Override
    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    @Override
    public void setIconURL(URL iconURL) {
        this.iconURL = iconURL;
    }

    @Override
    public boolean isConnectedToModels() {
        return isConnectedToModels;
    }

    @Override
    public int getConnectedToModelPosition() {
        return connectedToModelPosition;
    }

    @Override
    public Map<SymbolType, Integer> getConnectedSymbolTypes() {
        // Returns the live working map, so changes made through it are part of what save compares
        // and writes.
        return connectedSymbolTypes;
    }

    @Override
    public void connectToSymbolType(SymbolType type) {
        connectedSymbolTypes.put(type, -1);
    }

    @Override
    public void connectToSymbolType(SymbolType type, int pos) {
        connectedSymbolTypes.put(type, pos);
    }

    @Override
    public void connectToModels() {
        isConnectedToModels = true;
        connectedToModelPosition = -1;
    }

    @Override
    public void connectToModels(int pos) {
        isConnectedToModels = true;
        connectedToModelPosition = pos;
    }

    @Override
    public void removeFromSymbolType(SymbolType type) {
        connectedSymbolTypes.remove(type);
    }

    @Override
    public void removeFromModels() {
        isConnectedToModels = false;
        connectedToModelPosition = -1;
    }

    @Override
    public void save() throws MTAccessException {
        // Swaps in the expanded delegate before any write, so every write and the final save go to
        // the object that expand returned.
        expand();
        delegate.setDataType(dataType);
        delegate.setInputType(inputType);
        delegate.setIconURL(iconURL);

        for (MTLanguage lang : store.getCurrentLanguages()) {
            // Refinement and summary are written for every current language that the wrapper
            // holds, even when unchanged; a language added since the wrapper was built keeps the
            // delegate's values. Title is written only if setTitle was called for that language.
            if (refinements.containsKey(lang)) {
                delegate.setRefinement(lang, refinements.get(lang));
            }
            if (summaries.containsKey(lang)) {
                delegate.setSummary(lang, summaries.get(lang));
            }
            if (editedTitles.contains(lang)) {
                delegate.setTitle(lang, titles.get(lang));
            }
        }

        // The models connection is pushed to the delegate only when the connected state or the
        // position differs from it.
        if (isConnectedToModels && (!delegate.isConnectedToModels()
                || delegate.getConnectedToModelPosition() != connectedToModelPosition)) {
            delegate.connectToModels(connectedToModelPosition);
        } else if (!isConnectedToModels && delegate.isConnectedToModels()) {
            delegate.removeFromModels();
        }

        // Sends changes only when the maps differ: removals first, then a connect for each entry
        // that is new or whose position changed. Example: delegate {A:0, B:1} and wrapper {B:2,
        // C:-1} remove A, connect B at 2 and connect C at -1.
        if (!connectedSymbolTypes.equals(delegate.getConnectedSymbolTypes())) {
            Map<SymbolType, Integer> existing = delegate.getConnectedSymbolTypes();
            // Removed keys are collected first, so the delegate is only changed after iteration
            // over its map has finished.
            List<SymbolType> removed = new ArrayList<>();

            for (SymbolType key : existing.keySet()) {
                if (!connectedSymbolTypes.containsKey(key)) {
                    removed.add(key);
                }
            }

            for (SymbolType rem : removed) {
                delegate.removeFromSymbolType(rem);
            }

            for (SymbolType added : connectedSymbolTypes.keySet()) {
                Integer newPosition = connectedSymbolTypes.get(added);
                // existing.get returns null for a symbol type the delegate lacks, so equals is
                // false and the type gets connected.
                if (!newPosition.equals(existing.get(added))) {
                    delegate.connectToSymbolType(added, newPosition);
                }
            }
        }
        // Titles have now been written; a later save rewrites a title only if it is set again.
        editedTitles.clear();
        delegate.save();
    }

    @Override
    public void remove() throws MTAccessException {
        delegate.remove();
    }

    @Override
    public long getID() {
        return delegate.getID();
    }

    @Override
    public String getUUID() {
        return delegate.getUUID();
    }

    @Override
    public Date getLastModified() {
        return delegate.getLastModified();
    }

    public String getTitle() {
        // Null when the current language was not current at construction and no title has been set
        // for it since.
        return titles.get(store.getCurrentLanguage());
    }

    @Override
    public String getTitle(MTLanguageHeader language) {
        return titles.get(language);
    }

    public String getSummary() {
        return summaries.get(store.getCurrentLanguage());
    }

    @Override
    public String getSummary(MTLanguageHeader language) {
        return summaries.get(language);
    }

    @Override
    public MTAttributeType expand() throws MTAccessException {
        // Only the delegate is swapped; the wrapper keeps its pending edits and returns itself, so
        // callers keep working on the buffered copy.
        this.delegate = delegate.expand();
        return this;
    }

    @Override
    public String getInputType() {
        return inputType;
    }

    @Override
    public String getDataType() {
        return dataType;
    }

    @Override
    public String getRefinement() {
        return refinements.get(store.getCurrentLanguage());
    }

    @Override
    public String getRefinement(MTLanguageHeader language) {
        return refinements.get(language);
    }

    @Override
    public MTHistory getHistory() {
        return delegate.getHistory();
    }

    @Override
    public URL getIconURL() {
        return iconURL;
    }

    public void setVisibility(ModelType modelType, Type connectionType, boolean visible) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isVisible(ModelType modelType, Type connectionType) {
        // Visibility is read from the delegate, not from the buffered state.
        return delegate.isVisible(modelType, connectionType);
    }

    @Override
    public void clearData() throws MTAccessException {
        delegate.clearData();
    }

    @Override
    public void removeRefinementValues(Set<String> removedKeys) throws MTAccessException {
        // Takes effect on the delegate at once instead of waiting for save.
        delegate.removeRefinementValues(removedKeys);
    }

    @Override
    public int hashCode() {
        // Hashing and equality follow the delegate, so two wrappers around equal delegates are
        // equal whatever edits they hold.
        return delegate.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        return delegate.equals(((AttributeTypeWrapper) obj).delegate);
    }
}
