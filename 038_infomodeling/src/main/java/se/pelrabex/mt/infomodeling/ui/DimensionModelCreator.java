/*
 * Dialog that builds a dimension model around a fact-table vertex. It lists the other entities of
 * that vertex's model as checkable rows, preselecting those linked to the vertex directly or
 * through a frame. On OK, CreateWorker creates a new model of the given type as a breakdown of the
 * fact-table symbol. It places the fact table in the centre with the checked entities on a circle
 * around it, and links each one to the fact table by an edge. load() supplies no data, and init()
 * builds the whole table from the vertex's model.
 */
package se.pelrabex.mt.infomodeling.ui;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.infomodeling.Babel;
import se.pelrabex.mt.infomodeling.storage.DimensionModel;

public class DimensionModelCreator extends InfoDialog<Object> {

    private final Shell shell;
    private final MTStore store;
    /**
     * The fact-table vertex. Its symbol becomes the central table and the breakdown target, and
     * its model supplies the candidate entities.
     */
    private final MTCompleteVertex vertex;
    private final MTDataProvider dataProvider;
    /**
     * The type of the model to create. The two fields below give the edge type for
     * fact-to-dimension links and the router that computes their default control points.
     */
    private final ModelType dimensionModelType;
    private final EdgeType connectedEdgeType;
    private final EdgeRouter edgeRouter;

    /**
     * Assigned in init and read by the OK handler, so it is null until init has run.
     */
    private EntityTableModel model;

    public DimensionModelCreator(Frame parent, boolean modal, Shell shell, MTStore store, MTCompleteVertex vertex,
            MTDataProvider dataProvider, ModelType dimensionModelType, EdgeType connectedEdgeType, EdgeRouter edgeRouter) {
        super(parent, modal);

        this.shell = shell;
        this.store = store;
        this.vertex = vertex;
        this.dataProvider = dataProvider;
        this.dimensionModelType = dimensionModelType;
        this.connectedEdgeType = connectedEdgeType;
        this.edgeRouter = edgeRouter;


        setSize(400, 300);
        executeLoadWorker();
    }

    @Override
    public Object load() {
        return null;
    }

    @Override
    public void init(Object data) {
        // Widgets are built here rather than in the constructor, so they exist only once init
        // runs.
        initComponents();

        setTitle(Babel.getInstance().getString("DimensionModelCreator.title"));

        lblFactTable.setText(vertex.getSymbol().getTitle());

        // Fill with all entities in the model
        List<MTCompleteSymbol> entities = new ArrayList<>();
        // Collects distinct symbols of entity vertices, skipping the fact table's own symbol. A
        // symbol placed several times in the model is listed once.
        for (MTCompleteVertex v : vertex.getModel().getVertices()) {
            if (!isEntity(v)) {
                continue;
            }
            if (v.getSymbol().equals(vertex.getSymbol())) {
                continue;
            }
            if (!entities.contains(v.getSymbol())) {
                entities.add(v.getSymbol());
            }
        }
        // Case-insensitive title order, for example "customer" sorts before "Product".
        Collections.sort(entities, new Comparator<MTCompleteSymbol>() {

            @Override
            public int compare(MTCompleteSymbol o1, MTCompleteSymbol o2) {
                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
            }
        });

        Set<MTCompleteSymbol> related = new HashSet<>();
        for (MTCompleteEdge edge : vertex.getModel().getEdges()) {
            MTCompleteVertex other = null;
            // The comparison is by identity on the vertex. An edge not touching the fact table
            // leaves other null, which both isEntity and isFrame reject.
            if (edge.getFrom() == vertex) {
                other = edge.getTo();
            } else if (edge.getTo() == vertex) {
                other = edge.getFrom();
            }
            if (isEntity(other)) {
                related.add(other.getSymbol());
            } else if (isFrame(other)) {
                // Add all entities contained in the frame
                for (MTCompleteVertex contained : vertex.getModel().getVertices()) {
                    // Containment alone counts: every entity lying wholly inside the frame's
                    // bounds is preselected, even one without its own edge. The fact table itself
                    // may land in related, which has no effect because it is not in entities.
                    if (other.getBounds().contains(contained.getBounds()) && isEntity(contained)) {
                        related.add(contained.getSymbol());
                    }
                }
            }
        }

        // Populate all entities - preselected if connected to the fact table directly or through a frame
        List<Boolean> selected = new ArrayList<>();
        // Parallel to entities: row i is checked exactly when entity i is in related.
        for (MTCompleteSymbol symbol : entities) {
            selected.add(related.contains(symbol));
        }

        // Setup the table
        table.setModel(model = new EntityTableModel(entities, selected));
        // Column 0 holds the checkbox, so it is kept narrow. Reordering is off because the model
        // finds the checkbox column by index 0.
        table.getColumnModel().getColumn(0).setMaxWidth(50);
        table.getTableHeader().setReorderingAllowed(false);
    }

