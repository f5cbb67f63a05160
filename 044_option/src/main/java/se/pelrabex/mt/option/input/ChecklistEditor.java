/*
 * Edits a checklist attribute as a two-column table of check boxes and labels, one row per
 * key/label pair read from the first element of the attribute's refinement. The stored value is
 * parsed into a set of selected keys held by the table model, and only keys that exist in the
 * refinement are kept. Each check-box change updates that set and writes the whole set back to the
 * Edit as one pipe-delimited string, with callback.started and callback.stopped around the write.
 * Clicking a label toggles its row's check box. Tables of 12 rows or more are wrapped in a
 * vertical scroll pane.
 */
package se.pelrabex.mt.option.input;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.attribute.Edit;
import se.pelrabex.extensions.attribute.EditCallback;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.attribute.RefinementElement;
import se.pelrabex.mt.option.attribute.ChecklistType;
import se.pelrabex.mt.xml.refinement.XMLRefinement;

public class ChecklistEditor implements AttributeEditor
{
    @Override
    public boolean isSupported(AttributeDataType type)
    {
        // Only the data type with exactly this ID is handled; every other type gives false.
        if (type.getID().equals("se.pelrabex.checklist.attribute")) {
            return true;
        }
        return false;
    }

    @Override
    public String getName()
    {
        return ResourceBundle.getBundle("i18n").getString("checklisteditor.name");
    }

    @Override
    public String getID()
    {
        return "se.pelrabex.checklist.editor";
    }

    @Override
    public Set<AttributeWidget.WidgetType> getSupportedWidgetTypes()
    {
        // The table is offered only for canvas widgets.
        return EnumSet.of(AttributeWidget.WidgetType.CANVAS);
    }

    @Override
    public PreparedAttribute prepare(String value, String refinement, AttributeDataType dataType, String valueHolderUUID)
    {
        return new PreparedAttribute()
        {
            @Override
            public String getValue()
            {
                return value;
            }

            @Override
            public String getRefinement()
            {
                // The refinement is run through the old-format conversion again on each call, so
                // callers always see the converted form.
                return ChecklistType.convertIfOldFormat(refinement);
            }

            @Override
            public AttributeDataType getDataType()
            {
                return dataType;
            }
        };
    }

