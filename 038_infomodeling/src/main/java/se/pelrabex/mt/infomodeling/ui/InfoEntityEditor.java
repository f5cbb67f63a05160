/*
 * Popup editor for one information entity, opened for either a diagram vertex or a relation edge,
 * with tabs for its own properties, properties inherited from enclosing parent entities, foreign
 * keys, a free-text definition and a table example. The constructor builds the widgets, then
 * LoadWorker reads entity data off the event thread and fills the tabs in done(), dropping the
 * inherited and foreign-key tabs when they have no rows. Hiding or confirming runs saveChanges,
 * which copies widget state into the entity on the calling thread and passes persistence to
 * SaveWorker; cancelling reverts the entity in the background. Parent and foreign-key rows come
 * from comparing vertex bounds: a vertex whose bounds contain another's encloses it.
 */
package se.pelrabex.mt.infomodeling.ui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.mt.infomodeling.Babel;
import se.pelrabex.mt.infomodeling.storage.EntityProperty;
import se.pelrabex.mt.infomodeling.storage.InfoEntity;
import se.pelrabex.mt.infomodeling.storage.InfoModel;
import se.pelrabex.mt.infomodeling.storage.RemoteChangeHandler;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.dialog.UIPopup;

public class InfoEntityEditor extends UIPopup {
    /**
     * Diagram vertex being edited, or null when the editor is opened for a relation; null hides
     * the parent check box, skips parent handling in saveChanges and leaves the inherited table
     * empty.
     */
    private final MTCompleteVertex vertex;
    /**
     * Edge used by the foreign-key tab only when vertex is null.
     */
    private final MTCompleteEdge relation;
    /**
     * Entity whose state the widgets show; saveChanges writes into it and onCancel reverts it.
     */
    private final InfoEntity entity;
    /**
     * Key used to read the InfoEntity plugin data attached to each symbol.
     */
    private final MTDataProvider dataProvider;
    private final InfoModel infoModel;
    /**
     * Assigned in LoadWorker.done and null until loading finishes, which is why saveChanges checks
     * examplePanel before touching any of them.
     */
    private PropertiesModel propertiesModel;
    private PropertiesPanel propertiesPanel;
    private TableExamplePanel examplePanel;
    
    /**
     * Builds the widgets synchronously, then starts loading; the tabs are filled only when
     * LoadWorker finishes, and until then saveChanges does nothing.
     */
    public InfoEntityEditor(Frame parent, MTCompleteVertex vertex, MTCompleteEdge relation, InfoEntity entity, InfoModel infoModel, MTDataProvider dataProvider) {
        super(parent, true, false);
        this.vertex = vertex;
        this.relation = relation;
        this.entity = entity;
        this.dataProvider = dataProvider;
        this.infoModel = infoModel;
        initComponents();
        // The parent flag is offered only when a vertex backs the entity.
        cbParent.setVisible(vertex != null);
        new LoadWorker().execute();
    }

