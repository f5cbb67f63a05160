/*
 * Supplies the swimlane extension's context-menu actions to the modeling tool, where only a
 * complete vertex can get an entry and every other hook returns an empty list or null. The
 * controller arrives through bindController. getActionsForCompleteVertex asks it whether the
 * vertex qualifies, and the action built there calls back into the same controller when run. A
 * controller must therefore be bound before any vertex is queried or an action fires, since both
 * paths call controller.get() directly.
 */
package se.pelrabex.swimlane.ui;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ActionProvider implements ModelingActionProvider {
	
	/**
	 * Set by bindController and read by both the vertex check and the action callback;
	 * AtomicReference makes the latest set value visible to whichever thread reads it.
	 */
	private final AtomicReference<SwimlaneController> controller = new AtomicReference<>();

	protected void activate(ComponentContext cc) {
	}

	protected void bindController(SwimlaneController c) {
		controller.set(c);
	}

	public List<ModelingAction> getActionsForCompleteVertex(MTCompleteVertex vertex, Component invoker, Point contextMenuLocation) {
		// No action is offered when the model isn't editable, or when the symbol variant is
		// neither the model's default swimlane nor a vertex the controller allows settings for; an
		// editable model whose variant is the default swimlane passes even if canHaveSettings is
		// false.
		if (!vertex.getModel().getEditState().isEditable()
				|| !(controller.get().isDefaultSwimlane(vertex.getModel(), vertex.getSymbol().getVariant()) || controller.get().canHaveSettings(vertex))) {
			return Collections.emptyList();
		}
		// Wrapped in an ArrayList so callers get a mutable list holding the single settings
		// action.
		return new ArrayList<>(Arrays.asList(editSwimlaneSettings(vertex, invoker, contextMenuLocation)));
	}

	public ModelingAction getShortcutActionForCompleteVertex(MTCompleteVertex vertex, KeyStroke shortcutKeys, boolean pointed, Component invoker,
			Point contextMenuLocation) {
		// No keyboard shortcut is offered for vertices, and the hooks below likewise contribute
		// nothing for models, symbols or edges.
		return null;
	}

	public List<ModelingAction> getActionsForSymbolHeader(MTSymbolHeader symbol) {
		return Collections.emptyList();
	}

	public List<? extends ModelingAction> getActionsForModelType(ModelType modelType) {
		return Collections.emptyList();
	}

	public List<? extends ModelingAction> getActionsForCompleteModel(MTCompleteModel model, Component invoker, Point contextMenuLocation) {
		return Collections.emptyList();
	}

	public ModelingAction getShortcutActionForCompleteModel(MTCompleteModel model, KeyStroke shortcutKeys, boolean pointed, Component invoker,
			Point contextMenuLocation) {
		return null;
	}

	public List<? extends ModelingAction> getActionsForModelHeader(MTModelHeader model) {
		return Collections.emptyList();
	}

	public List<ModelingAction> getActionsForCompleteEdge(MTCompleteEdge edge, Component invoker, Point contextMenuLocation) {
		return Collections.emptyList();
	}

	public ModelingAction getShortcutActionForCompleteEdge(MTCompleteEdge edge, KeyStroke shortcutKeys, boolean pointed, Component invoker,
			Point contextMenuLocation) {
		return null;
	}

	public List<ModelingAction> getActionsForEdgeHeader(MTEdgeHeader edge) {
		return Collections.emptyList();
	}

	@Override
	public String toString() {
		return "Swimlane action provider";
	}

	/**
	 * Every instance hashes to the same constant and equals any other ActionProvider, so
	 * hash-based collections treat all instances as one provider.
	 */
	@Override
	public int hashCode() {
		return 23;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ActionProvider;
	}
	
	/**
	 * The action captures the vertex, invoker and menu location so that triggering it later passes
	 * exactly these to the controller's editSwimlaneSettings.
	 */
	private ModelingAction editSwimlaneSettings(MTCompleteVertex vertex, Component invoker, Point p) {
		AbstractAction disableAction = new AbstractAction() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				controller.get().editSwimlaneSettings(vertex, invoker, p);
			}

		};
		// The label comes from the i18n bundle and the icon from a classpath resource; both are
		// looked up again each time the menu is built.
		disableAction.putValue(Action.NAME, ResourceBundle.getBundle("i18n").getString("swimlane.action.name"));
		disableAction.putValue(Action.SMALL_ICON, new HiDpiIcon(getClass().getResource("/icons/24/model_swimlane.png")));
		return new ModelingAction(disableAction);
	}

}
