/*
 * Shows the layer types of a modeling model as table rows with a three-state eye checkbox, and
 * sends eye edits back to the model. The constructor and refresh both install a LayerModel built
 * from the store and the model's layer types. Both then set up the renderer, the editor and the
 * column widths, and listen to that table model. When the user edits the eye column, tableChanged
 * sends the full visible list to the model, plus an opacity for the edited row. A model-load event
 * with ID 3 rebuilds the table and resets every layer type to visible at full opacity.
 */
package se.pelrabex.mt.drawingboard;

import galvovan.language.Babel;
import galvovan.sidebars.layersidebar.LayerTableCellRenderer;
import galvovan.sidebars.layersidebar.TriBoolean;
import galvovan.sidebars.layersidebar.TriCheckbox;
import galvovan.sidebars.layersidebar.TriCheckboxTableEditor;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.ModelingModelListener;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class LayerPopup extends UIPopup implements TableModelListener, ModelingModelListener {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    
    /**
     * Opacity given to a layer type whose eye is in the TRULSE state; any other state gets 1.
     */
    private static final float OPACITY = 0.3f;

    private final ModelingModel model;
    private final MTStore store;
    
    private LayerModel layerModel;
    private JTable table;

    public LayerPopup(Window parent, ModelingModel model, MTStore store) {
        super(parent, false, true);

        // The table is created here, so this must run before anything below touches it; it starts
        // with a placeholder model that the LayerModel then replaces.
        initComponents();
        
        this.model = model;
        this.store = store;

        this.layerModel = new LayerModel(this.store, this.model.getLayerTypes());
        this.table.setModel(this.layerModel);
        // The popup starts listening only after the LayerModel is installed, so eye edits in this
        // model reach tableChanged.
        this.layerModel.addTableModelListener(this);
        this.table.setTableHeader(null);
        this.table.setShowGrid(false);
        
        // One renderer instance draws both the TriBoolean eye cells and every other cell; the
        // editor's checkbox has a separate icon for each of its three states.
        LayerTableCellRenderer renderer = new LayerTableCellRenderer();
        this.table.setDefaultRenderer(TriBoolean.class, renderer);
        this.table.setDefaultRenderer(Object.class, renderer);
        this.table.setDefaultEditor(TriBoolean.class, new TriCheckboxTableEditor(
                new TriCheckbox(
                    new HiDpiIcon(URLS.createURL("icon:o16/eye.png")),
                    new HiDpiIcon(URLS.createURL("icon:o16/eye_delete.png")),
                    new HiDpiIcon(URLS.createURL("icon:o16/eye_disabled.png"))), table));

        
        // Column 0 holds the eye and is capped at 20 pixels wide; column 1 never shrinks below 125
        // pixels.
        this.table.getColumnModel().getColumn(0).setWidth(20);
        this.table.getColumnModel().getColumn(0).setMaxWidth(20);
        this.table.getColumnModel().getColumn(1).setMinWidth(125);
        this.table.setRowHeight(20);
        
        // Repaints the whole table on every resize so all cells are redrawn at the new size.
        this.table.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                table.repaint();
            }
            
        });
        
        this.table.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        this.table.setRowSelectionAllowed(false);
        
        // Only modelLoaded does any work among the listener callbacks; the others are empty.
        this.model.addModelingModelListener(this);
    }

    @Override
    public void languageChanged(ModelingModelEvent evt) {
    }

    @Override
    public void symbolTypesChanged(ModelingModelEvent evt) {
    }

    @Override
    public void edgeTypesChanged(ModelingModelEvent evt) {
    }

    @Override
    public void modelChanged(ModelingModelEvent evt) {
    }

    @Override
    public void modelLoaded(ModelingModelEvent evt) {
        // Only events whose ID is 3 rebuild the table; other load events leave it as it is.
        if (evt.getID() == 3) {
            refresh();
        }
    }

    @Override
    public void modelFailed(ModelingModelEvent evt) {
    }
    
    /**
     * Rebuilds the table from the model's current layer types by replacing the old LayerModel
     * rather than updating it.
     */
    private void refresh() {
        this.layerModel.clear();
        // The old model is detached so its later events no longer reach tableChanged.
        this.layerModel.removeTableModelListener(this);
        this.layerModel = new LayerModel(this.store, this.model.getLayerTypes());
        this.layerModel.addTableModelListener(this);
        List<MTLayerType> layerTypes = this.model.getLayerTypes();
        // Marks every layer type visible and sets each to full opacity, so the modeling model
        // starts from a known state before the new rows appear.
        this.model.setVisibleLayerTypes(layerTypes);
        layerTypes.stream().forEach(layerType -> {
            this.model.setLayerTypeOpacity(layerType, 1f);
        });
        // Setting a new model makes the JTable create its columns anew, which is why the renderer,
        // editor and widths below are applied again after this call.
        this.table.setModel(this.layerModel);
        
        LayerTableCellRenderer renderer = new LayerTableCellRenderer();
        this.table.setDefaultRenderer(TriBoolean.class, renderer);
        this.table.setDefaultRenderer(Object.class, renderer);
        this.table.setDefaultEditor(TriBoolean.class, new TriCheckboxTableEditor(
                new TriCheckbox(
                    new HiDpiIcon(URLS.createURL("icon:o16/eye.png")),
                    new HiDpiIcon(URLS.createURL("icon:o16/eye_delete.png")),
                    new HiDpiIcon(URLS.createURL("icon:o16/eye_disabled.png"))), table));
        this.table.getColumnModel().getColumn(0).setWidth(20);
        this.table.getColumnModel().getColumn(0).setMaxWidth(20);
        this.table.getColumnModel().getColumn(1).setMinWidth(125);
        this.table.setRowHeight(20);
    }
    
    @Override
    public void tableChanged(TableModelEvent e) {
        // Only cell updates in column 0 matter; inserts, deletes and edits to other columns are
        // ignored.
        if (e.getType() == TableModelEvent.UPDATE) {
            int col = e.getColumn();
            // Only the first row of the event is read, which covers a single edited cell.
            int row = e.getFirstRow();
            
            if (col == 0) {
                // The whole visible list is sent on every eye change, not just the edited row.
                List<MTLayerType> visibleTypes = this.layerModel.getVisibleTypes();
                this.model.setVisibleLayerTypes(visibleTypes);
                // Column 2 of each row holds the layer type; both instanceof checks guard the
                // casts below.
                if (layerModel.getValueAt(row, col) instanceof TriBoolean && layerModel.getValueAt(row, 2) instanceof MTLayerType) {
                    TriBoolean bool = (TriBoolean) layerModel.getValueAt(row, col);
                    MTLayerType layerType = (MTLayerType) layerModel.getValueAt(row, 2);
                    float opacity = 1f;
                    // Example: setting a row's eye to TRULSE gives its layer type opacity 0.3,
                    // while TRUE or FALSE set it back to 1; whether the layer shows at all comes
                    // from the visible list sent above.
                    if (bool == TriBoolean.TRULSE) opacity = OPACITY;
                    model.setLayerTypeOpacity(layerType, opacity);
                }
            }
        }
    }

    protected void onCancel() {

    }

    @Override
    protected void onConfirm() {

    }

    protected void onHide() {

    }
    
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        table = new javax.swing.JTable();

        setLayout(new java.awt.BorderLayout());

        // Placeholder four-by-four model; the constructor replaces it with the LayerModel.
        table.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        add(table, java.awt.BorderLayout.PAGE_START);
    }// </editor-fold>//GEN-END:initComponents
}
