/*
 * Shows a UIMappingModel as an editor for which values each key maps to. A combo box picks a key,
 * and a two-column table lists every value of the value space with a check box telling whether the
 * chosen key maps to it. Ticking a box calls map or unmap on the model, and the three left buttons
 * call mapAll, unmapAll or reset for the selected key. The panel keeps in step with the model
 * through modelListener, which rebuilds the combo box, swaps or refreshes the table model and
 * re-registers the value renderer whenever the model reports a change. setModel must run before
 * the panel is used, since the handlers and renderers read mappingModel and tableModel.
 */
package se.pelrabex.mt.ui.mapping;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.ListCellRenderer;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * This panel is a visual component that shows the the mapping model. The view has a combo box
 * with keys above a table with a check box column for the values. Used in combination with
 * the UIMappingModel this component can be used to map any values.
 */
public class UIMappingPanel<K, V> extends javax.swing.JPanel
{
    // Model
    private UIMappingModel<K, V> mappingModel;

    // Views
    private AbstractTableModel tableModel;
    /**
     * Renderer for the value column. It stays null until setModel or setValueRenderer runs, and a
     * null passed to setValueRenderer is replaced by a ValueRenderer that prints valueToString.
     */
    private TableCellRenderer valueRenderer;
    /**
     * Optional renderer for keys that are not Strings; while null, the combo box shows the model's
     * keyToString text instead.
     */
    private ListCellRenderer keyRenderer;

    /**
     * Creates new form UIMappingPanel
     */
    public UIMappingPanel(UIMappingModel<K, V> model)
    {
        // initComponents must come first, because setModel writes into table, comboBox and
        // keySpaceLabel. modelListener is a field initializer, so it already exists when setModel
        // registers it.
        initComponents();
        setModel(model);

        // The renderer reads keyRenderer and mappingModel on every paint, so a later
        // setKeyRenderer or setModel takes effect on the next repaint.
        comboBox.setRenderer(new ListCellRenderer()
        {
            private JLabel label = new JLabel();

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                // Strings and null skip the key renderer. Null is what the combo box passes when
                // nothing is selected, and Strings cover the placeholder items of initComponents.
                // A key space made of Strings is therefore also shown as it is, never through
                // keyRenderer or keyToString.
                if (!(value instanceof String) && value != null)
                    // Use custom key renderer or model keyToString method.
                    if (keyRenderer != null)
                        return keyRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    else
                    {
                        label.setText(mappingModel.keyToString((K)value));
                        label.setIcon(null);
                        return label;
                    }
                else
                {
                    // Strings and null are shown with the label as it is.
                    label.setText(value == null ? "" : (String)value);
                    return label;
                }
            }
        });

