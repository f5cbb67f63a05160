/*
 * Builds the list of field-level differences between an existing variable and an incoming one, so
 * a merge can choose per field which value to keep. The constructor compares the type and value
 * strings, then the title in each supplied language. It registers one anonymous difference for
 * each mismatch through addDifference. Each such difference reads live from both entities and,
 * when applied, writes the incoming value onto the existing entity. saveChanges then persists only
 * the existing entity, so values chosen from the incoming side reach storage only if they were
 * applied to it before saveChanges runs.
 */
package se.pelrabex.mt.merge;

import java.util.Collection;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.mt.merge.diff.LanguageDifference;
import se.pelrabex.mt.merge.diff.StringDifference;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class VariableDifferences extends AbstractDifferences<MTVariable> {

	VariableDifferences(MTStore store, DrawableIconFactory iconFactory, AttributeHandler attributeHandler,
			MTVariable existingEntity, MTVariable newEntity, Collection<MTLanguage> languages) {
		super(store, iconFactory, attributeHandler, existingEntity, newEntity, languages);
		// The checks read both entities through the base class getters, so they can only run after
		// super has stored them.
		checkFields();
		checkTitles();
	}

	@Override
	public String getTitle(MTVariable entity) {
		return entity.getTitle();
	}

	@Override
	public Icon getIcon(MTVariable entity) {
		// The entity argument is ignored, so every variable gets the same 32-pixel icon.
		return new HiDpiIcon(URLS.createURL("icon:t32/document_page_number.png"));
	}

	@Override
	public Class<MTVariable> getEntityType() {
		return MTVariable.class;
	}

	@Override
	public void saveChanges(MTBulkOperations ops) {
		ops.saveVariable(getExistingEntity());
	}

	/**
	 * Fields that compare equal add nothing, so two variables with the same type and value
	 * contribute no field entries here.
	 */
	private void checkFields() {
		if (!isEqual(getExistingEntity().getType(), getNewEntity().getType()))
			addDifference(new StringDifference<MTVariable>(getStore(), getExistingEntity(), getNewEntity(), "VariableDifferences.type") {
				@Override
				public String getExistingValue() {
					return getExistingEntity().getType();
				}

				@Override
				public String getNewValue() {
					return getNewEntity().getType();
				}

				@Override
				public void updateExistingEntity() {
					// Writes whatever the incoming entity holds at apply time, not a value
					// captured when the difference was created.
					getExistingEntity().setType(getNewValue());
				}
			});
		if (!isEqual(getExistingEntity().getValue(), getNewEntity().getValue()))
			addDifference(new StringDifference<MTVariable>(getStore(), getExistingEntity(), getNewEntity(), "VariableDifferences.value") {
				@Override
				public String getExistingValue() {
					return getExistingEntity().getValue();
				}

				@Override
				public String getNewValue() {
					return getNewEntity().getValue();
				}

				@Override
				public void updateExistingEntity() {
					// Same pattern as the type entry: the existing variable's value is overwritten
					// with the incoming value.
					getExistingEntity().setValue(getNewValue());
				}
			});
	}

	private void checkTitles() {
		for (MTLanguage language : getLanguages()) {
			// One entry is added per language whose title differs; with three languages and only
			// one differing title, exactly one LanguageDifference is added, all sharing the
			// "Differences.title" key and told apart by language.
			if (!isEqual(getExistingEntity().getTitle(language), getNewEntity().getTitle(language)))
				addDifference(new LanguageDifference<MTVariable>(getStore(), getExistingEntity(), getNewEntity(), "Differences.title", language) {
					@Override
					public String getExistingValue() {
						return getExistingEntity().getTitle(getLanguage());
					}

					@Override
					public String getNewValue() {
						return getNewEntity().getTitle(getLanguage());
					}

					@Override
					public void updateExistingEntity() {
						// Sets only this entry's language, so titles in other languages on the
						// existing entity stay untouched.
						getExistingEntity().setTitle(getLanguage(), getNewValue());
					}
				});
		}
	}
}