    @Override
    public JComponent createSwingEditor(final Edit edit, final EditCallback callback, final AttributeWidget.WidgetType type)
    {
        final JTable table = new JTable();
        // A LinkedHashMap keeps the rows in refinement order; a repeated key replaces the earlier
        // label but keeps the first key's position.
        Map<String, String> entryMap = new LinkedHashMap<>();

        String refinementString = edit.getPreparedAttribute().getRefinement();
        XMLRefinement refinement = new XMLRefinement(ChecklistType.createChecklistTemplate(refinementString), refinementString);
        // Only the first refinement element is read: column 0 of each row is the stored key and
        // column 1 is the label shown.
        RefinementElement element = refinement.getElements().get(0);
        for (int i = 0; i < element.getRowSize(); ++i) {
            String key = element.getValueAt(i, 0);
            String value = element.getValueAt(i, 1);
            entryMap.put(key, value);
        }

        // Now we can set the model!
        TableModel model = new EditTableModel(edit, callback, entryMap);
        table.setModel(model);

        // Set table properties
        table.getColumnModel().getColumn(0).setMaxWidth(30);
        table.setTableHeader(null);
        table.setShowGrid(false);
        table.setRowSelectionAllowed(false);
        table.setColumnSelectionAllowed(false);
        table.setCellSelectionEnabled(false);

        table.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseReleased(MouseEvent e)
            {
                // A disabled table ignores clicks; the scroll pane's setEnabled keeps this flag in
                // step when the table is wrapped.
                if (!table.isEnabled()) return;

                Point p = e.getPoint();
                int col = table.columnAtPoint(p);
                // Clicks on column 1 toggle the check box in the same row through setValueAt, so
                // the model records and saves the change. Column 0 is editable and is handled by
                // the table's own Boolean editor.
                if (col == 1) {
                    int row = table.rowAtPoint(p);
                    boolean current = (boolean)table.getValueAt(row, 0);
                    table.setValueAt(!current, row, 0);
                    table.repaint();
                }
            }
        });

        // With 12 or more rows the table goes into a scroll pane; below that the bare table is
        // returned.
        if (model.getRowCount() >= 12) {
            // Provide scrollbars at 12 items
            JScrollPane sp = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                             JScrollPane.HORIZONTAL_SCROLLBAR_NEVER)
            {
                @Override
                public void setEnabled(boolean enabled)
                {
                    // Passing enabled on to the table matters because the mouse listener and the
                    // cell editor check the table's state, not the scroll pane's.
                    super.setEnabled(enabled);
                    table.setEnabled(enabled);
                }
            };

            sp.setViewportView(table);
            sp.setPreferredSize(new Dimension(300, 250));

            return sp;
        }

        return table;
    }

    /**
     * Builds the stored value from the set, e.g. {a, b} becomes "|a|b|" (order follows HashSet
     * iteration), and an empty set becomes "". A null set writes nothing and fires no callback.
     */
    private void setSelectedValues(final Edit edit, final EditCallback callback, final Set<String> selectedKeys)
    {
        if (selectedKeys == null) return;

        callback.started();
        if (selectedKeys.isEmpty()) {
            edit.setValue("");
        } else {
            edit.setValue(selectedKeys.stream().collect(Collectors.joining("|", "|", "|")));
        }
        callback.stopped();
    }

    /**
     * Backs the table: column 0 is true when the row's key is in selectedKeys, column 1 is the
     * label; only column 0 can be edited.
     */
    private class EditTableModel extends AbstractTableModel
    {
        private final Edit edit;
        private final EditCallback callback;
        /**
         * An indexed copy of the map's entries, so that row numbers map directly to entries.
         */
        private final List<Map.Entry<String, String>> entries;
        /**
         * The current selection, changed by setValueAt and written out in full after every change.
         */
        private final Set<String> selectedKeys = new HashSet<>();

        public EditTableModel(final Edit edit,
                              final EditCallback callback,
                              final Map<String, String> entryMap)
        {
            this.edit = edit;
            this.callback = callback;
            this.entries = new ArrayList<>(entryMap.entrySet());
            // The initial selection comes from the prepared value, filtered to keys that still
            // exist in the refinement.
            this.selectedKeys.addAll(getSelectedValues(edit.getPreparedAttribute().getValue(), entryMap));
        }

        @Override
        public int getRowCount()
        {
            return entries.size();
        }

        @Override
        public int getColumnCount()
        {
            return 2;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex)
        {
            // Declaring Boolean makes JTable draw and edit column 0 as check boxes.
            return columnIndex == 0 ? Boolean.class : super.getColumnClass(columnIndex);
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            if (columnIndex == 0)
                return selectedKeys.contains(entries.get(rowIndex).getKey());
            return entries.get(rowIndex).getValue();
        }

        @Override
        public void setValueAt(Object selected, int rowIndex, int columnIndex)
        {
            Map.Entry<String, String> entry = entries.get(rowIndex);
            // Writes to column 1 are ignored, so labels never change.
            if (columnIndex == 0) {
                // Anything other than Boolean.TRUE, null included, unchecks the row.
                if (Boolean.TRUE.equals(selected)) {
                    selectedKeys.add(entry.getKey());
                } else {
                    selectedKeys.remove(entry.getKey());
                }
                setSelectedValues(edit, callback, selectedKeys);
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return columnIndex == 0;
        }

        /**
         * Example: "|a|b|" loses its leading pipe to give "a|b|", and split drops the trailing
         * empty string, leaving a and b. A key missing from entryMap is dropped, so the next save
         * no longer contains it. A null or empty value gives an empty set.
         */
        private Set<String> getSelectedValues(String attributeValue, Map<String, String> entryMap)
        {
            // Generate the values from the attribute data. Only include values
            // available in the entry map.
            Set<String> values = new HashSet<>();
            if (attributeValue != null && !attributeValue.isEmpty()) {
                // Remove redundant separator printed first.
                for (String value : attributeValue.replaceFirst("^\\|", "").split("\\|")) {
                    if (entryMap.containsKey(value)) {
                        values.add(value);
                    }
                }
            }
            return values;
        }
    }
}
