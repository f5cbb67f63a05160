package se.pelrabex.mt.drawingboard;

import galvovan.sidebars.layersidebar.TriBoolean;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTStore;

/**
 * One row per layer type: column 0 holds whether the layer is shown ({@link TriBoolean}, TRULSE
 * for faded), column 1 the title of the layer type in the store's current language. Column 2, outside the visible
 * columns, holds the layer type itself. Every layer starts shown.
 */
class LayerModel extends AbstractTableModel {

    private final MTStore store;
    private final List<MTLayerType> layerTypes;
    private final List<TriBoolean> visibility = new ArrayList<>();

    LayerModel(MTStore store, List<MTLayerType> layerTypes) {
        this.store = store;
        this.layerTypes = new ArrayList<>(layerTypes);
        for (int i = 0; i < this.layerTypes.size(); i++) {
            visibility.add(TriBoolean.TRUE);
        }
    }

    @Override
    public int getRowCount() {
        return layerTypes.size();
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return columnIndex == 0 ? TriBoolean.class : String.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return columnIndex == 0;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        switch (columnIndex) {
            case 0:
                return visibility.get(rowIndex);
            case 1:
                return layerTypes.get(rowIndex).getTitle(store.getCurrentLanguage());
            default:
                return layerTypes.get(rowIndex);
        }
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        if (columnIndex == 0 && value instanceof TriBoolean) {
            visibility.set(rowIndex, (TriBoolean) value);
            fireTableCellUpdated(rowIndex, columnIndex);
        }
    }

    /**
     * @return the layer types that are shown, faded or not
     */
    List<MTLayerType> getVisibleTypes() {
        List<MTLayerType> visible = new ArrayList<>();
        for (int i = 0; i < layerTypes.size(); i++) {
            if (visibility.get(i) != TriBoolean.FALSE) {
                visible.add(layerTypes.get(i));
            }
        }
        return visible;
    }

    /**
     * Removes all rows.
     */
    void clear() {
        int count = layerTypes.size();
        layerTypes.clear();
        visibility.clear();
        if (count > 0) {
            fireTableRowsDeleted(0, count - 1);
        }
    }
}