        // Handling when the selected key changes.
        comboBox.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Only a MappingTableModel knows a key index. While the empty DefaultTableModel is
                // installed the choice is ignored, and mappingAdded later reads the combo box's
                // index when it builds the real table model.
                if (tableModel instanceof MappingTableModel)
                    ((MappingTableModel)tableModel).setKeyIndex(comboBox.getSelectedIndex());
            }
        });

        // Hack to be able to set the preferred, min and max width on the checkbox column.
        if (table.getColumnModel().getColumnCount() > 0)
        {
            // Column 0 is the Boolean check box column, and the guard is needed because the empty
            // DefaultTableModel has no columns. These widths belong to the current TableColumn
            // only; JTable builds new columns when it gets a new model or a structure change,
            // which mappingAdded and valueSpaceTitleChanged cause.
            TableColumn col = table.getColumnModel().getColumn(0);
            int width = 30;
            col.setPreferredWidth(width);
            col.setMaxWidth(width);
            col.setMinWidth(width);
        }
    }

    public void setSelectAllText(String text)
    {
        mapAllButton.setText(text);
    }

    public void setSelectNoneText(String text)
    {
        unmapAllButton.setText(text);
    }

    public void setResetText(String text)
    {
        resetButton.setText(text);
    }

    /**
     * setAction also takes the button's text and enabled state from the action, replacing the "OK"
     * caption set in initComponents.
     */
    public void setOkAction(Action okAction)
    {
        okButton.setAction(okAction);
    }

    public void setCancelAction(Action cancelAction)
    {
        cancelButton.setAction(cancelAction);
    }

    /**
     * Only stores the renderer; the combo box renderer consults this field each time it paints a
     * key.
     */
    public void setKeyRenderer(ListCellRenderer keyRenderer)
    {
        this.keyRenderer = keyRenderer;
    }

    public void setValueRenderer(TableCellRenderer valueRenderer)
    {
        // Returns early when the same renderer is set again and there is no value to learn a class
        // from. Otherwise a null argument is replaced by a new ValueRenderer.
        if (valueRenderer == this.valueRenderer && valueRenderer != null && (mappingModel == null || mappingModel.getValueSpace().isEmpty()))
            return;

        // The renderer is handled as a custom object and this makes it possible to have control
        // over when it should be used.
        if (valueRenderer == null)
            this.valueRenderer = new ValueRenderer();
        else
            this.valueRenderer = valueRenderer;

        // JTable picks a default renderer by column class, and getColumnClass reports the first
        // value's class for column 1, so registering under that class makes the value column use
        // this renderer. Example: if the first value is an Integer, the renderer is registered for
        // Integer.class, and every row of that column goes through it.
        if (mappingModel != null && !mappingModel.getValueSpace().isEmpty())
        {
            V exampleValue = mappingModel.getValueSpace().get(0);
            table.setDefaultRenderer(exampleValue.getClass(), this.valueRenderer);
        }
    }

    public void setModel(UIMappingModel<K, V> model)
    {
        // Detach from the previous model first, so its events no longer update this panel.
        if (mappingModel != null)
            mappingModel.removeMappingListener(modelListener);

        // Set the model for this panel and reset all views based on this model.
        mappingModel = model;
        mappingModel.addMappingListener(modelListener);
        // An empty value space gets an empty DefaultTableModel, which mappingAdded swaps for a
        // MappingTableModel once a mapping arrives. With values present, key index 0 chooses the
        // first key, and -1 marks an empty key space, which makes every check box read false and
        // refuse edits.
        if (mappingModel.getValueSpace().isEmpty())
            tableModel = new DefaultTableModel();
        else
        {
            tableModel = new MappingTableModel(mappingModel, mappingModel.getKeySpace().isEmpty() ? -1 : 0);
            // Re-registers the current renderer, a ValueRenderer if none was set, for the new
            // model's value class.
            setValueRenderer(valueRenderer);
            setKeyRenderer(keyRenderer);
        }
        table.setModel(tableModel);

        // A DefaultComboBoxModel built from a non-empty array selects its first item, which
        // matches the key index 0 given to the table model above.
        if (model.getKeySpace().isEmpty())
            comboBox.setModel(new javax.swing.DefaultComboBoxModel());
        else
            comboBox.setModel(new javax.swing.DefaultComboBoxModel(model.getKeySpace().toArray()));
        // No colon is added here, unlike in keySpaceTitleChanged.
        keySpaceLabel.setText(mappingModel.getKeySpaceTitle());
    }

    public UIMappingModel<K, V> getModel()
    {
        return mappingModel;
    }

    /**
     * A single instance kept in a field, which lets setModel remove it from the old model before
     * adding it to the new one.
     */
    private UIMappingListener<K, V> modelListener = new UIMappingListener<K, V>()
    {
        @Override
        public void mappingAdded(K key, V value)
        {
            // The empty DefaultTableModel was installed because the value space was empty. A new
            // mapping means there are values now, so a MappingTableModel is built for the key the
            // combo box shows, or -1 if none is selected.
            if (tableModel instanceof DefaultTableModel)
            {
                int keyIndex = comboBox.getSelectedIndex();
                tableModel = new MappingTableModel(mappingModel, keyIndex);
                table.setModel(tableModel);
            }
            else
                tableModel.fireTableDataChanged();
        }

        @Override
        public void mappingRemoved(K key, V value)
        {
            tableModel.fireTableDataChanged();
        }

        @Override
        public void keySpaceChanged(List<K> newKeySpace)
        {
            // The combo box is rebuilt from the model's key space rather than from newKeySpace.
            // Its new model selects the first key, or none, so the table follows with index 0 or
            // -1.
            comboBox.setModel(new DefaultComboBoxModel(mappingModel.getKeySpace().toArray()));
            if (tableModel instanceof MappingTableModel)
                ((MappingTableModel)tableModel).setKeyIndex(comboBox.getSelectedIndex());
        }

        @Override
        public void valueSpaceChanged(List<V> newValueSpace)
        {
            // The first value, and with it the column class, may have changed, so the renderer is
            // registered again under the new class.
            setValueRenderer(valueRenderer);
            tableModel.fireTableDataChanged();
        }

        @Override
        public void valueSpaceTitleChanged(String newTitle)
        {
            // A structure change makes JTable reread getColumnName, so the header shows the new
            // title.
            tableModel.fireTableStructureChanged();
        }

        @Override
        public void keySpaceTitleChanged(String newTitle)
        {
            keySpaceLabel.setText(newTitle + ":");
        }

        @Override
        public void stringRepresentationChanged()
        {
            // Both renderers build their text from keyToString and valueToString, so repainting
            // the rows shows the new strings; only the table is refreshed here.
            tableModel.fireTableDataChanged();
        }
    };

    /**
     * Declares its own K and V, which hide the panel's type parameters. currentKeyIndex indexes
     * the model's key space, and -1 means no key is chosen.
     */
    private class MappingTableModel<K, V> extends AbstractTableModel
    {
        private UIMappingModel<K, V> model;
        private int currentKeyIndex;

        public MappingTableModel(UIMappingModel<K, V> model, int keyIndex)
        {
            this.model = model;
            currentKeyIndex = keyIndex;
        }

        /**
         * Resets to the first key, whatever was chosen before.
         */
        public void setModel(UIMappingModel<K, V> model)
        {
            this.model = model;
            currentKeyIndex = 0;
            fireTableDataChanged();
        }

        /**
         * Rows stay the same but each check box depends on the key, so all rows are refreshed.
         * Example: index 2 makes row r show isMapped(keySpace[2], valueSpace[r]).
         */
        public void setKeyIndex(int keyIndex)
        {
            currentKeyIndex = keyIndex;
            fireTableDataChanged();
        }

        @Override
        public int getRowCount()
        {
            // One row per value in the value space, in the value space's order.
            if (model != null)
                return model.getValueSpace().size();
            return 0;
        }

        @Override
        public int getColumnCount()
        {
            return 2;
        }

        @Override
        public String getColumnName(int columnIndex)
        {
            // Column 0 has no header; column 1 takes the value space title.
            return columnIndex == 0 || model == null ? "" : model.getValueSpaceTitle();
        }

        @Override
        public Class<?> getColumnClass(int columnIndex)
        {
            // Boolean makes JTable draw and edit column 0 as a check box. Column 1 reports the
            // first value's class, so the registration made in setValueRenderer applies.
            if (columnIndex == 0)
                return Boolean.class;
            else
                if (!model.getValueSpace().isEmpty())
                    return model.getValueSpace().get(0).getClass();
                else
                    return Object.class;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            // Only the check box column is editable, and only while a key is chosen.
            if (columnIndex == 0)
                return currentKeyIndex != -1;
            else
                return false;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            if (model == null)
                return null;

            if (columnIndex == 0)
            {
                // With no key chosen, every box reads unticked.
                if (currentKeyIndex == -1)
                    return false;

                K key = model.getKeySpace().get(currentKeyIndex);
                V value = model.getValueSpace().get(rowIndex);
                return model.isMapped(key, value);
            }
            else
                return model.getValueSpace().get(rowIndex);
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex)
        {
            // Writes are ignored while no key is chosen, matching isCellEditable.
            if (currentKeyIndex == -1)
                return;

            // The check box editor delivers a Boolean: true maps the current key to the row's
            // value and false unmaps it. No table event is fired here; the view is refreshed when
            // modelListener's mappingAdded or mappingRemoved runs.
            if (columnIndex == 0 && aValue instanceof Boolean)
            {
                Boolean val = (Boolean)aValue;

                V value = model.getValueSpace().get(rowIndex);
                K key = model.getKeySpace().get(currentKeyIndex);

                if (val)
                    model.map(key, value);
                else
                    model.unmap(key, value);
            }
        }
    }

    /**
     * Keeps DefaultTableCellRenderer's selection colours and focus border and replaces only the
     * text, using valueToString.
     */
    private class ValueRenderer extends DefaultTableCellRenderer
    {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // DefaultTableCellRenderer returns itself, a JLabel; the check keeps the cast from
            // failing if another component comes back.
            if (c instanceof JLabel)
            {
                ((JLabel)c).setText(mappingModel.valueToString((V)value));
                ((JLabel)c).setIcon(null);
            }
            return c;
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        keySpaceLabel = new javax.swing.JLabel();
        comboBox = new javax.swing.JComboBox<>();
        tableScrollPane = new javax.swing.JScrollPane();
        table = new javax.swing.JTable();
        cancelButton = new javax.swing.JButton();
        okButton = new javax.swing.JButton();
        mapAllButton = new javax.swing.JButton();
        unmapAllButton = new javax.swing.JButton();
        resetButton = new javax.swing.JButton();

        // Placeholder text, replaced by setModel with the model's key space title.
        keySpaceLabel.setText("keySpaceLabel:");

        // Placeholder items, replaced by the key space when setModel runs in the constructor.
        comboBox.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        // Placeholder four-column table, replaced by setModel with either an empty
        // DefaultTableModel or a MappingTableModel.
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
        tableScrollPane.setViewportView(table);

        cancelButton.setText("Cancel");

        okButton.setText("OK");

        mapAllButton.setText("Select all");
        mapAllButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mapAllButtonActionPerformed(evt);
            }
        });

        unmapAllButton.setText("Select none");
        unmapAllButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                unmapAllButtonActionPerformed(evt);
            }
        });

        resetButton.setText("Reset");
        resetButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                resetButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, the table and the label-plus-combo row span the width, and in the button
        // row a gap that grows without bound pushes OK and Cancel to the right edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(tableScrollPane, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 550, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(keySpaceLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(comboBox, 0, 443, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(mapAllButton, javax.swing.GroupLayout.PREFERRED_SIZE, 84, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(unmapAllButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(resetButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 116, Short.MAX_VALUE)
                        .addComponent(okButton, javax.swing.GroupLayout.PREFERRED_SIZE, 82, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cancelButton)))
                .addContainerGap())
        );

        // Gives the three mapping buttons one common width, and OK and Cancel another.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {mapAllButton, resetButton, unmapAllButton});

        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {cancelButton, okButton});

        // Vertically, only the table's scroll pane grows; the combo row and the button row keep
        // their preferred heights.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(comboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(keySpaceLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(tableScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 287, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cancelButton)
                    .addComponent(okButton)
                    .addComponent(mapAllButton)
                    .addComponent(unmapAllButton)
                    .addComponent(resetButton))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    private void mapAllButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mapAllButtonActionPerformed
        // After setModel the combo box holds the model's keys, so the selected item is a K; null
        // means no key is selected and nothing happens.
        K selected = (K)comboBox.getSelectedItem();
        if (selected != null)
            mappingModel.mapAll(selected);
    }//GEN-LAST:event_mapAllButtonActionPerformed

    private void unmapAllButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_unmapAllButtonActionPerformed
        K selected = (K)comboBox.getSelectedItem();
        if (selected != null)
            mappingModel.unmapAll(selected);
    }//GEN-LAST:event_unmapAllButtonActionPerformed

    private void resetButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_resetButtonActionPerformed
        // reset is applied to the selected key only.
        K key = (K)comboBox.getSelectedItem();
        if (key != null)
            mappingModel.reset(key);
    }//GEN-LAST:event_resetButtonActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton cancelButton;
    /**
     * Raw JComboBox whose items are the key space; the button handlers cast the selected item back
     * to K.
     */
    private javax.swing.JComboBox comboBox;
    private javax.swing.JScrollPane tableScrollPane;
    private javax.swing.JLabel keySpaceLabel;
    private javax.swing.JButton mapAllButton;
    private javax.swing.JButton okButton;
    private javax.swing.JButton resetButton;
    /**
     * Its model is tableModel, which setModel and mappingAdded replace.
     */
    private javax.swing.JTable table;
    private javax.swing.JButton unmapAllButton;
    // End of variables declaration//GEN-END:variables
}
