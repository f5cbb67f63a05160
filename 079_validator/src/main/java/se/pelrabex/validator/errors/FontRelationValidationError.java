/*
 * Reports a font problem on one relation (edge) of a model and renders it as localized text. Each
 * text method fetches a format pattern from Babel by key and fills it with titles from the edge,
 * its two end symbols and the model. getFont exposes the edge's label font through the
 * FontValidationError interface. When the model instance is replaced, setNewModel swaps in the
 * matching edge from the new model, so later text and font calls read the new data.
 */
package se.pelrabex.validator.errors;

import java.awt.Font;
import java.util.Optional;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.validator.Babel;

public class FontRelationValidationError extends ValidationError implements FontValidationError {
    // The relation causing the error
    protected MTCompleteEdge edge;

    public FontRelationValidationError(MTWorkspace workspace, MTCompleteModel model, MTCompleteEdge edge) {
        super(workspace,model);
        this.edge = edge;
    }

    @Override
    public int getType() {
        return INVALID_RELATION_FONT;
    }

    @Override
    public String toString() {
        String s = Babel.getInstance().getString("fontvalidationerror.relationToString");
        // Arguments go in this order: the base workspace and model text, the edge type name read
        // directly from the type, then the from and to symbol titles.
        return String.format(
                s,
                super.toString(),
                edge.getType().getName(),
                edge.getFrom().getSymbol().getTitle(),
                edge.getTo().getSymbol().getTitle());
    }

    @Override
    public String getShortDescription() {
        StringBuilder sb = new StringBuilder(getErrorType());
        sb.append(", \"").append(getEdge().getTitle()).append("\"");
        return sb.toString();
    }

    @Override
    public String getDescription() {
        String s = Babel.getInstance().getString("fontvalidationerror.relationDescription");
        return String.format(
                s,
                edge.getTitle(),
                edge.getFrom().getSymbol().getTitle(),
                edge.getTo().getSymbol().getTitle(),
                model.getTitle());
    }

    @Override
    public String getErrorType() {
        return Babel.getInstance().getString("fontvalidationerror.relationErrortype");
    }

    @Override
    public Font getFont() {
        return edge.getLabelFont();
    }

    public MTCompleteEdge getEdge() {
        return edge;
    }

    @Override
    public void setNewModel(MTCompleteModel model) {
        super.setNewModel(model);
        // Edges are matched by UUID rather than identity because the new model holds new
        // instances; if none matches, the old edge stays and the text keeps describing it.
        Optional<MTCompleteEdge> newEdge = model.getEdges().stream()
                .filter(vertex -> vertex.getUUID().equals(edge.getUUID())).findFirst();
        newEdge.ifPresent(mtCompleteEdge -> edge = mtCompleteEdge);
    }
}