    @Override
    protected void onCancel() {
        // The revert runs on a worker thread; done() calls get() so an exception thrown by
        // revertChanges is rethrown on the event thread instead of being lost.
        new SwingWorker<Void, Void>() {
            protected Void doInBackground() throws Exception {
                entity.revertChanges();
                return null;
            }
            protected void done() {
                try {
                    get();
                }
                catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    @Override
    protected void onHide() {
        // Hiding the popup saves exactly as confirming does; only onCancel discards edits.
        saveChanges();
    }

    @Override
    protected void onConfirm() {
        saveChanges();
    }


    /**
     * Returns the parent vertices of entity: each vertex not showing entity itself whose bounds
     * contain the bounds of at least one vertex showing it and whose own entity data is marked as
     * a parent entity. The break adds each parent once even if it encloses several of the entity's
     * vertices. The result is ordered outermost first.
     */
    private List<MTCompleteVertex> findParentVertices(final InfoEntity entity, MTCompleteModel mtModel) {
        Collection<MTCompleteVertex> entityVertices = new ArrayList<>();
        for (MTCompleteVertex v : mtModel.getVertices()) {
            // Vertices are matched by equals on their plugin data, so an entity drawn more than
            // once contributes every vertex that shows it.
            InfoEntity e = v.getSymbol().<InfoEntity>getPluginData(dataProvider);
            if (entity.equals(e)) {
                entityVertices.add(v);
            }
        }
        
        final List<MTCompleteVertex> parentVertices = new ArrayList<>();
        for (MTCompleteVertex possibleParent : mtModel.getVertices()) {
            // Skipping the entity's own vertices keeps them from being reported as their own
            // parents.
            if (!entityVertices.contains(possibleParent)) {
                for (MTCompleteVertex entityVertex : entityVertices) {
                    if (possibleParent.getBounds().contains(entityVertex.getBounds())) {
                        InfoEntity parentEntity = possibleParent.getSymbol().<InfoEntity>getPluginData(dataProvider);
                        if (parentEntity != null && parentEntity.isParentEntity()) {
                            parentVertices.add(possibleParent);
                            break;
                        }
                    }
                }
            }
        }
        //sort so that enclosing parents come before the parents they contain
        Collections.sort(parentVertices, new Comparator<MTCompleteVertex>() {
            public int compare(MTCompleteVertex o1, MTCompleteVertex o2) {
                if (o1.equals(o2)) {
                    return 0;
                }
                // Orders by how many other parents enclose each vertex, so outer parents come
                // first. Ties keep model order.
                return Integer.compare(countEnclosing(o1, parentVertices), countEnclosing(o2, parentVertices));
            }
        });
        return parentVertices;
    }

    /**
     * Counts the list entries, other than v itself by identity, whose bounds contain v's bounds.
     * Example: parents A and B where A's bounds surround B's give A a count of 0 and B a count of
     * 1, so the comparator puts A first. The count is recomputed on every comparison, so each
     * compare scans the whole list.
     */
    private static int countEnclosing(MTCompleteVertex v, List<MTCompleteVertex> vertices) {
        int count = 0;
        for (MTCompleteVertex other : vertices) {
            if (other != v && other.getBounds().contains(v.getBounds())) {
                count++;
            }
        }
        return count;
    }


    /**
     * Copies the definition text, properties panel, table example and parent flag into the entity,
     * then passes persistence to SaveWorker. zOrder stays null unless the vertex has just become a
     * parent, and null tells SaveWorker to leave the vertex's z-order unchanged.
     */
    private void saveChanges() {
        if (examplePanel == null) {
            // LoadWorker has not filled the editor yet, so there is nothing to copy back.
            return;
        }
        Integer zOrder = null;
        entity.setDefinition(taDefinition.getText());
        propertiesPanel.saveChanges();
        examplePanel.saveChanges();
        if (vertex != null) {
            // Reading the old flag before writing the new one limits the z-order change to the
            // false-to-true transition, so saving an existing parent again does not move it.
            boolean wasParent = entity.isParentEntity();
            entity.setParentEntity(cbParent.isSelected());
            if (vertex != null && !wasParent && entity.isParentEntity()) {
                zOrder = vertex.getZOrder();
                // Moves the new parent below every other vertex: each vertex at or below the
                // running value pushes it one lower. Example: own z 5, others 3, 7, 1 in that
                // order gives 2 after 3, no change for 7, then 0 after 1, so the result 0 is under
                // all three.
                for (MTCompleteVertex v : vertex.getModel().getVertices()) {
                    if (v != vertex) {
                        if (v.getZOrder() <= zOrder) {
                            zOrder = v.getZOrder() - 1;
                        }
                    }
                }
            }
        }
        new SaveWorker(zOrder).execute();
    }

    
    /**
     * Reads entity data on a worker thread and builds the widgets that depend on it in done() on
     * the event thread.
     */
    private class LoadWorker extends SwingWorker<Void,Void> {

        @Override
        protected Void doInBackground() throws Exception {
            // The returned list is not kept; both calls are made here so their work runs off the
            // event thread before done() builds the widgets.
            entity.getInformationProperties();
            entity.getTableExample().refresh(infoModel, dataProvider);
            return null;
        }

        @Override
        protected void done() {
            try {
                get();
                // The flag passed is whether a vertex is present. propertiesPanel is assigned
                // before examplePanel, so a non-null examplePanel in saveChanges implies both
                // panels exist.
                propertiesModel = new InfoPropertiesModel(entity, infoModel, vertex != null);
                pnlProperties.add(propertiesPanel = new PropertiesPanel(propertiesModel));
                cbParent.setSelected(entity.isParentEntity());
                taDefinition.setText(entity.getDefinition());
                pnlTableExample.add(examplePanel = new TableExamplePanel(entity.getTableExample()));
                examplePanel.refresh(infoModel, dataProvider);
                // Every change to the properties table reruns the example panel's refresh, so the
                // example follows edits made in the properties tab.
                propertiesModel.addTableModelListener(new TableModelListener() {
                    public void tableChanged(TableModelEvent e) {
                        examplePanel.refresh(infoModel, dataProvider);
                    }
                });
                //tabs
                int tabIndex = 1;
                // Tabs start as properties 0, inherited 1, foreign keys 2, following the addTab
                // order in initComponents. tabIndex tracks where the foreign-key tab sits:
                // removing the inherited tab slides the foreign-key tab to 1 and tabIndex stays 1;
                // otherwise it becomes 2.
                tableInherited.setModel(new InheritedTableModel());
                if (tableInherited.getModel().getRowCount() == 0) {
                    tabbedPane.remove(tabIndex);
                }
                else {
                    tabIndex++;
                }
                // Built after the inherited check so the removal below uses the index already
                // adjusted for it.
                tableForeignKeys.setModel(new ForeignKeysTableModel());
                if (tableForeignKeys.getModel().getRowCount() == 0) {
                    tabbedPane.remove(tabIndex);
                }
            }
            catch (InterruptedException | ExecutionException ex) {
                throw new RuntimeException(ex);
            }
        }
    }


    /**
     * Persists the properties model and, when zOrder is non-null, the vertex's new z-order; it
     * runs after saveChanges has already written the widget state into the entity.
     */
    private class SaveWorker extends SwingWorker<Void,Void> {
        private Integer zOrder;

        public SaveWorker(Integer zOrder) {
            this.zOrder = zOrder;
        }

        @Override
        protected Void doInBackground() throws Exception {
            // Properties are saved before the vertex, so a failure here leaves the z-order change
            // unsaved.
            propertiesModel.save();
            if (zOrder != null) {
                vertex.setZOrder(zOrder);
                vertex.save();
            }
            return null;
        }

        @Override
        protected void done() {
            try {
                get();
            }
            catch (InterruptedException | ExecutionException ex) {
                // A failure in doInBackground arrives wrapped in ExecutionException; a
                // remote-change cause goes to RemoteChangeHandler together with this dialog, and
                // anything else is rethrown.
                if (ex.getCause() instanceof MTRemoteChangeException) {
                    new RemoteChangeHandler().handleError((MTRemoteChangeException)ex.getCause(), InfoEntityEditor.this);
                }
                else {
                    throw new RuntimeException(ex);
                }
            }
        }
        
    }


    /**
     * Read-only two-column table with one row for each information property of each parent entity,
     * showing the parent's symbol title in the second column. Rows follow findParentVertices
     * order, outer parents first, and the table stays empty when no vertex backs the editor, which
     * makes LoadWorker drop the tab.
     */
    private class InheritedTableModel extends AbstractTableModel {
        /**
         * Parallel lists: index i of titles and of parents together form row i, so they are always
         * appended as a pair.
         */
        private final java.util.List<String> titles = new ArrayList<>();
        private final java.util.List<String> parents = new ArrayList<>();

        public InheritedTableModel() {
            if (vertex != null) {
                for (MTCompleteVertex parentVertex : findParentVertices(entity, vertex.getModel())) {
                    InfoEntity parentEntity = parentVertex.getSymbol().<InfoEntity>getPluginData(dataProvider);
                    if (parentEntity != null) {
                        for (EntityProperty property : parentEntity.getInformationProperties()) {
                            titles.add(property.getTitle());
                            parents.add(parentEntity.getSymbol().getTitle());
                        }
                    }
                }
            }
        }

        public int getRowCount() {
            return titles.size();
        }

        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            if (column == 0) {
                return Babel.getInstance().getString("EntityPropertiesModel.title");
            }
            return Babel.getInstance().getString("InfoEntityEditor.parent");
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                return titles.get(rowIndex);
            }
            return parents.get(rowIndex);
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }
    }


    /**
     * Read-only two-column table of keys the entity takes from related entities: each row holds a
     * primary-key title, prefixed by the relation title, and the related symbol's title. For a
     * vertex, rows from the edges of its parent vertices come first and then its own; for a
     * relation alone, both endpoints are listed; with neither, the table is empty and its tab is
     * removed.
     */
    private class ForeignKeysTableModel extends AbstractTableModel {
        private final List<String> titles = new ArrayList<>();
        private final List<String> related = new ArrayList<>();
        
        public ForeignKeysTableModel() {
            if (vertex != null) {
                for (MTCompleteVertex parentVertex : findParentVertices(entity, vertex.getModel())) {
                    findForeignKeys(parentVertex);
                }
                findForeignKeys(vertex);
            }
            else if (relation != null) {
                findForeignKeys(relation);
            }
        }
        
        public int getRowCount() {
            return titles.size();
        }

        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            if (column == 0) {
                return Babel.getInstance().getString("EntityPropertiesModel.title");
            }
            return Babel.getInstance().getString("InfoEntityEditor.relatedEntity");
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                return titles.get(rowIndex);
            }
            return related.get(rowIndex);
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }
        
