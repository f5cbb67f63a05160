/*
 * Lets the user resolve one group of duplicate document headers: a combo box picks the document to
 * keep, and a checkbox table lists the other documents, each marked for replacement by default.
 * The constructor takes the group's first entry as the initial keeper and passes the remaining
 * entries to SelectReplaceTableModel, which tracks checked rows by document ID. When the combo
 * selection changes, the listener moves the new keeper out of the table and puts the previous
 * keeper in its row. getToKeep and getToReplace return the final choice to the caller.
 */
package se.pelrabex.mt.documents.actions;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

public class DuplicatePanel extends JPanel {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("/DocumentStrings");
    /**
     * The whole duplicate group as passed in. Index 0 is the initial keeper, and the table works
     * on a subList view of the entries after it.
     */
    private final List<MTDocumentHeader> documents;
    private final SelectReplaceTableModel selectReplaceTableModel;
    /**
     * The current keeper. The combo listener updates it before telling the table about the change,
     * and getToKeep reads it back.
     */
    private MTDocumentHeader toKeep;

    /**
     * The list must hold at least one entry, because get(0) throws on an empty list. With a single
     * entry the table is empty and getToReplace returns an empty list. When first is true the
     * separator is hidden, so only panels after the first in a stack show a dividing line.
     */
    public DuplicatePanel(List<MTDocumentHeader> documents, boolean first) {
        this.documents = documents;
        this.toKeep = documents.get(0);

        initComponents();

        // Formatted once here from the initial keeper's content, using the bundle's format
        // pattern.
        lblUrl.setText(String.format(langBundle.getString("DuplicatePanel.url"), toKeep.getContent()));
        lblUrl.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/earth_link.png")));
        // subList(1, size) is a view backed by documents, so rows the model removes or inserts
        // also change documents. For a group [A, B, C], the table starts with rows B and C, both
        // checked.
        selectReplaceTableModel = new SelectReplaceTableModel(documents.subList(1, documents.size()));
        tblReplace.setModel(selectReplaceTableModel);
        // Column 0 holds only the checkbox, so it is capped at 40 pixels. Column 1 holds the
        // MTDocumentHeader itself and needs the custom renderer to show its title and icon.
        tblReplace.getColumnModel().getColumn(0).setMaxWidth(40);
        tblReplace.getColumnModel().getColumn(1).setCellRenderer(new SelectionTableCellRenderer());

        separator.setVisible(!first);

        // toArray copies the list before any swap happens, so the combo keeps the original group
        // order even after the table's view of documents is rearranged.
        DefaultComboBoxModel model = new DefaultComboBoxModel(this.documents.toArray());

        comboKeep.setModel(model);
        // The combo model holds MTDocumentHeader objects, so this renderer replaces the default
        // text with the title and adds the document's icon. Other values keep whatever the base
        // renderer set.
        comboKeep.setRenderer(new UIListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof MTDocumentHeader document) {
                    setText(document.getTitle());
                    setIcon(new HiDpiIcon(document.getIcon()));
                }
                return this;
            }
        });
        // Only SELECTED events are handled; the DESELECTED event for the old item is ignored. The
        // new keeper is passed first, so replaceDocument removes it from the candidates and
        // inserts the previous keeper, checked, at the freed row. For example, with group [A, B,
        // C], A kept and rows [B, C], picking C removes C from row 1 and inserts A there, giving
        // rows [B, A].
        comboKeep.addItemListener((ItemEvent e) -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                var oldKeep = toKeep;
                toKeep = (MTDocumentHeader) e.getItem();
                if (toKeep != oldKeep) {
                    selectReplaceTableModel.replaceDocument(toKeep, oldKeep);
                }
            }
        });
    }

    public MTDocumentHeader getToKeep() {
        return toKeep;
    }

    /**
     * Builds a new list on each call, holding the checked candidates in table order.
     */
    public List<MTDocumentHeader> getToReplace() {
        return selectReplaceTableModel.getReplacements();
    }

    /**
     * Creates the child components with placeholder models and lays them out. The constructor
     * calls this first and then replaces the placeholder combo model, table model and label text.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lblKeep = new JLabel();
        comboKeep = new JComboBox<>();
        lblReplace = new JLabel();
        replaceScrollPane = new JScrollPane();
        tblReplace = new JTable();
        separator = new JSeparator();
        lblUrl = new JLabel();

        lblKeep.setText(langBundle.getString("DuplicatePanel.keep")); // NOI18N

        comboKeep.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        lblReplace.setText(langBundle.getString("DuplicatePanel.replace")); // NOI18N

        tblReplace.setModel(new DefaultTableModel(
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
        replaceScrollPane.setViewportView(tblReplace);

        lblUrl.setText("jLabel1"); // NOI18N

        // Horizontally, the combo is fixed at 240 pixels wide and sits left of the replacement
        // table, with the separator and URL label spanning above. Vertically, the table is held at
        // 77 pixels high.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(separator, GroupLayout.Alignment.TRAILING)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(comboKeep, GroupLayout.PREFERRED_SIZE, 240, GroupLayout.PREFERRED_SIZE)
                            .addComponent(lblKeep))
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(replaceScrollPane, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(lblReplace)
                                .addGap(0, 225, Short.MAX_VALUE))))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(lblUrl)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(separator, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblUrl)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblKeep)
                    .addComponent(lblReplace))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(comboKeep, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(replaceScrollPane, GroupLayout.PREFERRED_SIZE, 77, GroupLayout.PREFERRED_SIZE))
                .addGap(0, 9, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:variables
    private JComboBox<String> comboKeep;
    private JScrollPane replaceScrollPane;
    private JSeparator separator;
    private JLabel lblKeep;
    private JLabel lblReplace;
    private JLabel lblUrl;
    private JTable tblReplace;
    // End of variables declaration//GEN-END:variables

    private class SelectReplaceTableModel extends AbstractTableModel {

        /**
         * Rows in display order. replaceDocument edits this list in place.
         */
        private final List<MTDocumentHeader> replaceCanditates;
        /**
         * IDs of the checked rows. Checks are keyed by getID rather than by row index, so they
         * stay correct when a swap moves rows, and any two rows with the same ID share one check.
         */
        private final Set<Long> toReplace = new HashSet<>();

        /**
         * Every candidate starts checked, so by default every document in the group except the
         * keeper is selected for replacement.
         */
        public SelectReplaceTableModel(List<MTDocumentHeader> replaceCanditates) {
            this.replaceCanditates = replaceCanditates;
            this.replaceCanditates.stream().map(doc -> doc.getID()).forEach(toReplace::add);
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public int getRowCount() {
            return replaceCanditates.size();
        }

        /**
         * Column 0 returns a Boolean for the checkbox. Any other column returns the header itself,
         * which SelectionTableCellRenderer draws as a title and icon.
         */
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            var document = replaceCanditates.get(rowIndex);
            if (columnIndex == 0) {
                return toReplace.contains(document.getID());
            }
            else {
                return document;
            }
        }

        @Override
        public String getColumnName(int column) {
            if (column == 0) {
                return " ";
            }
            else {
                return langBundle.getString("DuplicatePanel.tableTitle");
            }
        }

        /**
         * Only the checkbox column can be edited.
         */
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == 0;
        }

        /**
         * Edits outside column 0, or with a non-Boolean value, are ignored. A checked value adds
         * the row's ID to the set and an unchecked value removes it.
         */
        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (columnIndex == 0 && aValue instanceof Boolean) {
                long id = replaceCanditates.get(rowIndex).getID();
                boolean selected = (Boolean) aValue;
                if (selected) {
                    toReplace.add(id);
                }
                else {
                    toReplace.remove(id);
                }
            }
        }

        /**
         * Declaring Boolean for column 0 makes JTable use its checkbox renderer and editor. Other
         * columns fall back to Object.
         */
        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return columnIndex == 0 ? Boolean.class : super.getColumnClass(columnIndex);
        }

        /**
         * Filters the rows rather than the ID set, so the result keeps table order.
         */
        public List<MTDocumentHeader> getReplacements() {
            return replaceCanditates.stream()
                    .filter(doc -> toReplace.contains(doc.getID()))
                    .collect(Collectors.toList());
        }

        /**
         * Removes oldDoc and inserts newDoc, checked, at the freed row. If oldDoc is not a row,
         * indexOf gives -1 and newDoc goes to the top instead. fireTableDataChanged makes the
         * table reread the row count and every row.
         */
        public void replaceDocument(MTDocumentHeader oldDoc, MTDocumentHeader newDoc) {
            int index = removeDocument(oldDoc);
            if (index == -1) {
                index = 0;
            }
            addDocument(newDoc, index);
            fireTableDataChanged();
        }

        /**
         * Returns the row index that held doc, or -1 when doc is absent. When found, it also drops
         * doc's ID from the checked set.
         */
        private int removeDocument(MTDocumentHeader doc) {
            int index = replaceCanditates.indexOf(doc);
            if (index != -1) {
                replaceCanditates.remove(index);
                toReplace.remove(doc.getID());
            }
            return index;
        }

        /**
         * An inserted document is always marked checked.
         */
        private void addDocument(MTDocumentHeader doc, int index) {
            replaceCanditates.add(index, doc);
            toReplace.add(doc.getID());
        }
    }

    /**
     * Renders column 1. Text is black while the table is enabled and the medium gray from
     * UIColorScheme when it is disabled, and a header value is shown as its title with its icon.
     */
    private class SelectionTableCellRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            var label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            label.setForeground(table.isEnabled() ? Color.BLACK : UIColorScheme.PELRABEX_GRAY_MEDIUM);
            if (value instanceof MTDocumentHeader document) {
                label.setText(document.getTitle());
                label.setIcon(new HiDpiIcon(document.getIcon()));
            }
            return label;
        }
    }
}
