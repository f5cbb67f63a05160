/*
 * Suggests what automatic placement should create next from a symbol in an information or concept
 * model. getPreferredOutputs looks up the INFO_ENTITY symbol type and a model-specific edge type
 * in the bound extension. When both exist, it offers one forward output pairing them; the source
 * symbol and direction are not consulted.
 */
package se.pelrabex.mt.infomodeling.rules;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.rule.MethodSupport;
import se.pelrabex.extensions.type.rule.PreferredOutput;

/**
 * Simple supports for automatic placement.
 *
 * @see InfoLookAndFeel
 */
public class InfoMethodSupport implements MethodSupport {
    private final ModelExtension ext;
    private final ModelType modelType;

    public InfoMethodSupport(ModelExtension ext, ModelType modelType) {
        this.ext = ext;
        this.modelType = modelType;
    }

    @Override
    public Insets getDistanceToNewSymbol() {
        // New symbols are placed 50 units away on every side.
        return new Insets(50, 50, 50, 50);
    }

    @Override
    public List<PreferredOutput> getPreferredOutputs(SymbolType source, Direction direction) {
        List<PreferredOutput> outputs = new ArrayList<>();
        SymbolType sType = findSymbolType();
        EdgeType eType = findEdgeType();
        // A null extension, or a model type without a matching edge such as a dimension model,
        // leaves the list empty.
        if (sType != null && eType != null) {
            outputs.add(new PreferredOutput() {
                @Override
                public SymbolType getTargetSymbolType() {
                    return sType;
                }

                @Override
                public EdgeType getEdgeType() {
                    return eType;
                }

                @Override
                public boolean isReverse() {
                    return false;
                }
            });
        }
        return outputs;
    }

    private SymbolType findSymbolType() {
        if (ext != null) {
            for (SymbolType type : ext.getSymbolTypes()) {
                if ("INFO_ENTITY".equals(type.getID())) {
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * Information models pick the ONE_TO_MANY edge and concept models pick CONCEPT_RELATION_TO;
     * the first match in the extension's edge order wins.
     */
    private EdgeType findEdgeType() {
        if (ext != null) {
            for (EdgeType type : ext.getEdgeTypes()) {
                if ("INFORMATION_MODEL".equals(modelType.getID()) &&
                        "ONE_TO_MANY".equals(type.getID())) {
                    return type;
                }
                if ("CONCEPT_MODEL".equals(modelType.getID()) &&
                        "CONCEPT_RELATION_TO".equals(type.getID())) {
                    return type;
                }
            }
        }
        return null;
    }
}
