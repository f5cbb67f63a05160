package se.pelrabex.extensions.ui;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.KeyStroke;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.ModelType;

/**
 * Plug-in service that adds actions to the menus of models, symbols and edges and to the tools
 * menu. A provider offers nothing where it does not override.
 */
public interface ModelingActionProvider {

    default List<? extends ModelingAction> getActionsForCompleteModel(MTCompleteModel model, Component invoker,
            Point p) {
        return new ArrayList<>();
    }

    default List<ModelingAction> getActionsForCompleteVertex(MTCompleteVertex vertex, Component invoker, Point p) {
        return new ArrayList<>();
    }

    default List<ModelingAction> getActionsForCompleteEdge(MTCompleteEdge edge, Component invoker, Point p) {
        return new ArrayList<>();
    }

    default List<? extends ModelingAction> getActionsForModelHeader(MTModelHeader model) {
        return new ArrayList<>();
    }

    default List<ModelingAction> getActionsForSymbolHeader(MTSymbolHeader symbol) {
        return new ArrayList<>();
    }

    default List<ModelingAction> getActionsForEdgeHeader(MTEdgeHeader edge) {
        return new ArrayList<>();
    }

    default List<? extends ModelingAction> getActionsForModelType(ModelType modelType) {
        return new ArrayList<>();
    }

    /**
     * @return the action to run for the key stroke or double click on the model, or null
     */
    default ModelingAction getShortcutActionForCompleteModel(MTCompleteModel model, KeyStroke ks,
            boolean doubleClick, Component invoker, Point p) {
        return null;
    }

    default ModelingAction getShortcutActionForCompleteVertex(MTCompleteVertex vertex, KeyStroke ks,
            boolean doubleClick, Component invoker, Point p) {
        return null;
    }

    default ModelingAction getShortcutActionForCompleteEdge(MTCompleteEdge edge, KeyStroke ks,
            boolean doubleClick, Component invoker, Point p) {
        return null;
    }

    /**
     * @return the key strokes of the shell that the provider takes over in the model
     */
    default Collection<String> getOverriddenShortcuts(MTCompleteModel model) {
        return new ArrayList<>();
    }

    default List<ModelingAction> getToolsActions() {
        return new ArrayList<>();
    }

    /**
     * @param onUpdate run when the actions have changed and should be asked for again
     */
    default List<ModelingAction> getToolsActions(Runnable onUpdate) {
        return getToolsActions();
    }
}
