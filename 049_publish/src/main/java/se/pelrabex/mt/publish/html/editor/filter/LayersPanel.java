/*
 * Shows each layer type listed in a FilterPart as a table row where the user decides whether it is
 * included, shown and may be hidden. The constructor flattens the filter's per-model-type layer
 * lists, drops entries with ID -1, sorts the rest by model type ID and then title, and hands the
 * list to LayersModel. That model reads and writes the three flags directly on the FilterPart, so
 * edits take effect without a separate save step. LayersRenderer draws the first two columns with
 * names and icons; the three flag columns are checkboxes whose editability follows a chain:
 * include, then show, then allow hide.
 */
package se.pelrabex.mt.publish.html.editor.filter;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import se.pelrabex.extensions.store.MTLayerTypeHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.Context;
import se.pelrabex.mt.publish.html.profile.HTMLProfile;
import se.pelrabex.mt.publish.html.profile.filter.FilterPart;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;

/**
 * UI for layer filters
 * 
 */
public class LayersPanel extends JPanel {

    //
    // Fields
    //

    private Context ctx;

    //
    // Constructor
    //

    /**
     * Creates new form LayersPanel
     *
     * @param filter
     */
    public LayersPanel(FilterPart filter) {

        // The context is kept for its store, which the renderer receives.
        this.ctx = filter.getHTMLProfile().getContext();

        initComponents();

        // Replaces the null border set in initComponents with an empty one, so it must run after
        // initComponents.
        spLayers.setBorder(BorderFactory.createEmptyBorder());

        // Gets one entry per occurrence across all model types; a layer listed twice is not
        // merged.
        List<MTLayerTypeHeader> allLayers = new ArrayList<>();

        // Collect the layers of all model types
        for (List<MTLayerTypeHeader> layerList : filter.getLayers()
                .values()) {
            for (MTLayerTypeHeader layer : layerList) {
                /*
                 * -1 is a placeholder
                 */
                if (layer.getID() != -1) {
                    allLayers.add(layer);
                }
            }
        }

        // Sort layers by model type and title
        Collections.sort(allLayers, new Comparator<MTLayerTypeHeader>() {
            @Override
            public int compare(MTLayerTypeHeader o1,
                    MTLayerTypeHeader o2) {
                /* -1 is a placeholder, place it top */
                if (o1.getID() == -1) {
                    return -1;
                } else if (o2.getID() == -1) {
                    return 1;
                } else {
                    // Example: model type IDs "Alpha" and "beta" compare ignoring case, so Alpha
                    // sorts first; when IDs tie ignoring case, titles are compared the same way.
                    int result = o1.getModelType().getID()
                            .compareToIgnoreCase(o2
                                    .getModelType().getID());
                    if (result == 0) {
                        return o1.getTitle()
                                .compareToIgnoreCase(o2.getTitle());
                    } else {
                        return result;
                    }
                }
            }
        });

        // Synchronize to sorted non expanded layer filter settings
        List<Boolean> included = new ArrayList<>();
        List<Boolean> shown = new ArrayList<>();
        List<Boolean> allowHide = new ArrayList<>();

        for (MTLayerTypeHeader layer : allLayers) {
            included.add(filter.isIncludedLayer(layer));
            shown.add(filter.isShownLayer(layer));
            allowHide.add(filter
                    .isAllowHideLayer(layer));
        }

        // Initialize
        tblLayers.setModel(new LayersModel(filter, allLayers));
        // One renderer instance serves both columns 0 and 1; it needs the store and the profile
        // for model-type icons.
        LayersRenderer renderer = new LayersRenderer(
                ctx.getStore(),
                filter.getHTMLProfile());
        tblLayers.getColumnModel().getColumn(0).setCellRenderer(renderer);
        tblLayers.getColumnModel().getColumn(1).setCellRenderer(renderer);

        // Column reordering is off because the model and renderers refer to columns by fixed
        // index.
        tblLayers.getTableHeader().setReorderingAllowed(false);
        // Making the selection background equal the normal background keeps selected rows looking
        // unselected.
        tblLayers.setSelectionBackground(tblLayers.getBackground());
    }

    //
    // Private class LayersModel
    //

    private static class LayersModel extends AbstractTableModel {

        //
        // Fields
        //

        private FilterPart filter;
        /**
         * The same list the constructor sorted; a row index maps directly to an entry.
         */
        private List<MTLayerTypeHeader> layerTypes;

        //
        // Constructor
        //

        /**
         *
         * Constructor
         *
         * @param filter
         * @param layerTypes
         */
        public LayersModel(FilterPart filter,
                List<MTLayerTypeHeader> layerTypes) {
            // Holds the filter itself, so setValueAt changes it directly.
            this.filter = filter;
            this.layerTypes = layerTypes;
        }

        //
        // Overridden methods of AbstractTableModel
        //

        @Override
        public int getColumnCount() {
            // Columns are layer, model type, included, shown and allow hide.
            return 5;
        }

        @Override
        public int getRowCount() {
            return layerTypes.size();
        }

        @Override
        public Object getValueAt(int rowIndex,
                int columnIndex) {
            // Columns 0 and 1 return the header and its model type for the renderer; columns 2 to
            // 4 ask the filter on every call, so they reflect changes made through setValueAt.
            if (columnIndex == 0) {
                return layerTypes.get(rowIndex);
            } else if (columnIndex == 1) {
                return layerTypes.get(rowIndex).getModelType();
            } else if (columnIndex == 2) {
                return filter.isIncludedLayer(
                        layerTypes.get(
                                rowIndex));
            } else if (columnIndex == 3) {
                return filter.isShownLayer(
                        layerTypes.get(rowIndex));
            } else {
                return filter.isAllowHideLayer(
                        layerTypes.get(rowIndex));
            }
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Boolean for columns 2 to 4 makes JTable use its checkbox renderer and editor there;
            // columns 0 and 1 use the renderer set on them.
            return columnIndex > 1 ? Boolean.class
                    : Object.class;
        }

