/*
 * Supplies the context-menu and shortcut actions for information, concept and dimension models,
 * for their entity vertices and for information-model edges, choosing each action by the model's
 * type ID string and, for vertices, by isEntity. Services such as the data provider, shell, store,
 * icon factory, model extension and edge router are kept in AtomicReference fields that the bind
 * methods fill and the unbind methods clear. The inner actions read those fields only when their
 * Swing action fires, not when they are built. Each fired action fetches plug-in data through the
 * current data provider, returns silently if that data is null, and otherwise opens an editor
 * parented to the shell frame. Every non-empty menu list holds exactly one ModelingActionGroup;
 * unsupported types get a fresh empty list, and shortcut lookups get null.
 */
package se.pelrabex.mt.infomodeling.ui;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.infomodeling.Babel;
import se.pelrabex.mt.infomodeling.rules.InfoLookAndFeel;
import se.pelrabex.mt.infomodeling.storage.ConceptModel;
import se.pelrabex.mt.infomodeling.storage.DimensionModel;
import se.pelrabex.mt.infomodeling.storage.InfoEntity;
import se.pelrabex.mt.infomodeling.storage.InfoModel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Action provider for information modeling.
 */
public class InfoActionProvider implements ModelingActionProvider {

	/**
	 * Ctrl+Shift+M opens the information and concept model editors, and it is also shown as their
	 * accelerator.
	 */
	private final KeyStroke KS_MODEL = KeyStroke.getKeyStroke(KeyEvent.VK_M,
			InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
	/**
	 * Ctrl+Shift+E opens the information and concept entity editors.
	 */
	private final KeyStroke KS_ENTITY = KeyStroke.getKeyStroke(KeyEvent.VK_E,
			InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
	/**
	 * Ctrl+Shift+R opens the editor for an information-model edge.
	 */
	private final KeyStroke KS_RELATION = KeyStroke.getKeyStroke(
			KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
	/**
	 * Data provider
	 */
	private final AtomicReference<MTDataProvider> dataProvider
			= new AtomicReference<>();
	/**
	 * Main application shell.
	 */
	private final AtomicReference<Shell> shell = new AtomicReference<>();
	/**
	 * Factory for drawable icon
	 */
	private final AtomicReference<DrawableIconFactory> iconFactory
			= new AtomicReference<>();
	/**
	 * Store
	 */
	private final AtomicReference<MTStore> store = new AtomicReference<>();
	/**
	 * Info models
	 */
	private final AtomicReference<ModelExtension> infoModels
			= new AtomicReference<>();
	/**
	 * Edge router
	 */
	private final AtomicReference<EdgeRouter> router
			= new AtomicReference<>();

	/**
	 * Every unbind method ignores its argument and sets the reference to null. Unbinding any
	 * instance therefore drops whichever service is currently held, and later action firings will
	 * read null.
	 */
	protected void bindDataProvider(MTDataProvider dataProvider) {
		this.dataProvider.set(dataProvider);
	}

	protected void unbindDataProvider(MTDataProvider dataProvider) {
		this.dataProvider.set(null);
	}

	protected void bindInfoModels(ModelExtension ext) {
		this.infoModels.set(ext);
	}

	protected void unbindInfoModels(ModelExtension ext) {
		this.infoModels.set(null);
	}

	protected void bindEdgeRouter(EdgeRouter router) {
		this.router.set(router);
	}

	protected void unbindEdgeRouter(EdgeRouter router) {
		this.router.set(null);
	}

	protected void bindShell(Shell shell) {
		this.shell.set(shell);
	}

	protected void unbindShell(Shell shell) {
		this.shell.set(null);
	}

	protected void bindStore(MTStore store) {
		this.store.set(store);
	}

	protected void unbindStore(MTStore store) {
		this.store.set(null);
	}

	protected void bindDrawableIconFactory(DrawableIconFactory iconFactory) {
		this.iconFactory.set(iconFactory);
	}

	protected void unbindDrawableIconFactory(DrawableIconFactory iconFactory) {
		this.iconFactory.set(null);
	}

	/**
	 * Only edges whose model type is INFORMATION_MODEL get a menu, made of one group that holds
	 * the relation editor. Edges in any other model get a new empty list.
	 */
	@Override
	public List<ModelingAction> getActionsForCompleteEdge(MTCompleteEdge edge,
			Component invoker, Point p) {
		final String modelTypeID = edge.getModel().getTypeID();
		if ("INFORMATION_MODEL".equals(modelTypeID)) {
			List<ModelingAction> actions = new ArrayList<>();
			ModelingActionGroup group = new ModelingActionGroup(true);
			group.addModelingAction(new RelationEditorAction(edge,
					invoker, p));
			actions.add(group);
			return actions;
		}
		return new ArrayList<>();
	}

	/**
	 * An information-model edge yields the relation editor on a double click or on Ctrl+Shift+R.
	 * For example, Ctrl+Shift+E on such an edge with no double click falls through to null, as
	 * does any edge in another model.
	 */
	@Override
	public ModelingAction getShortcutActionForCompleteEdge(MTCompleteEdge edge,
			KeyStroke ks, boolean doubleClick, Component invoker, Point p) {
		if ("INFORMATION_MODEL".equals(edge.getModel().getTypeID())) {
			if (doubleClick || KS_RELATION.equals(ks)) {
				return new RelationEditorAction(edge, invoker, p);
			}
		}
		return null;
	}

	@Override
	public List<? extends ModelingAction> getActionsForCompleteModel(
			MTCompleteModel model, Component invoker, Point p) {
		// Switching on a String throws NullPointerException if the type ID is null, unlike the
		// equals checks used in the other methods.
		switch (model.getTypeID()) {
			case "INFORMATION_MODEL": {
				List<ModelingAction> actions = new ArrayList<>();
				ModelingActionGroup group = new ModelingActionGroup(true);
				group.addModelingAction(
						new InfoModelEditorAction(model, invoker, p));
				actions.add(group);
				return actions;
			}
			case "CONCEPT_MODEL": {
				List<ModelingAction> actions = new ArrayList<>();
				ModelingActionGroup group = new ModelingActionGroup(true);
				group.addModelingAction(
						new ConceptModelEditorAction(model, invoker, p));
				actions.add(group);
				return actions;
			}
			// Dimension models get a menu entry here, but getShortcutActionForCompleteModel offers
			// them no shortcut.
			case "DIMENSION_MODEL": {
				List<ModelingAction> actions = new ArrayList<>();
				ModelingActionGroup group = new ModelingActionGroup(true);
				group.addModelingAction(
						new DimensionModelEditorAction(model));
				actions.add(group);
				return actions;
			}
			default: {
				return new ArrayList<>();
			}
		}
	}

	/**
	 * Information and concept models share Ctrl+Shift+M and double click. Any other model type, or
	 * any other key without a double click, yields null.
	 */
	@Override
	public ModelingAction getShortcutActionForCompleteModel(
			MTCompleteModel model, KeyStroke ks, boolean doubleClick,
			Component invoker, Point p) {
		if ("INFORMATION_MODEL".equals(model.getTypeID())) {
			if (doubleClick || KS_MODEL.equals(ks)) {
				return new InfoModelEditorAction(model, invoker, p);
			}
		} else if ("CONCEPT_MODEL".equals(model.getTypeID())) {
			if (doubleClick || KS_MODEL.equals(ks)) {
				return new ConceptModelEditorAction(model, invoker, p);
			}
		}
		return null;
	}

	/**
	 * Only vertices that pass isEntity get a menu. Because isEntity already rejects every model
	 * type except INFORMATION_MODEL and CONCEPT_MODEL, the switch only has to tell those two
	 * apart.
	 */
	@Override
	public List<ModelingAction> getActionsForCompleteVertex(
			MTCompleteVertex vertex, Component invoker, Point p) {
		String modelTypeID = vertex.getModel().getTypeID();
		if (isEntity(vertex)) {
			switch (modelTypeID) {
				case "INFORMATION_MODEL": {
					List<ModelingAction> actions = new ArrayList<>();
					ModelingActionGroup group = new ModelingActionGroup(true);
					group.addModelingAction(new InfoEntityEditorAction(vertex,
							invoker, p));
					actions.add(group);
					return actions;
				}
				case "CONCEPT_MODEL": {
					List<ModelingAction> actions = new ArrayList<>();
					ModelingActionGroup group = new ModelingActionGroup(true);
					group.addModelingAction(new ConceptEntityEditorAction(
							vertex, invoker, p));
					actions.add(group);
					return actions;
				}
				default: {
					// do nothing
				}
			}
		}
		return new ArrayList<>();
	}

	/**
	 * The model-type test is on the left of each &&, so isEntity runs only for information and
	 * concept models. An entity there opens its editor on a double click or on Ctrl+Shift+E; every
	 * other case returns null.
	 */
	@Override
	public ModelingAction getShortcutActionForCompleteVertex(
			MTCompleteVertex vertex, KeyStroke ks, boolean doubleClick,
			Component invoker, Point p) {
		if ("INFORMATION_MODEL".equals(
				vertex.getModel().getTypeID()) && isEntity(vertex)) {
			if (doubleClick || KS_ENTITY.equals(ks)) {
				return new InfoEntityEditorAction(vertex, invoker, p);
			}
		} else if ("CONCEPT_MODEL".equals(
				vertex.getModel().getTypeID()) && isEntity(vertex)) {
			if (doubleClick || KS_ENTITY.equals(ks)) {
				return new ConceptEntityEditorAction(vertex, invoker, p);
			}
		}
		return null;
	}

	/**
	 * Edge headers, model headers, model types and symbol headers never get actions from this
	 * provider; each call returns a new empty list.
	 */
	@Override
	public List<ModelingAction> getActionsForEdgeHeader(MTEdgeHeader edge) {
		return new ArrayList<>();
	}

	@Override
	public List<? extends ModelingAction> getActionsForModelHeader(
			MTModelHeader model) {
		return new ArrayList<>();
	}

	@Override
	public List<? extends ModelingAction> getActionsForModelType(
			ModelType modelType) {
		return new ArrayList<>();
	}

	@Override
	public List<ModelingAction> getActionsForSymbolHeader(MTSymbolHeader symbol) {
		return new ArrayList<>();
	}

	/**
	 * A vertex counts as an entity only if three tests pass. Its model must be an information or
	 * concept model. Its type ID must not be INFO_AREA, INFO_FRAME or INFO_GROUP. Its type ID must
	 * not be in InfoLookAndFeel.RETAINED_CORE_TYPES. For example, an INFO_GROUP vertex in a
	 * concept model gives false, and any vertex in a DIMENSION_MODEL gives false whatever its
	 * type.
	 */
	private boolean isEntity(MTCompleteVertex vertex) {
		String modelTypeID = vertex.getModel().getTypeID();
		if (!"INFORMATION_MODEL".equals(modelTypeID)
				&& !"CONCEPT_MODEL".equals(modelTypeID)) {
			return false;
		}
		if (Arrays.asList(
				"INFO_AREA", "INFO_FRAME",
				"INFO_GROUP").contains(vertex.getType().getID())) {
			return false;
		}
		if (InfoLookAndFeel.RETAINED_CORE_TYPES.contains(
				vertex.getType().getID())) {
			return false;
		}
		return true;
	}

	/**
	 * Editor for information entity.
	 */
	private class InfoEntityEditorAction extends ModelingAction {

		/**
		 * Vertex with entity data
		 */
		private MTCompleteVertex vertex;
		/**
		 * Swing component
		 */
		private final Component invoker;
		/**
		 * Mouse position
		 */
		private final Point p;

		public InfoEntityEditorAction(MTCompleteVertex vertex,
				Component invoker, Point p) {
			super(null);
			this.vertex = vertex;
			this.invoker = invoker;
			this.p = p;
		}

		/**
		 * Each call builds a new AbstractAction. The action reads the vertex and the shared
		 * service fields only when it fires.
		 */
		@Override
		public Action getSwingAction() {
			Action action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The action needs both the symbol's and the model's plug-in data. The casts
					// throw ClassCastException if the provider returns other types.
					InfoEntity entity = (InfoEntity) vertex.getSymbol()
							.getPluginData(dataProvider.get());
					InfoModel infoModel = (InfoModel) vertex.getModel()
							.getPluginData(dataProvider.get());
					if (null == entity || null == infoModel) {
						return;
					}
					// The entity editor is given the vertex and a null edge. The many-to-many
					// branch of RelationEditorAction passes the reverse, so one editor class
					// serves both entity vertices and relation edges.
					InfoEntityEditor ui = new InfoEntityEditor(
							shell.get().getShellFrame(), vertex, null, entity,
							infoModel, dataProvider.get());
					ui.setVisible(true);
				}
			};
			action.putValue(Action.NAME, Babel.getInstance().getString(
					"InfoActionProvider.entity"));
			action.putValue(Action.SMALL_ICON, new HiDpiIcon(
					getClass().getResource(
							"/icons/small/info-model.png")));
			// The accelerator shown matches the key that getShortcutActionForCompleteVertex tests
			// for entities.
			action.putValue(Action.ACCELERATOR_KEY, KS_ENTITY);
			return action;
		}
	}

	/**
	 * Editor for concept entity.
	 */
	private class ConceptEntityEditorAction extends ModelingAction {

		/**
		 * Vertex with entity data
		 */
		private MTCompleteVertex vertex;
		/**
		 * Swing component
		 */
		private final Component invoker;
		/**
		 * Mouse position
		 */
		private final Point p;

		public ConceptEntityEditorAction(MTCompleteVertex vertex,
				Component invoker, Point p) {
			super(null);
			this.vertex = vertex;
			this.invoker = invoker;
			this.p = p;
		}

		@Override
		public Action getSwingAction() {
			Action action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// A concept entity needs only the symbol's plug-in data; the model's data is
					// not fetched.
					InfoEntity entity = (InfoEntity) vertex.getSymbol()
							.getPluginData(dataProvider.get());
					if (null == entity) {
						return;
					}
					ConceptEntityEditor ui = new ConceptEntityEditor(
							shell.get().getShellFrame(), entity);
					// Unlike the information entity editor, this editor is shown through show with
					// the invoker and the x and y of the stored point.
					ui.show(invoker, p.x, p.y);
				}
			};
			action.putValue(Action.NAME, Babel.getInstance().getString(
					"InfoActionProvider.entity"));
			action.putValue(Action.SMALL_ICON, new HiDpiIcon(
					getClass().getResource(
							"/icons/small/concept-model.png")));
			action.putValue(Action.ACCELERATOR_KEY, KS_ENTITY);
			return action;
		}
	}

	/**
	 * Create dimension model action
	 */
	private class NewDimensionModelAction extends ModelingAction {

		/**
		 * Vertex with entity data
		 */
		private MTCompleteVertex vertex;

		public NewDimensionModelAction(MTCompleteVertex vertex) {
			super(null);
			this.vertex = vertex;
		}

		@Override
		public Action getSwingAction() {
			Action action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The creator opens only when both the entity data and the information-model
					// data are present.
					InfoEntity entity = (InfoEntity) vertex.getSymbol()
							.getPluginData(dataProvider.get());
					InfoModel infoModel = (InfoModel) vertex.getModel()
							.getPluginData(dataProvider.get());
					if (null == entity || null == infoModel) {
						return;
					}
					// The model type and edge type are looked up by ID when the action fires.
					// Either one may be null if the bound model extension has no entry with that
					// ID.
					DimensionModelCreator ui = new DimensionModelCreator(
							shell.get().getShellFrame(), true, shell.get(),
							store.get(), vertex, dataProvider.get(),
							findDimensionModelType(), findConnectedEdgeType(),
							router.get());
					ui.setLocationRelativeTo(shell.get().getShellFrame());
					ui.setVisible(true);
				}
			};
			action.putValue(Action.NAME, Babel.getInstance().getString(
					"InfoActionProvider.createDimensionModel"));
			action.putValue(Action.SMALL_ICON, new HiDpiIcon(
					getClass().getResource(
							"/icons/small/dimension-model.png")));
			return action;
		}

		/**
		 * Find model type for dimension model.
		 *
		 * @return model type
		 */
		private ModelType findDimensionModelType() {
			// The scan returns the first model type whose ID is DIMENSION_MODEL, or null if there
			// is none. If the extension has been unbound, get returns null and the loop throws
			// NullPointerException.
			for (ModelType type : infoModels.get().getModelTypes()) {
				if ("DIMENSION_MODEL".equals(
						type.getID())) {
					return type;
				}
			}
			return null;
		}

		/**
		 * Find edge type connecting information entity and dimension
		 *
		 * @return edge type
		 */
		private EdgeType findConnectedEdgeType() {
			// The scan returns the first edge type whose ID is CONNECTED_DIMENSION, or null if
			// there is none.
			for (EdgeType type : infoModels.get().getEdgeTypes()) {
				if ("CONNECTED_DIMENSION".equals(
						type.getID())) {
					return type;
				}
			}
			return null;
		}
	}

	/**
	 * Editor for information model.
	 */
	private class InfoModelEditorAction extends ModelingAction {

		/**
		 * Model with information model data
		 */
		private final MTCompleteModel model;
		/**
		 * Swing component
		 */
		private final Component invoker;
		/**
		 * Mouse position
		 */
		private final Point p;

		public InfoModelEditorAction(MTCompleteModel model, Component invoker,
				Point p) {
			super(null);
			this.model = model;
			this.invoker = invoker;
			this.p = p;
		}

		@Override
		public Action getSwingAction() {
			Action action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The data is cast to InfoModel, so this action fits only models of type
					// INFORMATION_MODEL.
					InfoModel infoModel = (InfoModel) model.getPluginData(
							dataProvider.get());
					if (null == infoModel) {
						return;
					}
					InfoModelEditor ui = new InfoModelEditor(
							shell.get().getShellFrame(), true, infoModel);
					ui.show(invoker, p.x, p.y);
				}
			};
			action.putValue(Action.NAME, Babel.getInstance().getString(
					"InfoActionProvider.infoModel"));
			action.putValue(Action.SMALL_ICON, new HiDpiIcon(
					getClass().getResource(
							"/icons/small/info-model.png")));
			action.putValue(Action.ACCELERATOR_KEY, KS_MODEL);
			return action;
		}
	}

	/**
	 * Editor for concept model.
	 */
	private class ConceptModelEditorAction extends ModelingAction {

		/**
		 * Model with concept model data
		 */
		private final MTCompleteModel model;
		/**
		 * Swing component
		 */
		private final Component invoker;
		/**
		 * Mouse position
		 */
		private final Point p;

		public ConceptModelEditorAction(MTCompleteModel model,
				Component invoker, Point p) {
			super(null);
			this.model = model;
			this.invoker = invoker;
			this.p = p;
		}

		@Override
		public Action getSwingAction() {
			Action action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The data is cast to ConceptModel, so this action fits only models of type
					// CONCEPT_MODEL.
					ConceptModel conceptModel = (ConceptModel) model
							.getPluginData(dataProvider.get());
					if (null == conceptModel) {
						return;
					}
					ConceptModelEditor ui = new ConceptModelEditor(
							shell.get().getShellFrame(), true, conceptModel);
					ui.show(invoker, p.x, p.y);
				}
			};
			action.putValue(Action.NAME, Babel.getInstance().getString(
					"InfoActionProvider.conceptModel"));
			action.putValue(Action.SMALL_ICON, new HiDpiIcon(
					getClass().getResource(
							"/icons/small/concept-model.png")));
			action.putValue(Action.ACCELERATOR_KEY, KS_MODEL);
			return action;
		}
	}

	/**
	 * Editor for dimension model.
	 */
	private class DimensionModelEditorAction extends ModelingAction {

		/**
		 * Model with dimension model data
		 */
		private MTCompleteModel model;

		public DimensionModelEditorAction(MTCompleteModel model) {
			super(null);
			this.model = model;
		}

		@Override
		public Action getSwingAction() {
			Action action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Besides the dimension data, the editor receives the model's symbols and the
					// bound icon factory.
					DimensionModel dimModel = (DimensionModel) model.getPluginData(
							dataProvider.get());
					if (null == dimModel) {
						return;
					}
					DimensionModelEditor ui = new DimensionModelEditor(
							shell.get().getShellFrame(), true, dimModel,
							model.getSymbols(), iconFactory.get());
					ui.setLocationRelativeTo(shell.get().getShellFrame());
					ui.setVisible(true);
				}
			};
			// No accelerator is set, which matches the missing dimension-model shortcut.
			action.putValue(Action.NAME, Babel.getInstance().getString(
					"InfoActionProvider.dimensionModel"));
			action.putValue(Action.SMALL_ICON, new HiDpiIcon(
					getClass().getResource(
							"/icons/small/dimension-model.png")));
			return action;
		}
	}

	/**
	 * Editor for information relation or attribute entity.
	 */
	private class RelationEditorAction extends ModelingAction {

		/**
		 * Edge with relation data
		 */
		private final MTCompleteEdge edge;
		/**
		 * Swing component
		 */
		private final Component invoker;
		/**
		 * Mouse position
		 */
		private final Point p;

		public RelationEditorAction(MTCompleteEdge edge,
				Component invoker, Point p) {
			super(null);
			this.edge = edge;
			this.invoker = invoker;
			this.p = p;
		}

		@Override
		public Action getSwingAction() {
			Action action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					InfoModel infoModel = (InfoModel) edge.getModel()
							.getPluginData(dataProvider.get());
					if (null == infoModel) {
						return;
					}
					// A MANY_TO_MANY edge is edited as a relation entity in the entity editor.
					// Every other edge type opens RelationEditor on infoModel.getRelation(edge).
					if ("MANY_TO_MANY"
							.equals(edge.getTypeID())) {
						// If the model has no relation entity for this edge, nothing opens.
						InfoEntity entity = infoModel.getRelationEntity(edge);
						if (null == entity) {
							return;
						}
						InfoEntityEditor ui = new InfoEntityEditor(shell.get()
								.getShellFrame(), null, edge, entity, infoModel,
								dataProvider.get());
						ui.setVisible(true);
					} else {
						RelationEditor ui = new RelationEditor(shell.get()
								.getShellFrame(), infoModel,
								infoModel.getRelation(edge), iconFactory.get());
						ui.show(invoker, p.x, p.y);
					}
				}
			};
			action.putValue(Action.NAME, Babel.getInstance().getString(
					"InfoActionProvider.relation"));
			action.putValue(Action.SMALL_ICON, new HiDpiIcon(
					getClass().getResource(
							"/icons/small/info-model.png")));
			action.putValue(Action.ACCELERATOR_KEY, KS_RELATION);
			return action;
		}
	}
}
