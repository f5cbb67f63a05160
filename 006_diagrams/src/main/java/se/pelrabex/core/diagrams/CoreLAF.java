/*
 * Supplies look-and-feel rules for model types whose ID equals the name of an OldModelType
 * constant: label visibility, paste bounds, connection patterns, placement actions and method
 * support. Method support comes from a factory that is built only once both the core extension and
 * the repository configuration are bound. Unbinding either one drops the factory, and the next
 * bind rebuilds it if both are present again. Most hooks return null to let the caller fall back
 * to type defaults. Placement rules are returned as Runnables that change the vertex only when
 * run.
 */
package se.pelrabex.core.diagrams;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import se.pelrabex.core.diagrams.type.old.OldModelType;
import se.pelrabex.core.diagrams.type.old.OldSymbolType;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.MethodSupport;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.mt.tools.text.TextPainter;

/**
 * LAF object for the core model types. Implements rules for:
 *
 * - Default size of new symbols.
 * - Method support.
 * - Paste behavior.
 *
 * (The method support rules are given by {@code RepositoryConfiguration}.)
 *
 */
public class CoreLAF implements ModelingLookAndFeel {

    /**
     * Non-null only while both references below are set. While it is null, getMethodSupport
     * returns null.
     */
    private CoreMethodSupportFactory methodSupportFactory = null;
    /**
     * getGap of every pattern from getPattern reads this reference each time it is called, not
     * when the pattern was made.
     */
    private final AtomicReference<RepositoryConfiguration> configuration = new AtomicReference<>();
    private final AtomicReference<ModelExtension> modelExtension = new AtomicReference<>();

    /**
     * Bind the core extension.
     * @param coreExtension the core extension
     */
    protected void bindCoreExtension(ModelExtension coreExtension) {
        modelExtension.set(coreExtension);
        // Builds the factory only if a configuration is already bound; otherwise bindConfiguration
        // builds it later.
        setUpMethodSupportFactory();
    }

    /**
     * Unbind the core extension.
     * @param coreExtension the core extension
     */
    protected void unbindCoreExtension(ModelExtension coreExtension) {
        modelExtension.set(null);
        // Clearing the factory also drops its per-model-type cache, so a later bind starts with
        // fresh supports.
        methodSupportFactory = null;
    }

    protected void bindConfiguration(RepositoryConfiguration configuration) {
        this.configuration.set(configuration);
        // Builds the factory only if the core extension is already bound.
        setUpMethodSupportFactory();
    }

    protected void unbindConfiguration(RepositoryConfiguration configuration) {
        this.configuration.set(null);
        // Same effect as in unbindCoreExtension: method support stays unavailable until both are
        // bound again.
        methodSupportFactory = null;
    }

    private void setUpMethodSupportFactory() {
        // An existing factory is kept. A bind that repeats while a factory exists leaves it built
        // from the values seen when it was first created.
        if ((methodSupportFactory == null)
                && (modelExtension.get() != null)
                && (configuration.get() != null)) {
            methodSupportFactory = new CoreMethodSupportFactory(configuration.get(), modelExtension.get());
        }
    }

    @Override
    public Dimension getDefaultSize(MTCompleteModel model, SymbolVariant variant) {
        return null; // use default size
    }

    /**
     * Checks run in order: text symbols use their own show-label flag, web components hide the
     * label, notes show it, and any other type gets null.
     */
    @Override
    public Boolean isLabelVisible(MTCompleteVertex vertex) {
        if (isText(vertex)) { // let user decide
            return vertex.isShowLabel();
        }
        if (isWebComponent(vertex)) { // never show web component label
            return false;
        }
        if (isNote(vertex)) { // always show note label
            return true;
        }
        return null; // use type default
    }

    /**
     * Web components and notes cannot have their label hidden. Every other type gets null, which
     * defers to the type default.
     */
    @Override
    public Boolean isLabelHideable(MTCompleteVertex vertex) {
        if (isWebComponent(vertex)) {
            return false;
        }
        if (isNote(vertex)) {
            return false;
        }
        return null;
    }