    private boolean isEntity(MTCompleteVertex vertex) {
        // Any vertex whose type is not INFO_AREA, INFO_FRAME or INFO_GROUP counts as an entity,
        // and null never does.
        return vertex != null && !Arrays.asList(new String[]{"INFO_AREA", "INFO_FRAME", "INFO_GROUP"}).contains(vertex.getType().getID());
    }

    private boolean isFrame(MTCompleteVertex vertex) {
        return vertex != null && "INFO_FRAME".equals(vertex.getType().getID());
    }

    /**
     * Table over two parallel lists of equal length, with the check state in column 0 and the
     * symbol title in column 1. It keeps the lists it is given, so setValueAt changes the caller's
     * selected list.
     */
    private class EntityTableModel extends AbstractTableModel {

        private final List<MTCompleteSymbol> entities;
        private final List<Boolean> selected;

        public EntityTableModel(List<MTCompleteSymbol> entities, List<Boolean> selected) {
            this.entities = entities;
            this.selected = selected;
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public int getRowCount() {
            return entities.size();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            return columnIndex == 0 ? selected.get(rowIndex) : entities.get(rowIndex).getTitle();
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                // Any value other than Boolean.TRUE, null included, unchecks the row, so selected
                // never holds null.
                selected.set(rowIndex, Boolean.TRUE.equals(aValue));
            }
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Reporting Boolean.class makes JTable render and edit column 0 as a checkbox.
            return columnIndex == 0 ? Boolean.class : super.getColumnClass(columnIndex);
        }

        @Override
        public String getColumnName(int column) {
            return column == 0 ? "" : Babel.getInstance().getString("DimensionModelCreator.entity");
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == 0;
        }

        /**
         * Returns a new list of the checked symbols in table order, which is title order. Unboxing
         * selected.get(i) relies on the list having no nulls.
         */
        public List<MTCompleteSymbol> getSelected() {
            List<MTCompleteSymbol> set = new ArrayList<>();
            for (int i = 0; i < entities.size(); i++) {
                if (selected.get(i)) {
                    set.add(entities.get(i));
                }
            }
            return set;
        }
    }

    /**
     * Does all model creation off the event thread and returns the new model so that done() can
     * open it.
     */
    private class CreateWorker extends SwingWorker<MTCompleteModel, Void> {

        private final List<MTCompleteSymbol> entities;

        public CreateWorker(List<MTCompleteSymbol> entities) {
            this.entities = entities;
        }

        @Override
        protected MTCompleteModel doInBackground() throws Exception {

            // Create the dimension model as a breakdown of the fact table symbol
            MTCompleteModel dimModel = store.getCurrentWorkspace().createModel(dimensionModelType, UUID.randomUUID().toString());
            // Copies the fact-table symbol's title for each current language, so the new model
            // carries the same titles.
            for (MTLanguage lang : store.getCurrentLanguages()) {
                dimModel.setTitle(lang, vertex.getSymbol().getTitle(lang));
            }
            // The model is saved before createBreakdown ties it to the fact-table symbol. The
            // result of load() then replaces dimModel, and all later additions go to that
            // instance.
            dimModel.save();
            store.getModelStore().createBreakdown(dimModel, vertex.getSymbol());
            dimModel = dimModel.load();

            DimensionModel dm = (DimensionModel) dimModel.getPluginData(dataProvider);
            // If the model has no plugin data, the fact-table UUID is not recorded and creation
            // carries on.
            if (dm != null) {
                dm.setFactTableUUID(vertex.getSymbol().getUUID());
                dm.save();
            }

            // Create the fact table and center it
            final MTCompleteVertex factTable = addSymbol(dimModel, vertex.getSymbol(), new Point(350, 350));

            // Create the dimension tables around a circle with center in (350, 350)
            List<Rectangle> circleBounds = calculateBounds(entities.size());
            // Entity i goes into box i, which lines up because calculateBounds returns exactly
            // entities.size() boxes.
            for (int i = 0; i < entities.size(); i++) {
                // Create dimension table
                final MTCompleteVertex v = addSymbol(dimModel, entities.get(i), circleBounds.get(i));

                // Create the edge
                Shape fromShape = factTable.getDrawable().getOutline(factTable.getBounds());
                // Both outlines are taken at the vertices' current bounds, so the router's default
                // control points join the two boxes as actually placed.
                Shape toShape = v.getDrawable().getOutline(v.getBounds());
                MTCompleteEdge edge = dimModel.createEdge(connectedEdgeType, edgeRouter, factTable, v, edgeRouter.getDefaultControlPoints(fromShape, toShape));
                // Each edge is saved on its own as soon as it is created.
                edge.save();
            }

            return dimModel;
        }

        @Override
        protected void done() {
            try {
                // The created model is cast to MTModelHeader for shell.open. get() rethrows any
                // failure from doInBackground.
                shell.open((MTModelHeader) get());
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            } finally {
                // Clears the busy flag set in btnOkActionPerformed, even when creation or opening
                // fails.
                shell.setBusy(false);
            }
        }

