/*
 * Holds a layer type read from an import file in memory, without a stored id. createRealLayerType
 * creates the matching layer type in the current repository under the same UUID. It copies the
 * z-order, icon, model type, symbol types and a title for each current language. Titles are kept
 * by language UUID. A lookup falls back first to the current language, then to any stored title,
 * then to "New layer".
 */
package se.pelrabex.mt.imp;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.tools.URLS;

public class ImportLayerType implements MTLayerType {

    private final MTStore store;
    private final String uuid;
    private int zOrder;
    private URL iconURL;
    private ModelType modelType;
    private Set<SymbolType> symbolTypes = new HashSet<>();
    /**
     * Keyed by language UUID, so any MTLanguage or MTLanguageHeader with the same UUID finds the
     * entry.
     */
    private final Map<String, String> titles = new HashMap<>();

    public ImportLayerType(MTStore store, String uuid) {
        this.store = store;
        this.uuid = uuid;
    }

    @Override
    public void setIconURL(URL iconURL) {
        this.iconURL = iconURL;
    }

    @Override
    public void setModelType(ModelType modelType) {
        this.modelType = modelType;
    }

    @Override
    public void setSymbolTypes(Set<SymbolType> types) {
        // The given set is kept itself, so later changes to it show through getSymbolTypes and
        // reach the created layer type.
        this.symbolTypes = types;
    }

    public void setTitle(String title) {
        setTitle(store.getCurrentLanguage(), title);
    }

    @Override
    public void setTitle(MTLanguage lang, String title) {
        titles.put(lang.getUUID(), title);
    }

    @Override
    public void setZOrder(int zOrder) {
        this.zOrder = zOrder;
    }

    public MTLayerType expand() throws MTAccessException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long getID() {
        // Always 0, since this object has no stored id.
        return 0;
    }

    @Override
    public URL getIconURL() {
        // Falls back to the stock layers icon when none was set; createRealLayerType passes the
        // raw field, which may be null.
        return iconURL == null ? URLS.createURL("icon:t16/layers.png") : iconURL;
    }

    @Override
    public ModelType getModelType() {
        return modelType;
    }

    @Override
    public Set<SymbolType> getSymbolTypes() {
        return symbolTypes;
    }

    @Override
    public String getTitle() {
        return getTitle(store.getCurrentLanguage());
    }

    public String getTitle(MTLanguageHeader language) {
        String title = titles.get(language.getUUID());
        if (title == null) {
            // use current language as fallback
            title = titles.get(store.getCurrentLanguage().getUUID());
        }
        // If neither the requested nor the current language has a title, any stored title is used.
        // For example, with a title only for language A, asking for B while C is current gives A's
        // title. With several titles the choice follows HashMap order, which is unspecified.
        return title != null ? title : titles.isEmpty() ? "New layer" : titles.values().iterator().next();
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    public int getZOrder() {
        return zOrder;
    }

    public void remove() throws MTAccessException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void save(boolean applyRules) throws MTAccessException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setTranslated(MTLanguage lang, boolean translated) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isBackgroundLayerType() {
        return false;
    }

    public boolean isTranslated(MTLanguage lang) {
        return true;
    }

    public MTLayerType createRealLayerType(Map<String, MTLanguage> languageMapping) {
        // The real layer type reuses this object's UUID, so references by that UUID point at the
        // created type.
        MTLayerType type = store.getCurrentRepository().createLayerType(getUUID());
        type.setZOrder(zOrder);
        type.setIconURL(iconURL);
        type.setModelType(modelType);

        // fixme: don't use simple assignment since symbol types may have been remapped
        type.setSymbolTypes(symbolTypes);

        // Each of the store's current languages gets a title through getTitle, so a language
        // without its own title receives the fallback.
        for (MTLanguage lang : store.getCurrentLanguages()) {
            type.setTitle(lang, getTitle(lang));
        }

        return type;
    }
}