        /**
         * Scans every edge in the model. For ONE_TO_ONE the given symbol is at the from end,
         * directly or inside a frame there, and the related symbols are the to end or every entity
         * inside a frame at the to end. ONE_TO_MANY mirrors this, with the symbol at the to end
         * and related symbols taken from the from end. Other edge types add nothing, and an edge
         * that matches several cases adds rows for each of them.
         */
        private void findForeignKeys(MTCompleteVertex vertex) {
            MTCompleteSymbol symbol = vertex.getSymbol();
            for (MTCompleteEdge edge : vertex.getModel().getEdges()) {
                switch (edge.getTypeID()) {
                    case "ONE_TO_ONE": 
                        //from entity to entity
                        if (edge.getFrom().getSymbol().equals(symbol) && isEntity(edge.getTo())) {
                            addResult(edge, edge.getTo().getSymbol());
                        }
                        //from entity to frame
                        if (symbol.equals(edge.getFrom().getSymbol()) && isFrame(edge.getTo())) {
                            for (MTCompleteSymbol inner : getContainedEntities(edge.getTo())) {
                                addResult(edge, inner);
                            }
                        }
                        //from entity in frame to entity
                        if (isInFrame(edge.getFrom(), symbol) && isEntity(edge.getTo())) {
                            addResult(edge, edge.getTo().getSymbol());
                        }
                        //from entity in frame to frame
                        if (isInFrame(edge.getFrom(), symbol) && isFrame(edge.getTo())) {
                            for (MTCompleteSymbol inner : getContainedEntities(edge.getTo())) {
                                addResult(edge, inner);
                            }
                        }
                        break;
                    case "ONE_TO_MANY": 
                        //from entity to entity
                        if (edge.getTo().getSymbol().equals(symbol) && isEntity(edge.getFrom())) {
                            addResult(edge, edge.getFrom().getSymbol());
                        }
                        //from frame to entity
                        if (isFrame(edge.getFrom()) && symbol.equals(edge.getTo().getSymbol())) {
                            for (MTCompleteSymbol inner : getContainedEntities(edge.getFrom())) {
                                addResult(edge, inner);
                            }
                        }
                        //from entity to entity in frame
                        if (isEntity(edge.getFrom()) && isInFrame(edge.getTo(), symbol)) {
                            addResult(edge, edge.getFrom().getSymbol());
                        }
                        //from frame to entity in frame
                        if (isFrame(edge.getFrom()) && isInFrame(edge.getTo(), symbol)) {
                            for (MTCompleteSymbol inner : getContainedEntities(edge.getFrom())) {
                                addResult(edge, inner);
                            }
                        }
                        break;
                }
            }
        }

