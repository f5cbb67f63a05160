/*
 * Connects an entity's fact-table properties to the shared PropertiesModel table: create, list,
 * remove and reorder each call the entity's fact-table methods.
 */
package se.pelrabex.mt.infomodeling.ui;

import java.util.Collection;
import java.util.List;

import se.pelrabex.mt.infomodeling.storage.DimensionModel;
import se.pelrabex.mt.infomodeling.storage.EntityProperty;
import se.pelrabex.mt.infomodeling.storage.InfoEntity;

public class FactTablePropertiesModel extends PropertiesModel {

	public FactTablePropertiesModel(InfoEntity entity, DimensionModel dimModel) {
		super(entity, false);
	}

	@Override
	void createProperty() {
		getEntity().createFactTableProperty(true);
	}

	@Override
	List<EntityProperty> getProperties() {
		return getEntity().getFactTableProperties();
	}

	@Override
	void removeProperties(Collection<EntityProperty> toRemove) {
		for (EntityProperty prop : toRemove) {
			getEntity().removeFactTableProperty(prop);
		}
	}

	@Override
	void sortProperties(List<EntityProperty> sortOrder) {
		getEntity().sortFactTableProperties(sortOrder);
		// Every row may have moved, so listeners get a full refresh.
		fireTableDataChanged();
	}
}
