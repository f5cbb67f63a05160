/*
 * Supplies sizing, paste placement, placement actions and connection hints for models whose type
 * ID is BPMN_MODEL, and returns null for other models. Every model-dependent method checks
 * supportsModel first. Two model extensions are bound and unbound at runtime through atomic
 * references, and getMethodSupport reads both to build a BpmnMethodSupport, so both must be bound
 * before it is called. Group symbols get a place action that pushes them behind every other vertex
 * and turns them into unlabelled holders.
 */
package se.pelrabex.bpmn.laf;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.concurrent.atomic.AtomicReference;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.MethodSupport;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;

/**
 * BPMN modeling look and feel.
 */
public class BpmnLAF implements ModelingLookAndFeel {

    /** activity size. */
    public static final Dimension ACTIVITY_SIZE = new Dimension(85, 60);
    /** event size. */
    public static final Dimension EVENT_SIZE = new Dimension(20, 20);
    /** gateway size. */
    public static final Dimension GATEWAY_SIZE = new Dimension(60, 40);
    /** data object size. */
    public static final Dimension INFORMATION_SIZE = new Dimension(25, 30);
    /** group symbols size. */
    public static final Dimension GROUP_SIZE = new Dimension(150, 150);
    /**
     * Set and cleared by the bind and unbind methods; the atomic references let getMethodSupport
     * read them from any thread.
     */
    private final AtomicReference<ModelExtension> bpmnExtension = new AtomicReference<>();
    private final AtomicReference<ModelExtension> coreExtension = new AtomicReference<>();

    @Override
    public boolean supportsModel(ModelType modelType) {
        return "BPMN_MODEL".equals(modelType.getID());
    }

    @Override
    public Boolean isLabelVisible(MTCompleteVertex vertex) {
        // Returns null for every vertex, using the Boolean's third, unset value rather than true
        // or false.
        return null;
    }

    @Override
    public Boolean isLabelHideable(MTCompleteVertex vertex) {
        return null;
    }

    @Override
    public Dimension getDefaultSize(MTCompleteModel model, SymbolVariant variant) {
        // Non-BPMN models fall through to null without looking at the variant.
        if (supportsModel(model.getType())) {
            switch (variant.getType().getID()) {
            case "PROCESS":
            case "ACTIVITY":
                return ACTIVITY_SIZE;
            case "DECISION":
                return GATEWAY_SIZE;
            case "CORE_DOCUMENT":
                return INFORMATION_SIZE;
            case "BUSINESS_OBJECT":
                // BUSINESS_OBJECT is sized as an event, 20 by 20.
                return EVENT_SIZE;
            case "BPMN_GROUP":
                return GROUP_SIZE;
            case "NOTE":
                // Notes get no default size; any unlisted symbol type falls back to the activity
                // size.
                return null;
            default:
                return ACTIVITY_SIZE;
            }
        }
        return null;
    }

    @Override
    public Boolean isSizeEditable(MTCompleteVertex vertex) {
        // True for BPMN models, otherwise null rather than false.
        if (supportsModel(vertex.getModel().getType())) {
            return true;
        }
        return null;
    }

    @Override
    public Rectangle getPasteBounds(MTCompleteModel sourceModel, MTCompleteVertex pastedVertex) {
        if (supportsModel(sourceModel.getType())) {
            // A paste into the same model keeps the vertex's existing bounds unchanged.
            if (sourceModel.equals(pastedVertex.getModel())) {
                return pastedVertex.getBounds();
            } else {
                Rectangle current = pastedVertex.getBounds();
                // The size is looked up for the pasted vertex's model, not the source model, so a
                // non-BPMN target yields null and the old bounds are kept.
                Dimension size = getDefaultSize(pastedVertex.getModel(), pastedVertex.getVariant());
                if (size != null) {
                    // Re-centres the default size on the old centre. Example: current
                    // (100,100,40,40) with default 85x60 gives x = 100 + (40-85)/2 = 78 (integer
                    // division truncates -22.5 to -22) and y = 100 + (40-60)/2 = 90.
                    int x = current.x + (current.width - size.width) / 2;
                    int y = current.y + (current.height - size.height) / 2;
                    return new Rectangle(x, y, size.width, size.height);
                }
                return pastedVertex.getBounds();
            }
        }
        return null;
    }

    @Override
    public MethodSupport getMethodSupport(MTCompleteModel model) {
        if (supportsModel(model.getType())) {
            // A new instance is built on each call from the extensions bound at that moment; its
            // constructor calls methods on both, so a null from an unbound extension fails there.
            return new BpmnMethodSupport(bpmnExtension.get(), coreExtension.get());
        }
        return null;
    }

    @Override
    public Pattern getPattern(ModelType type, SymbolVariant start, SymbolVariant end) {
        return null;
    }

    @Override
    public Runnable getPlaceAction(MTCompleteVertex vertex) {
        // Only group symbols get a place action; every other symbol gets null.
        if (vertex.getSymbol().getTypeID().equals("BPMN_GROUP")) {
            return () -> {
                // Z order is computed when the action runs, not when it is created, so it accounts
                // for vertices added in between.
                moveToBack(vertex);
                vertex.setShowLabel(false);
                // Hiding the label and marking the vertex as a holder happen in the same action as
                // the move.
                vertex.setHolder(true);
            };
        } else {
            return null;
        }
    }

    /**
     * Sets new BPMN extension.
     * 
     * @param bpmnExtension
     *     new extension
     */
    protected void bindBpmnExtension(ModelExtension bpmnExtension) {
        this.bpmnExtension.set(bpmnExtension);
    }

    /**
     * Clears BPMN extension.
     * 
     * @param bpmnExtension
     *     bpmn extension instance implementation
     */
    protected void unbindBpmnExtension(ModelExtension bpmnExtension) {
        // Clears the reference whatever instance is passed, so the argument is not compared with
        // the bound extension.
        this.bpmnExtension.set(null);
    }

    /**
     * Sets new core extension.
     * 
     * @param coreExtension
     *     new extension
     */
    protected void bindCoreExtension(ModelExtension coreExtension) {
        this.coreExtension.set(coreExtension);
    }

    /**
     * Clears core extension.
     * 
     * @param coreExtension
     *     core extension instance implementation
     */
    protected void unbindCoreExtension(ModelExtension coreExtension) {
        // Ignores the argument and always sets the reference to null.
        this.coreExtension.set(null);
    }

    private void moveToBack(MTCompleteVertex vertex) {
        // Starting at -1 makes the result at most -2 even when every vertex has a non-negative z
        // order.
        int minZ = -1;
        // The loop includes the vertex itself. Example: z orders 0, 3 and -5 give minZ -5, so the
        // vertex is set to -6.
        for (MTCompleteVertex v : vertex.getModel().getVertices()) {
            minZ = Math.min(minZ, v.getZOrder());
        }
        vertex.setZOrder(minZ - 1);
    }
}
