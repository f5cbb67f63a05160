package se.pelrabex.extensions.xml;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Finds the types and routers that repository XML refers to by ID.
 */
public interface TypeResolver {

    ModelType getModelType(String typeID);

    SymbolType getSymbolType(String typeID);

    SymbolVariant getSymbolVariant(String typeID, String variantID);

    EdgeType getEdgeType(String typeID);

    EdgeRouter getEdgeRouter(String routerID);
}