        /**
         * For a bare relation both endpoint symbols count as related, with no check of edge type
         * or direction.
         */
        private void findForeignKeys(MTCompleteEdge relation) {
            addResult(relation, relation.getFrom().getSymbol());
            addResult(relation, relation.getTo().getSymbol());
        }

        /**
         * Adds one row per primary key of the related entity, then one per primary key of each of
         * its parents found in the relation's model, all labelled with the related symbol's title.
         * The relation title is trimmed and, if not empty, followed by a space: title " owns " and
         * key "Id" give "owns Id", while an empty title gives just "Id".
         */
        private void addResult(MTCompleteEdge relation, MTCompleteSymbol relatedSymbol) {
            String relationTitle = relation.getTitle().trim();
            if (!relationTitle.isEmpty()) {
                relationTitle += " ";
            }
            InfoEntity relatedEntity = relatedSymbol.<InfoEntity>getPluginData(dataProvider);
            for (EntityProperty pk : relatedEntity.getPrimaryKeys()) {
                titles.add(relationTitle + pk.getTitle());
                related.add(relatedSymbol.getTitle());
            }
            for (MTCompleteVertex v : findParentVertices(relatedEntity, relation.getModel())) {
                InfoEntity parentEntity = v.getSymbol().<InfoEntity>getPluginData(dataProvider);
                if (parentEntity != null) {
                    for (EntityProperty pk : parentEntity.getPrimaryKeys()) {
                        titles.add(relationTitle + pk.getTitle());
                        related.add(relatedSymbol.getTitle());
                    }
                }
            }
        }
        
