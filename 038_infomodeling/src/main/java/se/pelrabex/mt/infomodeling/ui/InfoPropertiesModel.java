/*
 * Table model over an entity's information properties. It routes PropertiesModel's list, create,
 * remove and reorder requests to the matching InfoEntity methods.
 */
package se.pelrabex.mt.infomodeling.ui;

import java.util.Collection;
import java.util.List;

import se.pelrabex.mt.infomodeling.storage.EntityProperty;
import se.pelrabex.mt.infomodeling.storage.InfoEntity;
import se.pelrabex.mt.infomodeling.storage.InfoModel;

public class InfoPropertiesModel extends PropertiesModel {

	public InfoPropertiesModel(InfoEntity entity, InfoModel infoModel, boolean primaryKey) {
		super(entity, primaryKey);
	}

	@Override
	void createProperty() {
		// The new property is appended to the fetched list, and that list is passed back as the
		// sort order with the new property at the end.
		List<EntityProperty> current = getEntity().getInformationProperties();
		current.add(getEntity().createInformationProperty(true));
		getEntity().sortInformationProperties(current);
	}
	
	@Override
	List<EntityProperty> getProperties() {
		return getEntity().getInformationProperties();
	}

	@Override
	void removeProperties(Collection<EntityProperty> toRemove) {
		for (EntityProperty prop : toRemove) {
			getEntity().removeInformationProperty(prop);
		}
	}
	
	@Override
	void sortProperties(List<EntityProperty> sortOrder) {
		getEntity().sortInformationProperties(sortOrder);
		// The whole table is refreshed because any row may have moved.
		fireTableDataChanged();
	}

}
