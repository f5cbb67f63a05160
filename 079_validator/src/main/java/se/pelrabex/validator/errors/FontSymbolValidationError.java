/*
 * Reports a font problem on one symbol occurrence (vertex) in a model. Unlike the model-level
 * default, it points revision-lock checks at the vertex's symbol and reports isModel as false, so
 * it is symbol-scoped. Text methods fill Babel patterns with the symbol and model titles, and
 * getFont returns the vertex's label font. setNewModel rebinds the vertex by UUID after the model
 * is replaced.
 */
package se.pelrabex.validator.errors;

import java.awt.Font;
import java.util.Optional;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.validator.Babel;

public class FontSymbolValidationError extends ValidationError implements FontValidationError {
    // The symbol causing the error
    protected MTCompleteVertex vertex;

    public FontSymbolValidationError(MTWorkspace workspace, MTCompleteModel model, MTCompleteVertex vertex) {
        super(workspace,model);
        this.vertex = vertex;
    }

    @Override
    public MTDataObject getLockedDataObject() {
        return vertex.getSymbol();
    }

    @Override
    public boolean isModel() {
        return false;
    }

    @Override
    public int getType() {
        return INVALID_SYMBOL_FONT;
    }

    @Override
    public String toString() {
        String s = Babel.getInstance().getString("fontvalidationerror.symbolToString");
        // The second argument is the model's type name, not the symbol title.
        return String.format(
                s,
                super.toString(),
                model.getType().getName());
    }

    @Override
    public String getShortDescription() {
        StringBuilder sb = new StringBuilder(getErrorType());
        sb.append(", \"").append(getVertex().getSymbol().getTitle()).append("\"");
        return sb.toString();
    }

    @Override
    public String getDescription() {
        String s = Babel.getInstance().getString("fontvalidationerror.symbolDescription");
        return String.format(
                s,
                getVertex().getSymbol().getTitle(),
                model.getTitle());
    }

    @Override
    public String getErrorType() {
        return Babel.getInstance().getString("fontvalidationerror.symbolErrortype");
    }

    public MTCompleteVertex getVertex() {
        return vertex;
    }

    @Override
    public Font getFont() {
        return vertex.getLabelFont();
    }

    @Override
    public void setNewModel(MTCompleteModel model) {
        super.setNewModel(model);
        // The lambda parameter shadows the field, so this.vertex is needed to reach the stored
        // vertex; without it each candidate would be compared with itself and the first vertex
        // would always match.
        Optional<MTCompleteVertex> newVertex = model.getVertices().stream()
                .filter(vertex -> vertex.getUUID().equals(this.vertex.getUUID())).findFirst();
        newVertex.ifPresent(mtCompleteVertex -> vertex = mtCompleteVertex);
    }

}
