package se.pelrabex.extensions.type.rule;

import java.util.Collection;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Plug-in service that decides what may be placed, connected, copied, changed and removed in the
 * models of the types it applies to.
 */
public interface ModelingRules {

    /**
     * The answer of a rule.
     */
    public interface Result {

        boolean isOk();

        /**
         * @return why the rule refused, for the user
         */
        String getFailMessage();
    }

    boolean applyTo(ModelType modelType);

    Result acceptSymbol(ModelType modelType, SymbolType symbolType);

    Result acceptRelation(ModelType modelType, EdgeType edgeType);

    /**
     * May the symbol be placed in the model?
     */
    Result accept(MTCompleteModel model, MTSymbol symbol);

    /**
     * May the two vertices be connected with an edge of the type?
     */
    Result accept(MTCompleteModel model, EdgeType edgeType, MTCompleteVertex from, MTCompleteVertex to);

    Result acceptTypeChange(SymbolVariant newVariant, MTCompleteVertex toChangeVariantOf);

    Result acceptTypeChange(MTModelHeader model, ModelType newType);

    /**
     * May the vertices and edges of the model be copied?
     */
    Result acceptMakingCopiesOf(MTCompleteModel model, Collection<MTCompleteVertex> vertices,
            Collection<MTCompleteEdge> edges);

    /**
     * May the copied vertices and edges be pasted into the model?
     */
    Result acceptCopiesOf(MTCompleteModel model, Collection<MTCompleteVertex> vertices,
            Collection<MTCompleteEdge> edges);

    Result canRemove(MTCompleteModel model, Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges);

    /**
     * Lets the rules add to or take from what is about to be removed.
     */
    default void modifyRemovedContent(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges) {
    }
}