        @Override
        public String getColumnName(int column) {
            if (column == 0) {
                // Every header is localized through Babel.
                return Babel.getInstance().getString(
                        "LayersPanel.layer");
            } else if (column == 1) {
                return Babel.getInstance().getString(
                        "LayersPanel.modelType");
            } else if (column == 2) {
                return Babel.getInstance().getString(
                        "LayersPanel.includeLayer");
            } else if (column == 3) {
                return Babel.getInstance().getString(
                        "LayersPanel.showLayer");
            } else {
                return Babel.getInstance().getString(
                        "LayersPanel.allowHideLayer");
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex,
                int columnIndex) {
            // Column 2 is always editable, column 3 only when included, column 4 only when
            // included and shown, and columns 0 and 1 never. Example: a layer that is included but
            // not shown can have its show box ticked but not its allow-hide box.
            MTLayerTypeHeader layer = layerTypes.get(
                    rowIndex);
            if (columnIndex == 2) {
                /* Always allow to check/uncheck */
                return true;
            } else if (columnIndex == 3) {
                return filter.isIncludedLayer(layer);
            } else if (columnIndex == 4) {
                return filter.isIncludedLayer(layer)
                        && filter.isShownLayer(layer);
            } else {
                return false;
            }
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex,
                int columnIndex) {

            MTLayerTypeHeader layer = layerTypes.get(
                    rowIndex);
            // The cast holds because only the Boolean columns 2 to 4 are ever editable.
            Boolean value = (Boolean) aValue;

            if (columnIndex == 2) {
                filter.setIncludedLayer(layer, value);
                // Unchecking include also clears show, so the show and allow-hide boxes of the row
                // both become read-only.
                if (!value) {
                    /* get rid of show as well */
                    filter.setShownLayer(layer, false);
                }
            } else if (columnIndex == 3) {
                filter.setShownLayer(layer, value);
                // Unchecking show sets allow hide back to true.
                if (!value) {
                    /* get rid of hide as well */
                    filter.setAllowHideLayer(layer, true);
                }
            } else if (columnIndex == 4) {
                filter.setAllowHideLayer(layer, value);
            }
            // Refreshes the whole table, since one edit can change the values and editability of
            // other cells in the row.
            fireTableDataChanged();
        }
    }

    //
    // Private class LayersRenderer
    //

    private static class LayersRenderer extends UITableCellRenderer {

        //
        // Fields
        //

        private MTStore store;
        private HTMLProfile profile;

        //
        // Constructor
        //

        public LayersRenderer(MTStore store,
                HTMLProfile profile) {
            this.store = store;
            this.profile = profile;
        }

        //
        // Implementation of TableCellRenderer
        //

        @Override
        public Component getTableCellRendererComponent(
                JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column) {
            // The superclass call sets default text, colors and border first; the branches below
            // then set text and icon for the two value types columns 0 and 1 hold.
            super.getTableCellRendererComponent(
                    table,
                    value,
                    isSelected,
                    hasFocus,
                    row,
                    column);

            if (value instanceof ModelType) {
                ModelType modelType = (ModelType) value;
                this.setText(modelType.getName());
                // Uses the profile's 16-pixel icon for the model type.
                this.setIcon(
                        this.profile.getIcon(modelType, 16));
            } else if (value instanceof MTLayerTypeHeader) {
                // Set layer icon
                MTLayerTypeHeader layer = (MTLayerTypeHeader) value;
                this.setText(layer.getTitle());
                // Loads the layer's icon from its URL through HiDpiIcon.
                this.setIcon(new HiDpiIcon(layer.getIconURL()));
            }

            // The same component is returned for every cell, so each call must set text and icon
            // again.
            return this;
        }
    }

    //
    // Netbeans generated swing code
    //

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JScrollPane spLayers;
    private javax.swing.JTable tblLayers;
    // End of variables declaration//GEN-END:variables

    // @formatter:off
    // @noformat

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated
    // Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        spLayers = new javax.swing.JScrollPane();
        tblLayers = new javax.swing.JTable();

        // Null border here, replaced with an empty border in the constructor.
        spLayers.setBorder(null);

        // Generated placeholder, replaced by LayersModel in the constructor.
        tblLayers.setModel(new javax.swing.table.DefaultTableModel(
                new Object[][] { { null, null, null, null },
                        { null, null, null, null }, { null, null, null, null },
                        { null, null, null, null } },
                new String[] { "Title 1", "Title 2", "Title 3", "Title 4" }));
        spLayers.setViewportView(tblLayers);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // The scroll pane fills the whole panel, at a preferred size of 520 by 360 pixels.
        layout.setHorizontalGroup(layout
                .createParallelGroup(
                        javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(spLayers, javax.swing.GroupLayout.DEFAULT_SIZE, 520,
                        Short.MAX_VALUE));
        layout.setVerticalGroup(layout
                .createParallelGroup(
                        javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(spLayers, javax.swing.GroupLayout.Alignment.TRAILING,
                        javax.swing.GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE));
    }// </editor-fold>//GEN-END:initComponents
     // End of Generated Code

    // @formatter:on
}