        private MTCompleteVertex addSymbol(MTCompleteModel mtModel, MTCompleteSymbol symbol, Point center) throws MTRemoteChangeException {
            // Turns a centre point into a 100x100 box. For example, centre (350, 350) gives the
            // box from (300, 300) to (400, 400).
            return addSymbol(mtModel, symbol, new Rectangle(center.x - 50, center.y - 50, 100, 100));
        }

        private MTCompleteVertex addSymbol(MTCompleteModel mtModel, MTCompleteSymbol symbol, Rectangle bounds) throws MTRemoteChangeException {
            // The symbol is added at the origin and then moved to its bounds. The label gets the
            // same bounds in every current language, so it spans the whole box.
            MTCompleteVertex vertex = mtModel.addSymbol(symbol, new Point(0, 0));
            vertex.setBounds(bounds);
            for (MTLanguage lang : store.getCurrentLanguages()) {
                vertex.setLabelBounds(lang, bounds);
            }
            vertex.save();
            return vertex;
        }

        /**
         * Spreads count 100x100 boxes evenly on a circle of radius 250 around (350, 350). It
         * starts at the top (angle -PI/2) and runs clockwise on screen, where y grows downward.
         * For count 4 the step is PI/2 and the centres are about (350,100), (600,350), (350,600)
         * and (100,350), so the first box is (300,50,100,100). The (int) cast truncates, so
         * rounding error can shift a box by a pixel. For count 0 the step is infinite, but the
         * loop never runs and the list is empty.
         */
        private List<Rectangle> calculateBounds(int count) {
            List<Rectangle> result = new ArrayList<>();
            double angle = -Math.PI / 2;
            double step = (2.0 * Math.PI) / count;
            final Rectangle circleBounds = new Rectangle(100, 100, 500, 500);
            final double radius = circleBounds.width / 2.0;
            final Point2D center = new Point2D.Double(circleBounds.x + circleBounds.width / 2.0, circleBounds.y + circleBounds.height / 2.0);

            for (int i = 0; i < count; i++) {
                double x = center.getX() + radius * Math.cos(angle);
                double y = center.getY() + radius * Math.sin(angle);
                result.add(new Rectangle((int) (x - 50), (int) (y - 50), 100, 100));
                angle += step;
            }
            return result;
        }
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        spTable = new JScrollPane();
        table = new JTable();
        btnCancel = new JButton();
        btnOk = new JButton();
        lblFactTableCaption = new JLabel();
        lblFactTable = new JLabel();
        lblDimensionTables = new JLabel();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // Form-builder placeholder that init replaces with an EntityTableModel.
        table.setModel(new DefaultTableModel(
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
        spTable.setViewportView(table);

        btnCancel.setText(Babel.getInstance().getString("text.cancel")); // NOI18N
        btnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        btnOk.setText(Babel.getInstance().getString("text.ok")); // NOI18N
        btnOk.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnOkActionPerformed(evt);
            }
        });

        lblFactTableCaption.setText(Babel.getInstance().getString("DimensionModelCreator.factTable")); // NOI18N

        // Placeholder text that init overwrites with the fact-table symbol's title.
        lblFactTable.setText("jLabel2"); // NOI18N

        lblDimensionTables.setText(Babel.getInstance().getString("DimensionModelCreator.dimensionTables")); // NOI18N

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(spTable, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 419, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(btnOk, GroupLayout.PREFERRED_SIZE, 88, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnCancel))
                    .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(lblFactTableCaption)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblFactTable, GroupLayout.DEFAULT_SIZE, 343, Short.MAX_VALUE))
                    .addComponent(lblDimensionTables, GroupLayout.Alignment.LEADING))
                .addContainerGap())
        );

        // Gives both buttons the same width.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {btnCancel, btnOk});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblFactTableCaption)
                    .addComponent(lblFactTable))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(lblDimensionTables)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(spTable, GroupLayout.DEFAULT_SIZE, 183, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnCancel)
                    .addComponent(btnOk))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void btnCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
        // Only closes the dialog, because nothing has been created yet.
        dispose();
    }//GEN-LAST:event_btnCancelActionPerformed

    private void btnOkActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnOkActionPerformed

        // The selection is copied into a fresh list before dispose, so the worker no longer
        // depends on the table.
        CreateWorker worker = new CreateWorker(model.getSelected());

        dispose();
        // Set before execute and cleared in CreateWorker.done.
        shell.setBusy(true);
        worker.execute();
    }//GEN-LAST:event_btnOkActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnCancel;
    private JButton btnOk;
    private JLabel lblFactTableCaption;
    private JLabel lblDimensionTables;
    private JScrollPane spTable;
    private JLabel lblFactTable;
    private JTable table;
    // End of variables declaration//GEN-END:variables
}
