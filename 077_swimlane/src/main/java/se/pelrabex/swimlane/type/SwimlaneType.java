/*
 * Describes the swimlane model type: a fixed identifier, plus the family and defining extension
 * given at construction, with name and description read from the "i18n" resource bundle. Equality
 * and hashing use only the identifier, so any ModelType reporting the same ID counts as equal.
 */
package se.pelrabex.swimlane.type;

import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;

import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelFamily;
import se.pelrabex.extensions.type.ModelType;

public class SwimlaneType implements ModelType {

	public static final String ID = "SWIMLANE_MODEL";

	private final ModelFamily family;
	private final ModelExtension ext;

	public SwimlaneType(ModelExtension ext, ModelFamily family) {
		this.family = family;
		this.ext = ext;
	}

	@Override
	public ModelFamily getFamily() {
		return family;
	}

	@Override
	public String getID() {
		return ID;
	}

	public String getName() {
		return getName(Locale.getDefault());
	}

	public String getName(Locale locale) {
		// The bundle is looked up on each call; a missing bundle or key throws
		// MissingResourceException.
		return ResourceBundle.getBundle("i18n", locale).getString("modeltype.name");
	}

	public Optional<String> getDescription() {
		// Always present, and always in the default locale.
		return Optional.of(ResourceBundle.getBundle("i18n", Locale.getDefault()).getString("modeltype.description"));
	}

	@Override
	public ModelExtension definedBy() {
		return ext;
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public int hashCode() {
		return ID.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof ModelType) && ((ModelType) obj).getID().equals(ID);
	}

}
