/*
 * Editable attribute type of a repository. It adds to its header the connections to models and
 * symbol types, with an optional position, visibility per model type and connected type, and
 * per-language titles, summaries and refinements. clearData, remove, removeRefinementValues and
 * save declare MTAccessException. The inherited setUuid throws UnsupportedOperationException
 * unless an implementation overrides it.
 */
package se.pelrabex.extensions.store;

import java.net.URL;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.Type;

/**
 * An attribute type of a repository.
 */
public interface MTAttributeType extends MTAttributeTypeHeader, MTNamedObject, MTHistoryEnabled, AssignableUUID {

    void clearData() throws MTAccessException;

    void connectToModels();

    void connectToModels(int pos);

    void connectToSymbolType(SymbolType type);

    void connectToSymbolType(SymbolType type, int pos);

    MTAttributeType expand() throws MTAccessException;

    Map<SymbolType, Integer> getConnectedSymbolTypes();

    int getConnectedToModelPosition();

    String getInputType();

    String getSummary(MTLanguageHeader language);

    boolean isConnectedToModels();

    /**
     * Visibility is asked and set for a pair of model type and connected type, not for the
     * attribute type as a whole.
     */
    boolean isVisible(ModelType context, Type type);

    void remove() throws MTAccessException;

    void removeFromModels();

    void removeFromSymbolType(SymbolType type);

    void removeRefinementValues(Set<String> removedKeys) throws MTAccessException;

    void save() throws MTAccessException;

    void setDataType(String dataType);

    void setIconURL(URL iconURL);

    void setInputType(String inputType);

    void setLastModified(Date lastModified);

    void setRefinement(String refinement);

    void setRefinement(MTLanguageHeader language, String refinement);

    void setSummary(String summary);

    void setSummary(MTLanguageHeader language, String summary);

    void setTitle(String title);

    void setTitle(MTLanguageHeader language, String title);


    void setVisibility(ModelType modelType, Type connectionType, boolean visible);
}
