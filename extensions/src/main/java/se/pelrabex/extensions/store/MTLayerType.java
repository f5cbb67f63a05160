package se.pelrabex.extensions.store;

import java.net.URL;
import java.util.Set;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

public interface MTLayerType extends MTLayerTypeHeader, MTNamedObject {
    MTLayerType expand() throws MTAccessException;

    Set<SymbolType> getSymbolTypes();

    int getZOrder();

    boolean isTranslated(MTLanguage language);

    void remove() throws MTAccessException;

    void save();

    void save(boolean applyRules) throws MTAccessException;

    void setIconURL(URL iconURL);

    void setModelType(ModelType modelType);

    void setSymbolTypes(Set<SymbolType> types);

    void setTitle(String title);

    void setTitle(MTLanguage language, String title);

    void setTranslated(MTLanguage language, boolean translated);

    void setZOrder(int zOrder);
}
