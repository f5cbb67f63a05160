/*
 * Groups model, symbol and edge types under the extension that definedBy returns. Each of the
 * three kinds has an add, a remove and a getter that returns a List, and add and remove report
 * their outcome as a boolean.
 */
package se.pelrabex.extensions.type;

import java.util.List;
import java.util.Locale;

/**
 * A group of model, symbol and edge types that belong together.
 */
public interface ModelFamily {

    String getID();

    String getName();

    String getName(Locale locale);

    ModelExtension definedBy();

    boolean addModelType(ModelType modelType);

    boolean removeModelType(ModelType modelType);

    List<ModelType> getModelTypes();

    boolean addSymbolType(SymbolType symbolType);

    boolean removeSymbolType(SymbolType symbolType);

    List<SymbolType> getSymbolTypes();

    boolean addEdgeType(EdgeType edgeType);

    boolean removeEdgeType(EdgeType edgeType);

    List<EdgeType> getEdgeTypes();
}
