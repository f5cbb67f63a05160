/*
 * Draws an activity-type icon in the corner of each activity symbol in a BPMN model, and a click
 * on that icon cycles the type. The type is stored as a symbol property under PROVIDER and KEY,
 * read by getActivityType and written by setActivityType. Drawing, hover and click-bounds all
 * apply the same model and symbol type checks and share the 16 by 16 area computed by
 * ActivityTypeDrawable.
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

public class ActivityTypeDecorator implements ModelDecorator {

	public static final String PROVIDER = "se.pelrabex.bpmn";
	public static final String KEY = "activityType";

	/**
	 * Filled for every ActivityType value in the constructor, so a lookup by any type finds a
	 * prerendered image.
	 */
	private final Map<ActivityType, BufferedImage> images = new HashMap<>();

	public ActivityTypeDecorator() {
		for (ActivityType type : ActivityType.values()) {
			images.put(type, createImage(type.getImagePath()));
		}
	}

	@Override
	public UUID getUUID() {
		return UUID.fromString("54678456-ae78-4b3b-b433-71fab9cf6036");
	}

	@Override
	public String getName() {
		return Babel.getInstance().getString("bpmn.activityTypeDecorator");
	}

	@Override
	public Icon getIcon() {
		return new HiDpiIcon(getClass().getResource(
				"/icons/decorators/activity-type.png"));
	}

	@Override
	public Drawable getDrawable(MTCompleteEdge edge) {
		return null;
	}

	@Override
	public Drawable getDrawable(MTCompleteVertex vertex) {
		// Only activities in BPMN models get a marker, and NONE draws nothing, so an untyped
		// activity stays plain unless hovered.
		if ("BPMN_MODEL".equals(vertex.getModel().getTypeID())
				&& "ACTIVITY".equals(vertex.getSymbol()
						.getTypeID())) {
			ActivityType activityType = getActivityType(vertex.getSymbol());
			if (activityType != ActivityType.NONE) {
				return new ActivityTypeDrawable(vertex,
						images.get(activityType));
			}
		}
		return null;
	}

	@Override
	public Drawable getHoverDrawable(MTCompleteVertex vertex, Point point) {
		if ("BPMN_MODEL".equals(vertex.getModel().getTypeID())
				&& "ACTIVITY".equals(vertex.getSymbol()
						.getTypeID())) {
			ActivityType activityType = getActivityType(vertex.getSymbol());
			Rectangle clickableBounds = getClickBounds(vertex);
			// With no type set, the selection icon appears whenever the activity is hovered. Once
			// a type is set, its icon and title tooltip appear only while the pointer is inside
			// the click area.
			if (activityType == ActivityType.NONE
					|| clickableBounds.contains(point)) {
				return new ActivityTypeDrawable(vertex,
						images.get(activityType), activityType.getTitle());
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
			ActivityTypeDrawable atd = new ActivityTypeDrawable(vertex,
					images.get(ActivityType.MANUAL));
			return atd.getClickBounds(vertex.getBounds());
		}
		return null;
	}

	@Override
	public void onClick(MTCompleteVertex vertex, Component component,
			Point point) {
		if ("ACTIVITY".equals(vertex.getSymbol().getTypeID())) {
			ActivityType activityType = getActivityType(vertex.getSymbol());
			setActivityType(vertex.getSymbol(), activityType.next());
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
	 * Paints the icon onto a transparent 16 by 16 ARGB buffer, so anything drawn past those pixels
	 * is cut off; dispose releases the graphics context.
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

	private ActivityType getActivityType(MTCompleteSymbol symbol) {
		String value = symbol.getProperty(PROVIDER, KEY);
		// A missing or blank value means NONE; any other value must exactly match a constant name,
		// or valueOf throws IllegalArgumentException.
		return value == null || value.trim().isEmpty() ? ActivityType.NONE
				: ActivityType.valueOf(value);
	}

	private void setActivityType(MTCompleteSymbol symbol, ActivityType type) {
		symbol.setProperty(PROVIDER, KEY, type.name());
		symbol.queueSave(null);
	}
}
