/*
 * Buffers edits to an attribute type in memory and writes them to the wrapped delegate only when
 * save is called. The constructor copies the delegate's input type, data type, icon, symbol-type
 * connections, model connection, and the title, summary and refinement for each of the store's
 * current languages. Setters and most getters work only on these copies. ID, UUID, last-modified,
 * history, visibility, remove and clearData pass straight to the delegate. save first expands the
 * delegate, then pushes the buffered values, and only then calls the delegate's own save.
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
 * Wrapper class for {@link MTAttributeType}s, to allow delaying save.
 */
class AttributeTypeWrapper implements MTAttributeType {

    private final Map<MTLanguageHeader, String> titles;
    /**
     * Languages whose title was set through the wrapper since the last save. Only these titles are
     * written back, and the set is emptied at the end of save.
     */
    private final Set<MTLanguageHeader> editedTitles;
    private final Map<MTLanguageHeader, String> summaries;
    private final Map<MTLanguageHeader, String> refinements;
    private final Map<SymbolType, Integer> connectedSymbolTypes;
    private final MTStore store;

    private boolean isConnectedToModels;
    private int connectedToModelPosition;
    private String inputType;
    private String dataType;
    private URL iconURL;
    /**
     * Not final because expand replaces it with the delegate's expanded form.
     */
    private MTAttributeType delegate;

    public AttributeTypeWrapper(MTAttributeType delegate, MTStore store) {
        this.delegate = delegate;
        this.store = store;
        titles = new HashMap<>();
        editedTitles = new HashSet<>();
        summaries = new HashMap<>();
        refinements = new HashMap<>();
        inputType = delegate.getInputType();
        dataType = delegate.getDataType();
        iconURL = delegate.getIconURL();
        // A shallow copy, so connecting or removing symbol types here leaves the delegate's map
        // unchanged until save compares the two.
        connectedSymbolTypes = new HashMap<>(delegate.getConnectedSymbolTypes());
        // Only the current languages are loaded, so the per-language getters return null for any
        // other language until a value is set for it.
        for (final MTLanguage lang : store.getCurrentLanguages()) {
            titles.put(lang, delegate.getTitle(lang));
            summaries.put(lang, delegate.getSummary(lang));
            refinements.put(lang, delegate.getRefinement(lang));
        }
        isConnectedToModels = delegate.isConnectedToModels();
        // When not connected, the position is -1, the same value that removeFromModels stores.
        if (isConnectedToModels) {
            connectedToModelPosition = delegate.getConnectedToModelPosition();
        } else {
            connectedToModelPosition = -1;
        }
    }

    public MTAttributeType getDelegate() {
        return delegate;
    }

    @Override
    public void setLastModified(Date lastModified) {
        delegate.setLastModified(lastModified);
    }

    public void setTitle(final String title) {
        setTitle(store.getCurrentLanguage(), title);
    }

    @Override
    public void setTitle(MTLanguageHeader language, final String title) {
        titles.put(language, title);
        editedTitles.add(language);
    }

    public void setRefinement(final String refinement) {
        setRefinement(store.getCurrentLanguage(), refinement);
    }

    @Override
    public void setRefinement(MTLanguageHeader language, String refinement) {
        refinements.put(language, refinement);
    }

    public void setSummary(final String summary) {
        summaries.put(store.getCurrentLanguage(), summary);
    }

    @Override
    public void setSummary(MTLanguageHeader language, final String summary) {
        summaries.put(language, summary);
    }

    @Override
    public void setInputType(final String inputType) {
        // An empty input type becomes "rich-text-editor" when the buffered data type is
        // "se.pelrabex.rich.text". Because the check reads the buffered data type, call
        // setDataType before setInputType for a changed data type to count. A null input type
        // throws NullPointerException at isEmpty.
        if (inputType.isEmpty() && dataType.equals("se.pelrabex.rich.text")) {
            this.inputType = "rich-text-editor";
        } else {
            this.inputType = inputType;
        }
    }

    @Override
    public void setDataType(final String dataType) {
        this.dataType = dataType;
    }

    @Override
    public void setIconURL(final URL iconURL) {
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
        // Returns the live buffered map, so changes made by callers are what save later compares
        // against the delegate.
        return connectedSymbolTypes;
    }

    @Override
    public void connectToSymbolType(final SymbolType type) {
        // -1 is the position stored when none is given, matching connectToModels().
        connectedSymbolTypes.put(type, -1);
    }

    @Override
    public void connectToSymbolType(final SymbolType type, final int pos) {
        connectedSymbolTypes.put(type, pos);
    }

    @Override
    public void connectToModels() {
        isConnectedToModels = true;
        connectedToModelPosition = -1;
    }

    @Override
    public void connectToModels(final int pos) {
        isConnectedToModels = true;
        connectedToModelPosition = pos;
    }

    @Override
    public void removeFromSymbolType(final SymbolType type) {
        connectedSymbolTypes.remove(type);
    }

    @Override
    public void removeFromModels() {
        isConnectedToModels = false;
        connectedToModelPosition = -1;
    }

    @Override
    public void save() throws MTAccessException {
        // The delegate is replaced by its expanded form first, so every write below goes to that
        // object.
        expand();
        delegate.setDataType(dataType);
        delegate.setInputType(inputType);
        delegate.setIconURL(iconURL);
        // Summaries and refinements loaded in the constructor are written back for every current
        // language even when unchanged. Titles are written only when they were edited.
        for (MTLanguage lang : store.getCurrentLanguages()) {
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
        // The model connection is changed only when its on/off state or position differs from the
        // delegate's.
        if (isConnectedToModels && (!delegate.isConnectedToModels()
                || delegate.getConnectedToModelPosition() != connectedToModelPosition)) {
            delegate.connectToModels(connectedToModelPosition);
        } else if (!isConnectedToModels && delegate.isConnectedToModels()) {
            delegate.removeFromModels();
        }
        // The connections are synced as a diff. For example, delegate {A=1, B=2} and wrapper {B=3,
        // C=-1} remove A, connect B at 3 and connect C at -1.
        if (!connectedSymbolTypes.equals(delegate.getConnectedSymbolTypes())) {
            Map<SymbolType, Integer> existing = delegate
                    .getConnectedSymbolTypes();
            // Types to remove are collected first, so the delegate is not changed while its key
            // set is being iterated.
            List<SymbolType> removed = new ArrayList<>();
            for (SymbolType t : existing.keySet()) {
                if (!connectedSymbolTypes.containsKey(t)) {
                    removed.add(t);
                }
            }
            for (SymbolType t : removed) {
                delegate.removeFromSymbolType(t);
            }
            for (SymbolType t : connectedSymbolTypes.keySet()) {
                Integer newPosition = connectedSymbolTypes.get(t);
                // For a type missing from the delegate, existing.get returns null, the comparison
                // is false, and the type gets connected.
                if (!newPosition.equals(existing.get(t))) {
                    delegate.connectToSymbolType(t, newPosition);
                }
            }
        }
        // Cleared so that a later save writes only titles edited after this one.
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
        delegate = delegate.expand();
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

    public void setVisibility(ModelType modelType, Type connectionType,
            boolean visible) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isVisible(ModelType modelType, Type connectionType) {
        return delegate.isVisible(modelType, connectionType);
    }

    @Override
    public void clearData() throws MTAccessException {
        delegate.clearData();
    }

    @Override
    public int hashCode() {
        // Hash and equality follow the delegate. Two wrappers around equal delegates are equal,
        // but a wrapper never equals a bare delegate because the classes differ.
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
