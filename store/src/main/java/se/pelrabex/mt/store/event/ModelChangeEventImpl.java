package se.pelrabex.mt.store.event;

import java.util.Collection;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.event.ModelChangeEvent;

/**
 * A change to a model. The kind tells what changed: 0 a breakdown was created and 1 removed (from
 * the symbol or edge), 2 the model was saved, 3 one attribute was saved, 4 symbols were replaced,
 * 5 the owning symbol of a vertex changed.
 */
public class ModelChangeEventImpl implements ModelChangeEvent {

    private final int kind;
    private final MTModelHeader model;
    private MTSymbolHeader symbol;
    private MTEdgeHeader edge;
    private MTAttributeType attributeType;
    private String attributeData;
    private Collection<MTSymbolHeader> replacedSymbols;
    private MTCompleteVertex vertex;

    public ModelChangeEventImpl(int kind, MTModelHeader model) {
        this.kind = kind;
        this.model = model;
    }

    /**
     * A breakdown change or a save; the symbol or the edge may be null.
     */
    public ModelChangeEventImpl(int kind, MTModelHeader model, MTSymbolHeader symbol, MTEdgeHeader edge) {
        this(kind, model);
        this.symbol = symbol;
        this.edge = edge;
    }

    /**
     * @param attributeData the saved data, "" when the attribute was removed
     */
    public ModelChangeEventImpl(int kind, MTModelHeader model, MTAttributeType attributeType, String attributeData) {
        this(kind, model);
        this.attributeType = attributeType;
        this.attributeData = attributeData;
    }

    /**
     * @param replacedSymbols the symbols that were replaced
     * @param replaceWith the symbol that replaced them
     */
    public ModelChangeEventImpl(int kind, MTModelHeader model, Collection<MTSymbolHeader> replacedSymbols,
            MTSymbolHeader replaceWith) {
        this(kind, model);
        this.replacedSymbols = replacedSymbols;
        this.symbol = replaceWith;
    }

    /**
     * A change to one vertex; the model is the vertex's model.
     */
    public ModelChangeEventImpl(int kind, MTCompleteVertex vertex) {
        this(kind, vertex.getModel());
        this.vertex = vertex;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ModelChangeEvent[").append(kind);
        sb.append(", model=").append(model == null ? null : model.getUUID());
        if (symbol != null) {
            sb.append(", symbol=").append(symbol.getUUID());
        }
        if (edge != null) {
            sb.append(", edge=").append(edge.getID());
        }
        if (attributeType != null) {
            sb.append(", attribute=").append(attributeType.getUUID()).append('=').append(attributeData);
        }
        if (replacedSymbols != null) {
            sb.append(", replaced=").append(replacedSymbols.size());
        }
        if (vertex != null) {
            sb.append(", vertex=").append(vertex.getUUID());
        }
        return sb.append(']').toString();
    }
}
