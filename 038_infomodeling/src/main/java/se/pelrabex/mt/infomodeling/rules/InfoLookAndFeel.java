/*
 * Supplies look-and-feel answers for information, concept and dimension models. Each query first
 * checks whether the symbol is of a retained core type, which is either handed to the bound core
 * look and feel or answered with null. Otherwise it checks whether the symbol belongs to one of
 * the three supported model types, which get this class's own answer, and anything else gets null.
 * Collaborators arrive through bind/unbind pairs that store into atomic references, and
 * getMethodSupport passes the bound info extension on to InfoMethodSupport.
 */
package se.pelrabex.mt.infomodeling.rules;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.MethodSupport;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;

/**
 * Look and feel for information, concept and dimension models. The handling of
 * retained core symbols is delegated to the core look and feel.
 */
public class InfoLookAndFeel implements ModelingLookAndFeel {
    /**
     * Symbol type IDs matched against vertex and variant type IDs; label questions for these are
     * forwarded to coreLAF.
     */
    public static final List<String> RETAINED_CORE_TYPES = Arrays.asList(
            "TEXT",
            "PROBLEM",
            "POSSIBILITY",
            "RISK",
            "STRENGTH",
            "WEAKNESS",
            "WEB_COMPONENT",
            "NOTE");

    /**
     * Each unbind clears its reference to null whatever service is passed in; coreLAF must be
     * bound before label queries on retained types, which dereference it.
     */
    private final AtomicReference<MTDataProvider> dataProvider = new AtomicReference<>();
    private final AtomicReference<ModelingLookAndFeel> coreLAF = new AtomicReference<>();
    private final AtomicReference<ModelExtension> infoExtension = new AtomicReference<>();

    protected void bindDataProvider(MTDataProvider dataProvider) {
        this.dataProvider.set(dataProvider);
    }

    protected void unbindDataProvider(MTDataProvider dataProvider) {
        this.dataProvider.set(null);
    }

    protected void bindCoreLAF(ModelingLookAndFeel coreLAF) {
        this.coreLAF.set(coreLAF);
    }

    protected void unbindCoreLAF(ModelingLookAndFeel coreLAF) {
        this.coreLAF.set(null);
    }

    protected void bindInfoExtension(ModelExtension infoExtension) {
        this.infoExtension.set(infoExtension);
    }

    protected void unbindInfoExtension(ModelExtension infoExtension) {
        this.infoExtension.set(null);
    }

    @Override
    public boolean supportsModel(ModelType modelType) {
        return "INFORMATION_MODEL".equals(modelType.getID()) ||
            "CONCEPT_MODEL".equals(modelType.getID()) ||
            "DIMENSION_MODEL".equals(modelType.getID());
    }

    @Override
    public Boolean isLabelVisible(MTCompleteVertex vertex) {
        if (RETAINED_CORE_TYPES.contains(vertex.getType().getID())) {
            return coreLAF.get().isLabelVisible(vertex);
        } else if (supportsModel(vertex.getModel().getType())) {
            // Vertices in a supported model that are not retained core types keep their labels
            // hidden.
            return false;
        } else {
            return null;
        }
    }

    @Override
    public Boolean isLabelHideable(MTCompleteVertex vertex) {
        if (RETAINED_CORE_TYPES.contains(vertex.getType().getID())) {
            return coreLAF.get().isLabelHideable(vertex);
        } else if (supportsModel(vertex.getModel().getType())) {
            return false;
        } else {
            return null;
        }
    }

    @Override
    public Dimension getDefaultSize(MTCompleteModel model, SymbolVariant variant) {
        if (RETAINED_CORE_TYPES.contains(variant.getType().getID())) {
            // core extension
            return null;
        }
        String id = variant.getID();
        if ("INFO_AREA".equals(id) || "INFO_FRAME".equals(id) ||
                "INFO_GROUP".equals(id)) {
            // container symbols have no default size
            return null;
        } else if (supportsModel(model.getType())) {
            // Every other symbol in a supported model defaults to a 110 by 110 square.
            return new Dimension(110, 110);
        }
        return null;
    }

    @Override
    public Boolean isSizeEditable(MTCompleteVertex vertex) {
        if (supportsModel(vertex.getModel().getType())) {
            return true;
        }
        return null;
    }

    @Override
    public MethodSupport getMethodSupport(MTCompleteModel model) {
        if (supportsModel(model.getType())) {
            return new InfoMethodSupport(infoExtension.get(), model.getType());
        }
        return null;
    }

    @Override
    public Rectangle getPasteBounds(MTCompleteModel source, MTCompleteVertex pastedVertex) {
        if (supportsModel(source.getType())) {
            // Within the same model the pasted bounds are kept; when pasted from another model,
            // the vertex is resized to the default size around the same centre.
            if (source.equals(pastedVertex.getModel())) {
                return pastedVertex.getBounds();
            } else {
                Rectangle current = pastedVertex.getBounds();
                Dimension size = getDefaultSize(
                        pastedVertex.getModel(),
                        pastedVertex.getVariant());
                if (size != null) {
                    // Example: bounds at 0,0 sized 200 by 150 with default 110 by 110 give x =
                    // (200-110)/2 = 45 and y = (150-110)/2 = 20, keeping the centre; integer
                    // division rounds toward zero.
                    int x = current.x + ((current.width - size.width) / 2);
                    int y = current.y + ((current.height - size.height) / 2);
                    return new Rectangle(x, y, size.width, size.height);
                } else {
                    // Container and retained types have no default size, so their pasted bounds
                    // stay as they were.
                    return pastedVertex.getBounds();
                }
            }
        }
        return null;
    }

    @Override
    public Pattern getPattern(ModelType type, SymbolVariant start, SymbolVariant end) {
        return null;
    }

    /**
     * Placing an area, frame or group symbol marks the vertex as a holder; other variants get no
     * action.
     */
    @Override
    public Runnable getPlaceAction(MTCompleteVertex vertex) {
        String id = vertex.getVariant().getID();
        if ("INFO_AREA".equals(id) || "INFO_FRAME".equals(id) || "INFO_GROUP".equals(id)) {
            return () -> vertex.setHolder(true);
        } else {
            return null;
        }
    }
}
