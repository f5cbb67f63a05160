/*
 * Supplies look-and-feel rules for radial mind-map models: for models whose type ID is
 * RADIAL_MIND_MAP it fixes vertex size, hides labels, forbids moving, and filters out vertices
 * under collapsed branches. Topics form a tree in which each vertex's out edge points to its
 * parent, and the central topic is the vertex with no out edge. Side, order and collapse state are
 * kept as "radial-map" properties on vertices and on the model. Collapse and side changes rewrite
 * those properties, queue saves, then call updateLayout, which computes a RadialLayout delta,
 * animates it, applies it and repaints. activate dereferences the store, so setStore must run
 * before it.
 */
package se.pelrabex.mt.mindmapping.laf;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolStoreAdapter;
import se.pelrabex.extensions.store.event.MTSymbolStoreListener;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.MethodSupport;
import se.pelrabex.extensions.type.rule.ModelFilter;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.mindmapping.type.MindMapExtension;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class MindMapLAF implements ModelingLookAndFeel {
	/**
	 * Side of the central topic a branch is drawn on; id is the lowercase form stored in
	 * properties.
	 */
	public enum LayoutDirection {
		LEFT("left", "Left only", new HiDpiIcon(URLS.createURL("icon:o24/object_alignment_right.png"))),
		RIGHT("right", "Right only", new HiDpiIcon(URLS.createURL("icon:o24/object_alignment_left.png"))),
		BOTH("both", "Left and right", new HiDpiIcon(URLS.createURL("icon:o24/object_alignment_horizontal.png")));

		private final String id;

		private final String title;

		private final Icon icon;

		LayoutDirection(String id, String title, Icon icon) {
			this.id = id;
			this.title = title;
			this.icon = icon;
		}

		public String id() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public Icon getIcon() {
			return icon;
		}

		/**
		 * Upper-cases the stored id, so "left" gives LEFT; a missing property (null) reads as
		 * BOTH, and an id matching no constant makes valueOf throw IllegalArgumentException.
		 */
		public static LayoutDirection fromId(String id) {
			return id == null ? BOTH : valueOf(id.toUpperCase());
		}
	}

	/**
	 * Each reference yields null until its setter has run, and the methods below dereference them
	 * without a null check.
	 */
	private final AtomicReference<MTStore> store = new AtomicReference<MTStore>();
	private final AtomicReference<MindMapExtension> extension = new AtomicReference<MindMapExtension>();
	private final AtomicReference<Binder> binder = new AtomicReference<Binder>();
	private final AtomicReference<Shell> shell = new AtomicReference<Shell>();
	private final AtomicReference<EdgeRouter> router = new AtomicReference<EdgeRouter>();
	/**
	 * Kept so deactivate can remove exactly the listener that activate added.
	 */
	private MTSymbolStoreListener symbolListener;

	/**
	 * Copy-on-write lists let callers iterate while add and remove run elsewhere; the getters hand
	 * out these live lists, not copies.
	 */
	private final List<AttributeDataType> dataTypes = new CopyOnWriteArrayList<AttributeDataType>();
	private final List<AttributePresenter> presenters = new CopyOnWriteArrayList<AttributePresenter>();
	
	public MTStore getStore() {
		return store.get();
	}

	public void setStore(MTStore store) {
		this.store.set(store);
	}

	public EdgeRouter getRouter() {
		return router.get();
	}

	public void setRouter(EdgeRouter router) {
		this.router.set(router);
	}

	public void setExtension(MindMapExtension extension) {
		this.extension.set(extension);
	}

	public void setBinder(Binder binder) {
		this.binder.set(binder);
	}

	public Shell getShell() {
		return shell.get();
	}

	public void setShell(Shell shell) {
		this.shell.set(shell);
	}

	public void addDataType(AttributeDataType dataType) {
		dataTypes.add(dataType);
	}

	public void removeDataType(AttributeDataType dataType) {
		dataTypes.remove(dataType);
	}
	
	public List<AttributeDataType> getDataTypes() {
		return dataTypes;
	}

	public void addPresenter(AttributePresenter presenter) {
		presenters.add(presenter);
	}

	public void removePresenter(AttributePresenter presenter) {
		presenters.remove(presenter);
	}
	
	public List<AttributePresenter> getPresenters() {
		return presenters;
	}
	
	protected void activate(ComponentContext ctx) {
		store.get().getSymbolStore().addMTSymbolStoreListener(symbolListener = new MTSymbolStoreAdapter() {
			@Override
			public void symbolChanged(MTSymbol symbol, SymbolChangeEvent event) {
				// Only event types 1 and 2 lead to a relayout; every other type is ignored.
				if (event.getEventType() == 1 || event.getEventType() == 2) {
					// The page scan and relayout run later on the Swing event thread, not inside
					// the listener callback.
					SwingUtilities.invokeLater(() -> {
						for (Page page : binder.get().findAllPages()) {
							if (page.getContent() instanceof MTCompleteModel) {
								MTCompleteModel model = (MTCompleteModel)page.getContent();
								// A page's model is relaid out only if it is a radial map and at
								// least one of its vertices shows the changed symbol.
								if (supportsModel(model.getType()) && model.getVertices().stream().filter(
										v -> symbol.equals(v.getSymbol())).findAny().isPresent()) {
									updateLayout(model);
								}
							}
						}
					});
				}
			}
		});
	}

	protected void deactivate(ComponentContext ctx) {
		store.get().getSymbolStore().removeMTSymbolStoreListener(symbolListener);
	}

	@Override
	public Pattern getPattern(ModelType type, SymbolVariant start, SymbolVariant end) {
		return null;
	}

	@Override
	public boolean supportsModel(ModelType modelType) {
		// Every rule below keys off this ID check; other model types get null or an empty
		// Optional.
		return "RADIAL_MIND_MAP".equals(modelType.getID());
	}

	@Override
	public Boolean isLabelVisible(MTCompleteVertex vertex) {
		return supportsModel(vertex.getModel().getType()) ? false : null;
	}

	@Override
	public Boolean isLabelHideable(MTCompleteVertex vertex) {
		return supportsModel(vertex.getModel().getType()) ? false : null;
	}

	@Override
	public Dimension getDefaultSize(MTCompleteModel model, SymbolVariant variant) {
		// Radial-map topics get a fixed 120 by 60 size, consistent with isSizeEditable returning
		// false for them.
		return supportsModel(model.getType()) ? new Dimension(120, 60) : null;
	}

	@Override
	public Boolean isSizeEditable(MTCompleteVertex vertex) {
		return supportsModel(vertex.getModel().getType()) ? false : null;
	}

	@Override
	public MethodSupport getMethodSupport(MTCompleteModel model) {
		// Builds a new MindMapMethodSupport on each call from the current extension; the model
		// argument is not consulted.
		return new MindMapMethodSupport(this, extension.get());
	}

	@Override
	public Rectangle getPasteBounds(MTCompleteModel sourceModel, MTCompleteVertex pastedVertex) {
		return null;
	}

	@Override
	public Runnable getPlaceAction(MTCompleteVertex vertex) {
		return supportsModel(vertex.getModel().getType()) ? () -> vertex.setCenterLabel(true) : null;
	}

	@Override
	public Boolean isMovable(MTCompleteVertex vertex) {
		return supportsModel(vertex.getModel().getType()) ? false : null;
	}

	@Override
	public Boolean isMovable(MTCompleteEdge edge) {
		return supportsModel(edge.getModel().getType()) ? false : null;
	}

	@Override
	public Optional<ModelFilter> getFilter(MTCompleteModel model) {
		return supportsModel(model.getType()) ? Optional.of(createFilter()) : Optional.empty();
	}

	/**
	 * Looks up the extension's types by ID; empty if none matches, and a NullPointerException if
	 * no extension has been set.
	 */
	public Optional<? extends ModelType> getRadialMapType() {
		return extension.get().getModelTypes().stream().filter(
				type -> "RADIAL_MIND_MAP".equals(type.getID())).findAny();
	}

	public Optional<? extends SymbolType> getTopicType() {
		return extension.get().getSymbolTypes().stream().filter(type -> "TOPIC".equals(type.getID())).findAny();
	}

	public Optional<? extends EdgeType> getConnectionType() {
		return extension.get().getEdgeTypes().stream().filter(
				type -> "TOPIC_CONNECTION".equals(type.getID())).findAny();
	}

	public boolean isOpen(MTCompleteModel model) {
		for (Page page : binder.get().findAllPages()) {
			if (model.equals(page.getContent())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * When getDelta is empty nothing animates and onDone runs at once. The delta is applied
	 * only after the move animation finishes. The repaint is queued on the event thread, while
	 * onDone runs at once in the same callback.
	 */
	public void updateLayout(MTCompleteModel model, Runnable onDone) {
		// delta.apply runs before onDone, so work done in onDone, such as the model save in
		// setModelLayout, follows the applied layout.
		Optional<RadialLayout.Delta> result = getDelta(model);
		result.ifPresent(delta -> new MoveAnimator(shell.get(), delta).animate(() -> {
			delta.apply();
			SwingUtilities.invokeLater(() -> shell.get().getShellFrame().repaint());
			onDone.run();
		}));
		if (!result.isPresent()) {
			onDone.run();
		}
	}

	public void updateLayout(MTCompleteModel model) {
		updateLayout(model, () -> {
		});
	}

	public Optional<RadialLayout.Delta> getDelta(MTCompleteModel model) {
		// A new RadialLayout is built per call, with remote errors rethrown as RuntimeException.
		return new RadialLayout(this, errorHandler()).getDelta(model);
	}

	public ModelFilter createFilter() {
		return new ModelFilter() {
			@Override
			public Collection<MTCompleteVertex> getVertices(MTCompleteModel model) {
				return model.getVertices().stream().filter(v -> !isHidden(v)).collect(Collectors.toList());
			}

			@Override
			public Collection<MTCompleteEdge> getEdges(MTCompleteModel model) {
				// Edges survive only if both ends are visible, so an edge from a hidden child to a
				// visible parent is dropped too.
				Collection<MTCompleteVertex> vertices = getVertices(model);
				return model.getEdges().stream().filter(e -> vertices.contains(e.getFrom()) && vertices.contains(
						e.getTo())).collect(Collectors.toList());
			}
		};
	}

	// A vertex is hidden when any ancestor on the path to the central topic is collapsed in its direction.
	public boolean isHidden(MTCompleteVertex vertex) {
		// Only the first out edge is examined, because the loop returns on its first pass; the
		// central topic has none and is never hidden. With root, A and A's child B on the right
		// side, collapsing A's right side hides B.
		for (MTCompleteEdge edge : vertex.getOutEdges()) {
			if (isCollapsed(edge.getTo(), getDirection(vertex))) {
				return true;
			} else {
				return isHidden(edge.getTo());
			}
		}
		return false;
	}

	public boolean isCollapsed(MTCompleteVertex vertex, LayoutDirection direction) {
		// Collapse state is stored per side under "collapsed-" plus the direction id; absent or
		// any value other than "true" means expanded.
		String prop = vertex.getProperty("radial-map", "collapsed-" + direction.id());
		return prop != null && "true".equals(prop);
	}

	public boolean isCollapsible(MTCompleteVertex vertex, LayoutDirection direction) {
		// The central topic is collapsible on a side when at least one child lies on that side;
		// any other vertex only on its own side and only if it has children.
		if (vertex.getOutEdges().isEmpty()) {
			return vertex.getInEdges().stream().map(MTCompleteEdge::getFrom).filter(
					v -> direction.equals(getDirection(v))).findAny().isPresent();
		} else {
			return direction.equals(getDirection(vertex)) && !vertex.getInEdges().isEmpty();
		}
	}

	public void collapseAll(MTCompleteModel model, MTRemoteChangeHandler errorHandler) {
		// Selects every vertex with a side that can still be collapsed; no flags are set yet, so
		// the fade runs before the tree changes.
		List<MTCompleteVertex> collapsed = model.getVertices().stream().filter(vertex -> {
			if (isCollapsible(vertex, LayoutDirection.LEFT) && !isCollapsed(vertex, LayoutDirection.LEFT)) {
				return true;
			}
			if (isCollapsible(vertex, LayoutDirection.RIGHT) && !isCollapsed(vertex, LayoutDirection.RIGHT)) {
				return true;
			}
			return false;
		}).collect(Collectors.toList());
		// The fade covers the selected vertices and their parents, minus one vertex without an out
		// edge, so the central topic stays opaque.
		Set<MTCompleteVertex> animated = new HashSet<MTCompleteVertex>(collapsed);
		collapsed.stream().flatMap(v -> v.getInEdges().stream()).map(MTCompleteEdge::getFrom).forEach(v -> animated.add(
				v));
		collapsed.stream().filter(v -> v.getOutEdges().isEmpty()).findAny().ifPresent(animated::remove);
		// After the fade the checks are repeated per vertex before setting flags, each vertex's
		// save is queued, and the layout is recomputed.
		new IntPropertyAnimator(shell.get(), animated).animate("opacity", 255, 0, () -> {
			collapsed.forEach(vertex -> {
				if (isCollapsible(vertex, LayoutDirection.LEFT) && !isCollapsed(vertex, LayoutDirection.LEFT)) {
					vertex.setProperty("radial-map", "collapsed-"
							+ LayoutDirection.LEFT.id(), "true");
				}
				if (isCollapsible(vertex, LayoutDirection.RIGHT) && !isCollapsed(vertex, LayoutDirection.RIGHT)) {
					vertex.setProperty("radial-map", "collapsed-"
							+ LayoutDirection.RIGHT.id(), "true");
				}
				vertex.queueSave(errorHandler);
			});
			updateLayout(model);
		});
	}

	public void expandAll(MTCompleteModel model, MTRemoteChangeHandler errorHandler) {
		// Unlike collapseAll, flags are set to "false" inside the filter itself, so selecting also
		// updates.
		List<MTCompleteVertex> expanded = model.getVertices().stream().filter(vertex -> {
			boolean updated = false;
			if (isCollapsible(vertex, LayoutDirection.LEFT) && isCollapsed(vertex, LayoutDirection.LEFT)) {
				vertex.setProperty("radial-map", "collapsed-"
						+ LayoutDirection.LEFT.id(), "false");
				updated = true;
			}
			if (isCollapsible(vertex, LayoutDirection.RIGHT) && isCollapsed(vertex, LayoutDirection.RIGHT)) {
				vertex.setProperty("radial-map", "collapsed-"
						+ LayoutDirection.RIGHT.id(), "false");
				updated = true;
			}
			return updated;
		}).collect(Collectors.toList());
		Set<MTCompleteVertex> animated = new HashSet<MTCompleteVertex>(expanded);
		expanded.stream().flatMap(v -> v.getInEdges().stream()).map(MTCompleteEdge::getFrom).forEach(v -> animated.add(
				v));
		expanded.stream().filter(v -> v.getOutEdges().isEmpty()).findAny().ifPresent(animated::remove);
		// Faded vertices start at opacity 0 so the 0 to 255 animation begins from invisible.
		animated.forEach(v -> v.setProperty("radial-map", "opacity", "0"));
		new IntPropertyAnimator(shell.get(), animated).animate("opacity", 0, 255, () -> {
			// Saves are queued only after the fade-in finishes, then the layout is recomputed.
			expanded.forEach(vertex -> vertex.queueSave(errorHandler));
			updateLayout(model);
		});
	}

	public void setModelLayout(MTCompleteModel model, LayoutDirection layout, Shell shell,
						MTRemoteChangeHandler errorHandler) {
		// Nothing happens when the requested layout equals the stored one (missing reads as BOTH).
		// LEFT or RIGHT moves every branch from the other side; BOTH moves nothing and only
		// records the layout.
		if (layout != getLayout(model)) {
			if (layout == LayoutDirection.LEFT) {
				moveNodes(model, LayoutDirection.RIGHT, LayoutDirection.LEFT);
			} else if (layout == LayoutDirection.RIGHT) {
				moveNodes(model, LayoutDirection.LEFT, LayoutDirection.RIGHT);
			}
			model.setProperty("radial-map", "layout", layout.id());
			// After the layout animation, the model is saved on a SwingWorker thread and the frame
			// repainted in done; a save failure is rethrown there as RuntimeException.
			updateLayout(model, () -> new SwingWorker<Void, Void>() {
				@Override
				protected Void doInBackground() throws Exception {
					model.save();
					return null;
				}

				@Override
				protected void done() {
					try {
						get();
						shell.getShellFrame().repaint();
					} catch (InterruptedException | ExecutionException ex) {
						throw new RuntimeException(ex);
					}
				}
			}.execute());
		}
	}

	public void setNodeLayout(MTCompleteVertex node, LayoutDirection layout, Shell shell) {
		// A single branch moves only when the model layout is BOTH and the node is not already on
		// the requested side.
		if (layout != getDirection(node) && getLayout(node.getModel()) == LayoutDirection.BOTH) {
			if (layout == LayoutDirection.LEFT) {
				moveNode(node, LayoutDirection.RIGHT, LayoutDirection.LEFT);
			} else if (layout == LayoutDirection.RIGHT) {
				moveNode(node, LayoutDirection.LEFT, LayoutDirection.RIGHT);
			}
			updateLayout(node.getModel(), () -> shell.getShellFrame().repaint());
		}
	}

	public static int getLevel(MTCompleteVertex vertex) {
		// Depth by following first out edges up to the root: the central topic is level 0, its
		// children 1, their children 2.
		return vertex.getOutEdges().stream().findFirst().map(out -> 1 + getLevel(out.getTo())).orElse(0);
	}

	public static LayoutDirection getDirection(MTCompleteVertex vertex) {
		return LayoutDirection.fromId(vertex.getProperty("radial-map",
				"direction"));
	}

	public static LayoutDirection getLayout(MTCompleteModel model) {
		return LayoutDirection.fromId(model.getProperty("radial-map",
				"layout"));
	}

	public static int getIndex(MTCompleteVertex vertex) {
		String prop = vertex.getProperty("radial-map", "index");
		// A missing index reads as 0; a non-numeric value makes parseInt throw
		// NumberFormatException.
		return prop == null ? 0 : Integer.parseInt(prop);
	}

	public static List<MTCompleteVertex> getSiblings(MTCompleteVertex source) {
		LayoutDirection direction = getDirection(source);
		// Siblings are the parent's other children on source's side, reached through one of
		// source's out edges; a vertex with no parent yields an empty list.
		return direction == null ? new ArrayList<>() : source.getOutEdges().stream().findAny().map(
				MTCompleteEdge::getTo).map(parent -> parent.getInEdges().stream().map(MTCompleteEdge::getFrom).filter(
						v -> v != source && direction == getDirection(v)).collect(Collectors.
								toList())).orElse(new ArrayList<>());
	}

	private MTRemoteChangeHandler errorHandler() {
		// Turns any remote change error into an unchecked RuntimeException thrown where the
		// handler is invoked.
		return ex -> {
			throw new RuntimeException(ex);
		};
	}

	private void moveNodes(MTCompleteModel model, LayoutDirection from, LayoutDirection to) {
		// The central topic is a vertex with no out edge; if none exists nothing moves.
		model.getVertices().stream().filter(v -> v.getOutEdges().isEmpty()).findAny().ifPresent(central -> {
			// New indices continue after the highest on the target side: with target indices 0 and
			// 2, startIndex is 3; with no target children yet, it is 1.
			int startIndex = central.getInEdges().stream().map(MTCompleteEdge::getFrom).filter(
					v -> to == getDirection(v)).mapToInt(v -> getIndex(v) + 1).max().orElse(
							1);
			// Moved children are sorted by old index before renumbering, so old indices 4 and 1
			// with startIndex 3 become 4 and 3, keeping their order.
			List<MTCompleteVertex> moved = central.getInEdges().stream().map(MTCompleteEdge::getFrom).filter(
					v -> from == getDirection(v)).sorted((a, b) -> Integer.compare(getIndex(a), getIndex(b))).collect(
							Collectors.toList());
			for (MTCompleteVertex v : moved) {
				v.setProperty("radial-map", "index", "" + startIndex++);
			}
			// Every vertex on the source side, not only the central topic's children, switches
			// direction, carrying whole branches across; vertices without a direction read as BOTH
			// and stay.
			model.getVertices().stream().filter(v -> from == getDirection(v)).forEach(v -> {
				v.setProperty("radial-map", "direction", to.id());
				v.queueSave(errorHandler());
			});
		});
	}

	private void moveNode(MTCompleteVertex node, LayoutDirection from, LayoutDirection to) {
		node.getModel().getVertices().stream().filter(v -> v.getOutEdges().isEmpty()).findAny().ifPresent(central -> {
			int startIndex = central.getInEdges().stream().map(MTCompleteEdge::getFrom).filter(
					v -> to == getDirection(v)).mapToInt(v -> getIndex(v) + 1).max().orElse(
							1);
			// Only the moved node gets a new index, placed after the last child on the target
			// side; its descendants only change side.
			node.setProperty("radial-map", "index", "" + startIndex);
			subTree(new ArrayList<>(), node).forEach(v -> {
				v.setProperty("radial-map", "direction", to.id());
				v.queueSave(errorHandler());
			});
		});
	}

	/**
	 * Depth-first accumulation through in edges into the passed collection, which is also
	 * returned; each root is added before its children.
	 */
	private Collection<MTCompleteVertex> subTree(Collection<MTCompleteVertex> nodes, MTCompleteVertex root) {
		nodes.add(root);
		root.getInEdges().stream().map(MTCompleteEdge::getFrom).forEach(child -> subTree(nodes, child));
		return nodes;
	}
}
