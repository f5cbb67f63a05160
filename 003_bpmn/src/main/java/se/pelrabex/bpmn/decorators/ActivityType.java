/*
 * Lists the markers an activity can carry, each with an icon resource path and a message key. The
 * markers are stepped through in declaration order, so repeated clicks cycle through them.
 */
package se.pelrabex.bpmn.decorators;

import java.util.Iterator;

import se.pelrabex.bpmn.Babel;

public enum ActivityType implements Iterator<ActivityType> {

	NONE("/icons/decorators/selection.png", ""), SENDER(
			"/icons/decorators/sender.png", "bpmn.sender"), RECEIVER(
			"/icons/decorators/receiver.png", "bpmn.receiver"), USER(
			"/icons/decorators/user.png", "bpmn.user"), MANUAL(
			"/icons/decorators/manual.png", "bpmn.manual"), RULE(
			"/icons/decorators/rule.png", "bpmn.rule"), SERVICE(
			"/icons/decorators/service.png", "bpmn.service"), SCRIPT(
			"/icons/decorators/script.png", "bpmn.script");

	private final String imagePath;
	private final String languageKey;

	private ActivityType(String imagePath, String languageKey) {
		this.imagePath = imagePath;
		this.languageKey = languageKey;
	}

	public String getImagePath() {
		return imagePath;
	}

	/**
	 * Wraps past the last constant: SCRIPT has ordinal 7, so (7 + 1) % 8 = 0 gives NONE.
	 */
	@Override
	public ActivityType next() {
		ActivityType[] values = ActivityType.values();
		int index = (ordinal() + 1) % values.length;
		return values[index];
	}

	@Override
	public boolean hasNext() {
		// Returns false on the last constant, even though next still wraps to NONE.
		return ordinal() < ActivityType.values().length - 1;
	}

	/**
	 * NONE has an empty key, so it returns null instead of looking up text.
	 */
	public String getTitle() {
		if (this == ActivityType.NONE) {
			return null;
		}
		return Babel.getInstance().getString(languageKey);
	}
}
