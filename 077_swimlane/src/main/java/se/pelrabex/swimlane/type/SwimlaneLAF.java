/*
 * Supplies swimlane-specific look-and-feel answers. Swimlane questions go to the bound
 * SwimlaneController, and the overrides return null whenever the vertex is not a swimlane. Pasting
 * or placing a swimlane makes it a holder with a centered label and pushes it behind every other
 * vertex in the model. Pattern lookups borrow the core extension's PROCESS_MODEL type and the core
 * look-and-feel. Method support is built from the bound configuration, and only for models defined
 * by the swimlane extension.
 */
package se.pelrabex.swimlane.type;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.MethodSupport;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.ui.modeling.ModelListener;
import se.pelrabex.swimlane.ui.SwimlaneController;

/**
 * Look-and-feel assigning swimlane specific look and feel.
 *
 */
public class SwimlaneLAF implements ModelingLookAndFeel {

	/**
	 * 550 by 180 is wider than tall, so a default swimlane counts as horizontal.
	 */
	private final Dimension DEFAULT_SWIMLANE_SIZE = new Dimension(550, 180);

	private final AtomicReference<SwimlaneController> controller = new AtomicReference<>();
	private final AtomicReference<ModelExtension> coreTypes = new AtomicReference<>();
	private final AtomicReference<ModelingLookAndFeel> coreLAF = new AtomicReference<>();
	private final AtomicReference<RepositoryConfiguration> config = new AtomicReference<>();

	protected void bindCoreTypes(ModelExtension coreTypes) {
		this.coreTypes.set(coreTypes);
	}

	protected void bindCoreLAF(ModelingLookAndFeel laf) {
		coreLAF.set(laf);
	}

	protected void bindConfiguration(RepositoryConfiguration config) {
		this.config.set(config);
	}

	protected void bindController(ModelListener ml) {
		// The cast means that binding any listener that is not a SwimlaneController throws a
		// ClassCastException.
		this.controller.set((SwimlaneController) ml);
	}

	@Override
	public Dimension getDefaultSize(MTCompleteModel model, SymbolVariant variant) {
		return controller.get().isDefaultSwimlane(model, variant) ? DEFAULT_SWIMLANE_SIZE : null;
	}

	@Override
	public Boolean isLabelVisible(MTCompleteVertex vertex) {
		if (controller.get().isSwimlane(vertex)) {
			return false;
		}

		return null;
	}

	@Override
	public Boolean isLabelHideable(MTCompleteVertex vertex) {
		if (controller.get().isSwimlane(vertex)) {
			return true;
		}

		return null;
	}

	@Override
	public Boolean isSizeEditable(MTCompleteVertex vertex) {
		if (controller.get().isSwimlane(vertex)) {
			// A swimlane's resizability is decided by its symbol variant's frame flag.
			return vertex.getSymbol().getVariant().isFrameSizeEditable();
		}
		return null;
	}

	@Override
	public boolean supportsModel(ModelType modelType) {
		// A model is supported when the UUID of its defining extension is one of these three; the
		// last one equals the ID in SwimlaneExtension.
		List<String> ids = Arrays.asList("f81e0670-082e-11e0-81e0-0800200c9a66",
				"82bf0190-9c9a-11e4-bd06-0800200c9a66",
				"e8aa3028-1359-4999-abd4-8021efe39cac"); // Swimlane

		return ids.contains(modelType.definedBy().getUUID().toString());
	}

	@Override
	public MethodSupport getMethodSupport(MTCompleteModel model) {
		// Creates a new method support on each call, only for models whose defining extension has
		// the swimlane UUID.
		if ("e8aa3028-1359-4999-abd4-8021efe39cac".equals(model.getType().definedBy().getUUID().toString())) {
			return new SwimlaneMethodSupport(config.get(), model.getType());
		}
		return null;
	}

	@Override
	public Rectangle getPasteBounds(MTCompleteModel sourceModel, MTCompleteVertex pastedVertex) {
		if (supportsModel(sourceModel.getType())) {
			// pasted swimlanes are placed like new ones and moved to the back
			if (controller.get().isSwimlane(pastedVertex)) {
				// The place action runs at once and only changes holder, label and z-order flags,
				// so the bounds read below stay as pasted.
				getPlaceAction(pastedVertex).run();
			}
			return pastedVertex.getBounds();
		}

		return null;
	}

	@Override
	public Runnable getPlaceAction(MTCompleteVertex vertex) {
		if (controller.get().isSwimlane(vertex)) {
			// The returned action does nothing until the caller runs it, which lets placement be
			// applied later or reused for pastes.
			return () -> {
				vertex.setHolder(true);
				vertex.setCenterLabel(true);
				moveToBack(vertex);
			};
		}
		return null;
	}

	@Override
	public Pattern getPattern(ModelType type, SymbolVariant start, SymbolVariant end) {
		// Ignores the given type and always asks the core look-and-feel with the core
		// PROCESS_MODEL type; this yields null when the core has no such type.
		return findCoreModelType("PROCESS_MODEL")
				.map(coreType -> coreLAF.get().getPattern(coreType, start, end))
				.orElse(null);
	}

	/**
	 * Example: z-orders {3, 0, 5} leave minZ at -1, so the vertex gets -2; z-orders {-4, 2} give
	 * minZ -4 and a result of -5. Starting from -1 keeps the result at -2 or lower, and the
	 * vertex's own z-order is included when it belongs to the model.
	 */
	private void moveToBack(MTCompleteVertex vertex) {
		// Places the vertex below the lowest z-order in the model
		int minZ = -1;
		for (MTCompleteVertex v : vertex.getModel().getVertices()) {
			minZ = Math.min(minZ, v.getZOrder());
		}

		vertex.setZOrder(minZ - 1);
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	// HELPERS
	///////////////////////////////////////////////////////////////////////////////////////////
	private Optional<? extends ModelType> findCoreModelType(String id) {
		return coreTypes.get().getModelTypes().stream().filter(type -> type.getID().equals(id)).findAny();
	}
}