        /**
         * Any vertex whose type is not one of the three container types counts as an entity; null
         * never does.
         */
        private boolean isEntity(MTCompleteVertex vertex) {
            return vertex != null && !Arrays.asList("INFO_AREA", "INFO_FRAME", "INFO_GROUP").contains(vertex.getSymbol().getType().getID());
        }

        private boolean isFrame(MTCompleteVertex vertex) {
            return vertex != null && "INFO_FRAME".equals(vertex.getSymbol().getType().getID());
        }

        /**
         * True only when group is a frame whose bounds surround an entity vertex showing symbol.
         */
        private boolean isInFrame(MTCompleteVertex group, MTCompleteSymbol symbol) {
            return isFrame(group) && getContainedEntities(group).contains(symbol);
        }
        
        /**
         * Collects the symbols of entity vertices, other than group itself, whose bounds lie
         * inside group's bounds; the set keeps one entry for a symbol drawn more than once.
         */
        private Set<MTCompleteSymbol> getContainedEntities(MTCompleteVertex group) {
            Set<MTCompleteSymbol> contained = new HashSet<>();
            for (MTCompleteVertex v : group.getModel().getVertices()) {
                if (v != group && isEntity(v)) {
                    if (group.getBounds().contains(v.getBounds())) {
                        contained.add(v.getSymbol());
                    }
                }
            }
            return contained;
        }
    }
    
    /**
     * Builds tab-separated text of a table's header and rows, each line ending in a newline.
     * Column 0 is left out whenever the table has two or more columns: four columns export columns
     * 1, 2 and 3, while a one-column table exports column 0 because it is also the last column.
     * Cell values pass through Objects.toString, so a null cell becomes the text null, and then
     * StringUtil.removeTags.
     */
    public static String exportAsText(JTable table) {
        StringBuilder data = new StringBuilder();

        // export header
        for (int j = 1; j < table.getColumnCount() - 1; j++) {
            String columnHeader = table.getColumnName(j);
            data.append(columnHeader);
            data.append("\t");
        }
        // The last column is written on its own so the line ends with a newline instead of a tab.
        String columnHeader = table.getColumnName(table.getColumnCount() - 1);
        data.append(columnHeader);
        data.append("\n");
        
        // export table content
        for (int i = 0; i < table.getRowCount(); i++) {
            for (int j = 1; j < table.getColumnCount() - 1; j++) {
                Object val = table.getValueAt(i, j);
                data.append(StringUtil.removeTags(Objects.toString(val)));
                data.append("\t");
            }
            Object val = table.getValueAt(i, table.getColumnCount() - 1);
            data.append(StringUtil.removeTags(Objects.toString(val)));
            data.append("\n");
        }

        return data.toString();
    }


    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // Creates the widgets; the tabs are added in a fixed order that LoadWorker.done relies on
        // when it removes tabs by index.
        tabbedPane = new JTabbedPane();
        pnlPropertiesTab = new JPanel();
        pnlProperties = new JPanel();
        cbParent = new JCheckBox();
        pnlInheritedTab = new JPanel();
        spInherited = new JScrollPane();
        tableInherited = new JTable();
        pnlForeignKeysTab = new JPanel();
        spForeignKeys = new JScrollPane();
        tableForeignKeys = new JTable();
        pnlDefinitionTab = new JPanel();
        spDefinition = new JScrollPane();
        taDefinition = new JTextArea();
        pnlTableExample = new JPanel();

        // The window's close control neither hides nor disposes the dialog by itself.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        pnlProperties.setLayout(new BorderLayout());

        cbParent.setText(Babel.getInstance().getString("InfoEntityEditor.parent"));

        GroupLayout pnlPropertiesTabLayout = new GroupLayout(pnlPropertiesTab);
        pnlPropertiesTab.setLayout(pnlPropertiesTabLayout);
        pnlPropertiesTabLayout.setHorizontalGroup(
            pnlPropertiesTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlPropertiesTabLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlPropertiesTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(pnlProperties, GroupLayout.DEFAULT_SIZE, 590, Short.MAX_VALUE)
                    .addGroup(pnlPropertiesTabLayout.createSequentialGroup()
                        .addComponent(cbParent)
                        .addGap(0, 494, Short.MAX_VALUE)))
                .addContainerGap())
        );
        pnlPropertiesTabLayout.setVerticalGroup(
            pnlPropertiesTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlPropertiesTabLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(cbParent)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlProperties, GroupLayout.DEFAULT_SIZE, 277, Short.MAX_VALUE)
                .addContainerGap())
        );

        tabbedPane.addTab(Babel.getInstance().getString("InfoEntityEditor.properties"), pnlPropertiesTab);

        // Placeholder model, replaced by InheritedTableModel once loading finishes.
        tableInherited.setModel(new DefaultTableModel(
            new Object[][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        spInherited.setViewportView(tableInherited);

        GroupLayout pnlInheritedTabLayout = new GroupLayout(pnlInheritedTab);
        pnlInheritedTab.setLayout(pnlInheritedTabLayout);
        pnlInheritedTabLayout.setHorizontalGroup(
            pnlInheritedTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlInheritedTabLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(spInherited, GroupLayout.DEFAULT_SIZE, 590, Short.MAX_VALUE)
                .addContainerGap())
        );
        pnlInheritedTabLayout.setVerticalGroup(
            pnlInheritedTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlInheritedTabLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(spInherited, GroupLayout.DEFAULT_SIZE, 307, Short.MAX_VALUE)
                .addContainerGap())
        );

        tabbedPane.addTab(Babel.getInstance().getString("InfoEntityEditor.inherited"), pnlInheritedTab);

        // Placeholder model, replaced by ForeignKeysTableModel once loading finishes.
        tableForeignKeys.setModel(new DefaultTableModel(
            new Object[][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        spForeignKeys.setViewportView(tableForeignKeys);

        GroupLayout pnlForeignKeysTabLayout = new GroupLayout(pnlForeignKeysTab);
        pnlForeignKeysTab.setLayout(pnlForeignKeysTabLayout);
        pnlForeignKeysTabLayout.setHorizontalGroup(
            pnlForeignKeysTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlForeignKeysTabLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(spForeignKeys, GroupLayout.DEFAULT_SIZE, 590, Short.MAX_VALUE)
                .addContainerGap())
        );
        pnlForeignKeysTabLayout.setVerticalGroup(
            pnlForeignKeysTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlForeignKeysTabLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(spForeignKeys, GroupLayout.DEFAULT_SIZE, 307, Short.MAX_VALUE)
                .addContainerGap())
        );

        tabbedPane.addTab(Babel.getInstance().getString("InfoEntityEditor.foreignKeys"), pnlForeignKeysTab);

        taDefinition.setColumns(20);
        taDefinition.setLineWrap(true);
        taDefinition.setRows(5);
        // Line wrap on word boundaries keeps long definitions readable without horizontal
        // scrolling.
        taDefinition.setWrapStyleWord(true);
        spDefinition.setViewportView(taDefinition);

        GroupLayout pnlDefinitionTabLayout = new GroupLayout(pnlDefinitionTab);
        pnlDefinitionTab.setLayout(pnlDefinitionTabLayout);
        pnlDefinitionTabLayout.setHorizontalGroup(
            pnlDefinitionTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlDefinitionTabLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(spDefinition, GroupLayout.DEFAULT_SIZE, 590, Short.MAX_VALUE)
                .addContainerGap())
        );
        pnlDefinitionTabLayout.setVerticalGroup(
            pnlDefinitionTabLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlDefinitionTabLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(spDefinition, GroupLayout.DEFAULT_SIZE, 307, Short.MAX_VALUE)
                .addContainerGap())
        );

        tabbedPane.addTab(Babel.getInstance().getString("InfoEntityEditor.definition"), pnlDefinitionTab);

        pnlTableExample.setLayout(new BorderLayout());

        // The table-example tab receives its panel only in LoadWorker.done.
        tabbedPane.addTab(Babel.getInstance().getString("InfoEntityEditor.tableExample"), pnlTableExample);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 622, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 365, Short.MAX_VALUE)
                .addContainerGap())
        );

        // Sizes the dialog from the preferred and default sizes given in the layouts above.
        pack();
    }

    /**
     * Shown only for a vertex; its state is set from the entity when loading finishes and read
     * back in saveChanges.
     */
    private JCheckBox cbParent;
    private JPanel pnlInheritedTab;
    private JPanel pnlDefinitionTab;
    private JPanel pnlPropertiesTab;
    private JPanel pnlForeignKeysTab;
    private JScrollPane spDefinition;
    private JScrollPane spInherited;
    private JScrollPane spForeignKeys;
    /**
     * Its tab indices follow the addTab order in initComponents, then shift as LoadWorker.done
     * removes empty tabs.
     */
    private JTabbedPane tabbedPane;
    private JPanel pnlProperties;
    private JPanel pnlTableExample;
    private JTextArea taDefinition;
    private JTable tableForeignKeys;
    private JTable tableInherited;
    // End of variables declaration

}
