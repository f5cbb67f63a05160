/*
 * Lists the execution markers an activity can show, each with an icon resource path and a message
 * key. The markers are cycled in declaration order, so repeated clicks step through them and back
 * to NONE.
 */
package se.pelrabex.bpmn.decorators;

import java.util.Iterator;

import se.pelrabex.bpmn.Babel;

public enum ExecutionBehaviour implements Iterator<ExecutionBehaviour> {

	NONE("/icons/decorators/selection.png", ""), LOOP(
			"/icons/decorators/loop.png", "bpmn.loop"), PARALLEL(
			"/icons/decorators/parallel.png", "bpmn.parallell"), SEQUENTIAL(
			"/icons/decorators/sequential.png", "bpmn.sequential"), AD_HOC(
			"/icons/decorators/ad-hoc.png", "bpmn.adHoc"), COMPENSATION(
			"/icons/decorators/compensation.png", "bpmn.compensation");

	private final String imagePath;
	private final String languageKey;

	private ExecutionBehaviour(String imagePath, String languageKey) {
		this.imagePath = imagePath;
		this.languageKey = languageKey;
	}

	public String getImagePath() {
		return imagePath;
	}

	/**
	 * Wraps around: COMPENSATION has ordinal 5, so (5 + 1) % 6 = 0 returns NONE.
	 */
	@Override
	public ExecutionBehaviour next() {
		ExecutionBehaviour[] values = ExecutionBehaviour.values();
		int index = (ordinal() + 1) % values.length;
		return values[index];
	}

	@Override
	public boolean hasNext() {
		return ordinal() < ExecutionBehaviour.values().length - 1;
	}

	/**
	 * NONE has an empty key and returns null, and callers pass that null on as an absent tooltip.
	 */
	public String getTitle() {
		if (this == ExecutionBehaviour.NONE) {
			return null;
		}
		return Babel.getInstance().getString(languageKey);
	}
}
