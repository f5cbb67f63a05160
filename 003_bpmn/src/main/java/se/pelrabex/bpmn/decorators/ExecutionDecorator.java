/*
 * Draws an execution-behaviour icon at the bottom centre of each activity symbol in a BPMN model,
 * and a click on that icon cycles to the next behaviour. The behaviour is stored as a symbol
 * property under PROVIDER and KEY, separate from the activity type, which uses the same provider
 * but a different key. Drawing, hover and click-bounds apply the same model and symbol checks and
 * share the square computed by ExecutionDrawable.
 */
package se.pelrabex.bpmn.decorators;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.swing.Icon;

import se.pelrabex.bpmn.Babel;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ExecutionDecorator implements ModelDecorator {

	public static final String PROVIDER = "se.pelrabex.bpmn";
	public static final String KEY = "executionbehaviour";

	/**
	 * Filled for every ExecutionBehaviour value in the constructor, so a lookup by any behaviour
	 * finds a prerendered image.
	 */
	private final Map<ExecutionBehaviour, BufferedImage> images = new HashMap<>();

	public ExecutionDecorator() {
		for (ExecutionBehaviour type : ExecutionBehaviour.values()) {
			images.put(type, createImage(type.getImagePath()));
		}
	}

	@Override
	public UUID getUUID() {
		return UUID.fromString("046ded5b-f5b7-42f5-9f30-410b3e7c3969");
	}

	@Override
	public String getName() {
		return Babel.getInstance().getString("bpmn.executionDecorator");
	}

	@Override
	public Icon getIcon() {
		return new HiDpiIcon(getClass().getResource(
				"/icons/decorators/execution.png"));
	}

	@Override
	public Drawable getDrawable(MTCompleteEdge edge) {
		return null;
	}

	@Override
	public Drawable getDrawable(MTCompleteVertex vertex) {
		// Only activities in BPMN models qualify, and NONE draws nothing, so an activity without a
		// behaviour shows no marker unless hovered.
		if ("BPMN_MODEL".equals(vertex.getModel().getTypeID())
				&& "ACTIVITY".equals(vertex.getSymbol()
						.getTypeID())) {
			ExecutionBehaviour executionBehaviour = getExecutionBehaviour(vertex
					.getSymbol());
			if (executionBehaviour != ExecutionBehaviour.NONE) {
				return new ExecutionDrawable(vertex,
						images.get(executionBehaviour));
			}
		}
		return null;
	}

	@Override
	public Drawable getHoverDrawable(MTCompleteVertex vertex, Point point) {
		if ("BPMN_MODEL".equals(vertex.getModel().getTypeID())
				&& "ACTIVITY".equals(vertex.getSymbol()
						.getTypeID())) {
			ExecutionBehaviour executionBehaviour = getExecutionBehaviour(vertex
					.getSymbol());
			// With no behaviour set, the selection icon appears whenever the activity is hovered.
			// Once one is set, its icon and title tooltip appear only while the pointer is inside
			// the click area.
			Rectangle clickableBounds = getClickBounds(vertex);
			if (executionBehaviour == ExecutionBehaviour.NONE
					|| clickableBounds.contains(point)) {
				return new ExecutionDrawable(vertex,
						images.get(executionBehaviour),
						executionBehaviour.getTitle());
			}
		}
		return null;
	}

	@Override
	public Rectangle getClickBounds(MTCompleteVertex vertex) {
		if ("BPMN_MODEL".equals(vertex.getModel().getTypeID())
				&& "ACTIVITY".equals(vertex.getSymbol()
						.getTypeID())) {
			// The image passed here does not matter, because the click area depends only on the
			// vertex bounds.
			ExecutionDrawable ed = new ExecutionDrawable(vertex,
					images.get(ExecutionBehaviour.LOOP));
			return ed.getClickBounds(vertex.getBounds());
		}
		return null;
	}

	@Override
	public void onClick(MTCompleteVertex vertex, Component component,
			Point point) {
		if ("ACTIVITY".equals(vertex.getSymbol().getTypeID())) {
			ExecutionBehaviour executionBehaviour = getExecutionBehaviour(vertex
					.getSymbol());
			// Stores the next constant's name, so a click on COMPENSATION writes NONE.
			setExecutionBehaviour(vertex.getSymbol(),
					executionBehaviour.next());
		}
	}

	@Override
	public boolean isHideable() {
		return true;
	}

	@Override
	public boolean isEnabled(ModelType modelType) {
		return "BPMN_MODEL".equals(modelType.getID());
	}

	/**
	 * Renders the icon into a transparent 16 by 16 ARGB buffer, so anything drawn beyond those
	 * pixels is clipped; dispose releases the graphics context.
	 */
	private BufferedImage createImage(String path) {
		BufferedImage image = new BufferedImage(16, 16,
				BufferedImage.TYPE_INT_ARGB);
		Icon icon = new HiDpiIcon(getClass().getResource(path));
		Graphics2D g = image.createGraphics();
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		return image;
	}

	private ExecutionBehaviour getExecutionBehaviour(MTCompleteSymbol symbol) {
		String value = symbol.getProperty(PROVIDER, KEY);
		// A missing or blank value means NONE; any other value must exactly match a constant name,
		// or valueOf throws IllegalArgumentException.
		return value == null || value.trim().isEmpty() ? ExecutionBehaviour.NONE
				: ExecutionBehaviour.valueOf(value);
	}

	private void setExecutionBehaviour(MTCompleteSymbol symbol,
			ExecutionBehaviour behaviour) {
		symbol.setProperty(PROVIDER, KEY, behaviour.name());
		symbol.queueSave(null);
	}
}
