/*
 * Compares one attribute type, such as a description, between an existing and an incoming model.
 * The constructor takes the non-empty attributes of each model with a matching type, and a later
 * match overwrites an earlier one. Null therefore means absent or empty. Applying either clears
 * the existing attribute when the incoming one is missing, or copies the incoming data and
 * translated flags per current language when only the incoming one exists. When both are present,
 * applying does nothing.
 */
package se.pelrabex.mt.merge.diff;

import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;

public class AddedModelDescriptionDifference extends BasicDifference<MTCompleteModel, MTAttribute> {
	private MTAttributeTypeHeader type;
	private MTAttribute existingDescription, newDescription;

	public AddedModelDescriptionDifference(MTStore store, MTCompleteModel existingEntity, MTCompleteModel newEntity, MTAttributeTypeHeader type) {
		super(store, existingEntity, newEntity, null);
		this.type = type;
		for (MTAttribute desc : existingEntity.getAttributes(attr -> !attr.isEmpty()))
			if (desc.getType().equals(type))
				existingDescription = desc;
		for (MTAttribute desc : newEntity.getAttributes(attr -> !attr.isEmpty()))
			if (desc.getType().equals(type))
				newDescription = desc;
	}

	@Override
	public String getDescription() {
		return type.getTitle();
	}

	@Override
	public MTAttribute getExistingValue() {
		return existingDescription;
	}

	@Override
	public MTAttribute getNewValue() {
		return newDescription;
	}

	@Override
	public String getStringForValue(MTAttribute value) {
		// Null shows the inherited no-value text; otherwise the attribute's data is shown.
		return value == null ? super.getStringForValue(value) : value.getData();
	}

	@Override
	public void updateExistingEntity() {
		// If both descriptions are non-null, neither branch runs and the existing text is left as
		// it is.
		if (existingDescription != null && newDescription == null) {
			existingDescription.clear();
		} else if (existingDescription == null && newDescription != null) {
			MTAttribute desc = getExistingEntity().getAttribute(type);
			// Only the store's current languages are copied; data in other languages is not
			// carried over.
			for (MTLanguage lang : getStore().getCurrentLanguages()) {
				desc.setData(lang, newDescription.getData(lang));
				desc.setTranslated(lang, newDescription.isTranslated(lang));
			}
		}
	}
}