    @Override
    public Boolean isSizeEditable(MTCompleteVertex vertex) {
        return null;
    }

    @Override
    public boolean supportsModel(ModelType modelType) {
        // Matches by name, e.g. a model type with ID "PROCESS_MODEL" matches
        // OldModelType.PROCESS_MODEL.
        for (OldModelType type : OldModelType.values()) {
            if (type.name().equals(modelType.getID())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public MethodSupport getMethodSupport(MTCompleteModel model) {
        if (supportsModel(model.getType())) {
            // Returns null both for unsupported model types and while the factory has not been
            // built.
            return methodSupportFactory != null ? methodSupportFactory.createSupport(model) : null;
        }
        return null;
    }

    @Override
    public Rectangle getPasteBounds(MTCompleteModel sourceModel, MTCompleteVertex pastedVertex) {
        if (supportsModel(sourceModel.getType())) {
            // In a supported model the pasted vertex keeps its own bounds. For other models, null
            // leaves placement to the caller.
            return pastedVertex.getBounds();
        } else {
            return null;
        }
    }

    @Override
    public Pattern getPattern(ModelType type, SymbolVariant start, SymbolVariant end) {
        if (supportsModel(type)) {
            // Stays empty unless one of the business-object cases below adds variants, so most
            // pairs yield an empty pattern.
            final List<SymbolVariant> result = new ArrayList<>();
            SymbolVariant neverEndOn = null;
            boolean horizontal = true;
            final String BO = OldSymbolType.BUSINESS_OBJECT.name();
            // Example: in a process or project model, business object to business object gives
            // [ACTIVITY variant, start], with end as the never-end-on variant. If no symbol type
            // has ID "ACTIVITY", the list stays empty but never-end-on is still set.
            if (OldModelType.PROCESS_MODEL.name().equals(type.getID())
                    || OldModelType.PROJECT_MODEL.name().equals(type.getID())) {
                if (BO.equals(start.getType().getID()) && BO.equals(end.getType().getID())) {
                    SymbolVariant activity = null;
                    for (SymbolType test : type.definedBy().getSymbolTypes()) {
                        if (test.getID().equals("ACTIVITY")) {
                            activity = test.getVariants().get(0);
                            break;
                        }
                    }
                    if (activity != null) {
                        result.add(activity);
                        result.add(start);
                    }
                    neverEndOn = end;
                }
            } else if (OldModelType.PRODUCT_MODEL.name().equals(type.getID())) {
                if (BO.equals(start.getType().getID()) && BO.equals(end.getType().getID())) {
                    result.add(start);
                }
                // Every product-model pattern is vertical, not only business-object pairs.
                // Business object to business object gives [start].
                horizontal = false;
            }
            // Final copies are needed because the anonymous Pattern captures these values.
            final boolean horizontalResult = horizontal;
            final SymbolVariant dictatedEnd = neverEndOn;
            return new Pattern() {
                @Override
                public List<SymbolVariant> getPattern() {
                    return result;
                }

                @Override
                public boolean isHorizontal() {
                    return horizontalResult;
                }

                @Override
                public SymbolVariant neverEndOn() {
                    return dictatedEnd;
                }

                @Override
                public PatternType getType() {
                    // Horizontal patterns are SEQUENTIAL and centered on the start; vertical ones
                    // are FROM_START and not centered.
                    return horizontalResult ? PatternType.SEQUENTIAL : PatternType.FROM_START;
                }

                @Override
                public boolean centerAroundStart() {
                    return horizontalResult;
                }

                @Override
                public Insets getGap() {
                    return configuration.get().getPatternGap();
                }
            };
        }
        return null;
    }

    @Override
    public Runnable getPlaceAction(MTCompleteVertex vertex) {
        // Only the first matching case gives an action: text, then decision, then note, then
        // process. Other vertices get null.
        if (isText(vertex)) {
            return () -> {
                // Text is moved behind every other vertex, then given a light gray 1-pixel border
                // and a centered label.
                moveToBack(vertex);
                vertex.setBorderColor(new Color(204, 204, 204));
                vertex.setBorderStroke(new BasicStroke(1));
                vertex.setCenterLabel(true);
            };
        }
        if (OldSymbolType.DECISION.name().equals(vertex.getType().getID())) {
            return () -> {
                Rectangle bounds = vertex.getBounds();
                for (MTLanguage lang : vertex.getLanguages()) {
                    Rectangle labelBounds = vertex.getLabelBounds(lang);
                    // Offset is the gap between the symbol's bottom and the label's top. Example:
                    // bounds y=100, height=50, label y=160, height=20 gives offset 10 and a new
                    // label y of 70, which mirrors the label above the symbol with the same gap.
                    // Labels that overlap the symbol (negative offset) are left alone.
                    int offset = labelBounds.y - bounds.y - bounds.height;
                    if (offset >= 0) {
                        labelBounds.y = bounds.y - labelBounds.height - offset;
                        vertex.setLabelBounds(lang, labelBounds);
                    }
                }
            };
        }
        if (isNote(vertex)) {
            return () -> {
                vertex.setCenterLabel(true);
            };
        }
        // Unlike the cases above, this one also requires the vertex's model to be a supported
        // type.
        if (supportsModel(vertex.getModel().getType()) && OldSymbolType.PROCESS.name().equals(vertex.getType().getID())) {
            return () -> {
                Rectangle bounds = vertex.getBounds();
                float sizeRatio = 0.6933333f;
                // Example: a symbol width of 150 gives a preferred label width of 104.
                int preferredWidth = Math.round(bounds.width * sizeRatio);
                for (MTLanguage lang : vertex.getLanguages()) {
                    Rectangle labelBounds = vertex.getLabelBounds(lang);
                    if (labelBounds.width > preferredWidth) { // keep center, but reduce width for wrapping
                        // The narrower rectangle keeps the old center. Example: label x=50 and
                        // width=200 with preferred 104 gives x=98. TextPainter then computes the
                        // final bounds from the title, font, that rectangle and the symbol bounds.
                        labelBounds = TextPainter.calculateNewLabelBounds(vertex.getTitle(lang), vertex.getLabelFont(),
                                new Rectangle(labelBounds.x + (labelBounds.width - preferredWidth) / 2,
                                        labelBounds.y, preferredWidth, labelBounds.height), bounds);
                    } else { // center around symbol horizontally
                        // Example: symbol center x=175 and label width 80 give label x=135.
                        labelBounds.x = Math.round((float) bounds.getCenterX() - labelBounds.width / 2f);
                    }
                    vertex.setLabelBounds(lang, labelBounds);
                }
            };
        }
        return null;
    }

    private void moveToBack(MTCompleteVertex vertex) {
        // Starting at -1 means the new z-order is at most -2. Example: z-orders 0 and 3 give -2.
        // The vertex itself is included in the loop.
        int minZ = -1;
        for (MTCompleteVertex v : vertex.getModel().getVertices()) {
            minZ = Math.min(minZ, v.getZOrder());
        }
        vertex.setZOrder(minZ - 1);
    }

    /**
     * Symbol kinds are identified by comparing the type ID with the OldSymbolType constant name.
     */
    private boolean isText(MTCompleteVertex vertex) {
        return OldSymbolType.TEXT.name().equals(vertex.getType().getID());
    }

    private boolean isWebComponent(MTCompleteVertex vertex) {
        return OldSymbolType.WEB_COMPONENT.name().equals(vertex.getType().getID());
    }

    private boolean isNote(MTCompleteVertex vertex) {
        return OldSymbolType.NOTE.name().equals(vertex.getType().getID());
    }

}
