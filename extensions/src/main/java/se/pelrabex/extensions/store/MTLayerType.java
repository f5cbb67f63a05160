/*
 * Describes a full layer type of a repository. It has a z-order, the symbol types it allows, a
 * model type, an icon and titles per language, and it can be saved or removed. The no-argument
 * save() passes true to save(boolean), so a call with false is the way to save without applying
 * rules.
 */
package se.pelrabex.extensions.store;

import java.net.URL;
import java.util.Set;

import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * A layer type of a repository.
 */
public interface MTLayerType extends MTLayerTypeHeader, MTNamedObject {

    MTLayerType expand() throws MTAccessException;

    Set<SymbolType> getSymbolTypes();

    int getZOrder();

    boolean isTranslated(MTLanguage language);

    void remove() throws MTAccessException;

    /**
     * Saves the layer type and applies the modeling rules to its layers.
     */
    default void save() throws MTAccessException {
        // Always passes true, so rules are applied. A caller that wants them skipped must call
        // save(false).
        save(true);
    }

    void save(boolean applyRules) throws MTAccessException;

    void setIconURL(URL iconURL);

    void setModelType(ModelType modelType);

    void setSymbolTypes(Set<SymbolType> types);

    void setTitle(String title);

    /**
     * Sets the title for one language. The one-argument setTitle takes no language.
     */
    void setTitle(MTLanguage language, String title);

    void setTranslated(MTLanguage language, boolean translated);

    void setZOrder(int zOrder);
}
