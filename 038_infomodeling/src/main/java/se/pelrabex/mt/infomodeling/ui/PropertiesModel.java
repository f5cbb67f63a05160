/*
 * Abstract Swing table model that shows the properties of one InfoEntity as rows. Its columns are
 * a selection column, an optional primary-key column, a title and a definition. Subclasses supply
 * the property list and decide how entries are created, removed and reordered. This class maps
 * column indexes to ColumnType, writes cell edits into the properties, and queues the edited ones
 * so save persists the entity and only those properties.
 */
package se.pelrabex.mt.infomodeling.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.mt.infomodeling.Babel;
import se.pelrabex.mt.infomodeling.storage.EntityProperty;
import se.pelrabex.mt.infomodeling.storage.InfoEntity;

public abstract class PropertiesModel extends AbstractTableModel {
	
	/**
	 * Column roles. getColumnType maps indexes to these and skips PRIMARY_KEY when the model was
	 * built without it.
	 */
	public static enum ColumnType {
		SELECTION,
		PRIMARY_KEY,
		TITLE,
		DEFINITION
	}
	
	private InfoEntity entity;
	private boolean primaryKey;
	/**
	 * Properties passed to propertyEdited since the last save. It is a set, so a property edited
	 * twice is saved once.
	 */
	private Set<EntityProperty> editedProperties = new HashSet<EntityProperty>();
	
	abstract List<EntityProperty> getProperties();
	
	abstract void createProperty();
	
	abstract void removeProperties(Collection<EntityProperty> toRemove);
	
	abstract void sortProperties(List<EntityProperty> sortOrder);
	
	public PropertiesModel(InfoEntity entity, boolean primaryKey) {
		this.entity = entity;
		this.primaryKey = primaryKey;
	}
	
	InfoEntity getEntity() {
		return entity;
	}
	
	/**
	 * Flags the property as dirty and queues it for save. setValueAt calls this after every cell
	 * write.
	 */
	public void propertyEdited(EntityProperty property) {
		property.setEdited(true);
		editedProperties.add(property);
	}
	
	/**
	 * Saves the entity first, then each queued property still flagged as edited. If any save
	 * throws, the method exits before clear, so the queued properties stay pending for the next
	 * call.
	 */
	public void save() throws MTRemoteChangeException {
		if (entity.isEdited()) {
			entity.save();
		}
		for (EntityProperty property : editedProperties) {
			if (property.isEdited()) {
				property.save();
			}
		}
		editedProperties.clear();
	}
	
	public void addProperty() {
		createProperty();
		// Relies on createProperty having appended the new property at the end. For example, with
		// 3 rows before the call, row 3 is reported as inserted.
		fireTableRowsInserted(getProperties().size() - 1, getProperties().size() - 1);
	}
	
	public void removeProperties(int[] rows) {
		// Rows are resolved to properties before anything is removed, so removing one cannot shift
		// the indexes of the others.
		Collection<EntityProperty> toRemove = new ArrayList<EntityProperty>();
		for (int row : rows) {
			toRemove.add(getProperties().get(row));
		}
		removeProperties(toRemove);
		fireTableDataChanged();
	}


	@Override
	public int getColumnCount() {
		// Selection, title and definition, plus primary key when it is enabled.
		return primaryKey ? 4 : 3;
	}

	@Override
	public int getRowCount() {
		return getProperties().size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// SELECTION matches no case and falls through to the empty string below.
		EntityProperty property = getProperties().get(rowIndex);
		switch (getColumnType(columnIndex)) {
			case PRIMARY_KEY:
				return property.isPrimaryKey();
			case TITLE:
				return property.getTitle();
			case DEFINITION:
				return property.getDefinition();
		}
		return "";
	}
	
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		EntityProperty prop = getProperties().get(rowIndex);
		switch (getColumnType(columnIndex)) {
			case PRIMARY_KEY:
				// Refreshes every row, not just this cell.
				prop.setPrimaryKey((boolean) aValue);
				fireTableDataChanged();
				break;
			case TITLE:
				prop.setTitle((String) aValue);
				break;
			case DEFINITION:
				prop.setDefinition((String) aValue);
				break;
		}
		// Every column ends here, so the property is marked as edited even when the value did not
		// change.
		fireTableCellUpdated(rowIndex, columnIndex);
		propertyEdited(prop);
	}
	
	@Override
	public String getColumnName(int column) {
		switch (getColumnType(column)) {
			case PRIMARY_KEY:
				return Babel.getInstance().getString("EntityPropertiesModel.primaryKey");
			case TITLE:
				return Babel.getInstance().getString("EntityPropertiesModel.title");
			case DEFINITION:
				return Babel.getInstance().getString("EntityPropertiesModel.definition");
		}
		return "";
	}
	
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (getColumnType(columnIndex)) {
			case PRIMARY_KEY:
				return Boolean.class;
		}
		// Other columns use the AbstractTableModel default, Object.
		return super.getColumnClass(columnIndex);
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Column 0 is always SELECTION, so every other column is editable.
		return columnIndex > 0;
	}
	
	/**
	 * Rebuilds the index-to-type list on each call. With primaryKey false, index 1 is TITLE, index
	 * 2 is DEFINITION, and index 3 throws IndexOutOfBoundsException.
	 */
	public ColumnType getColumnType(int columnIndex) {
		List<ColumnType> types = new ArrayList<ColumnType>();
		types.add(ColumnType.SELECTION);
		if (primaryKey) {
			types.add(ColumnType.PRIMARY_KEY);
		}
		types.add(ColumnType.TITLE);
		types.add(ColumnType.DEFINITION);
		return types.get(columnIndex);
	}
	
	/**
	 * Linear search over the shown columns. It returns -1 for PRIMARY_KEY when that column is
	 * hidden.
	 */
	public int getColumnIndex(ColumnType columnType) {
		for (int i = 0;i < getColumnCount();i++) {
			if (columnType == getColumnType(i)) { return i; }
		}
		return -1;
	}

}
