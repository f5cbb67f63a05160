/*
 * Table cell editor that, for text fields, starts editing on a slow second click: a single click
 * on the same cell value within two seconds of the previous click, not a double click. Every mouse
 * event from the table updates the remembered value and time in isCellEditable, and a table mouse
 * listener clears them when a non-editable spot is pressed. F2, action events and null events also
 * start editing, and non-empty text is fully selected once the editor appears.
 */
package se.pelrabex.mt.ui;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class UICellEditor extends DefaultCellEditor {
    protected JTextField textField = null;
    protected FocusAdapter focusListener;
    protected JTable table;
    /**
     * Time in milliseconds of the previous mouse event from the table; zero after a reset.
     */
    private long lastTime;
    /**
     * Cell value under the previous mouse event, compared by identity; null when no cell was hit
     * or after a reset.
     */
    private Object lastValue;


    public UICellEditor(JCheckBox checkBox) {
        super(checkBox);
    }

    public UICellEditor(JComboBox comboBox) {
        super(comboBox);
    }

    public UICellEditor(final JTable table, JTextField textField) {
        super(textField);
        this.table = table;
        this.textField = textField;

        // Lets a single click pass the click-count test; the timing and value rule in
        // isCellEditable decides the rest.
        setClickCountToStart(1);
        table.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // Pressing a non-editable cell, or outside all rows and columns, forgets the last
                // click, so the next click cannot count as the second one.
                if (!isEditable(table, e.getPoint())) {
                    lastValue = null;
                    lastTime = 0;
                }
            }
        });
    }


    public boolean isCellEditable(EventObject anEvent) {
        // Only the text-field constructor sets table; with the check box or combo box constructors
        // it stays null, so mouse events fall to the last branch and give false.
        if (anEvent instanceof MouseEvent && anEvent.getSource() == table) {
            MouseEvent e = (MouseEvent)anEvent;

            Object _lastValue = lastValue;
            Object currentValue = valueAt(table, e.getPoint());
            lastValue = currentValue;

            long _lastTime = lastTime;
            long currentTime = System.currentTimeMillis();
            lastTime = currentTime;

            // Example: a click at t=0 on value V gives false and records V; a click at t=800 on V
            // gives true; at t=2500 it gives false. A double click records too but fails the
            // click-count test.
            return e.getClickCount() == 1
                    && currentValue != null && (_lastValue == currentValue)
                    && ((currentTime - _lastTime) < 2000);

        } else if (anEvent instanceof KeyEvent) {
            return (((KeyEvent) anEvent).getKeyCode() == KeyEvent.VK_F2);

        } else {
            // A null event comes from programmatic edit requests such as JTable.editCellAt(row,
            // column).
            return anEvent == null || anEvent instanceof ActionEvent;
        }
    }

    /** 
     * in opposite to DefaultCellEditor it supports 'autoselect' for textfield  
     */
    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, 
                                    boolean isSelected, int row, int column) {
        Component c = super.getTableCellEditorComponent(table, value, isSelected, row, column);
        
        if (c instanceof JTextField textField) {
            if (!textField.getText().isEmpty()) {
                // Deferred so the selection happens after the field is shown with its new text;
                // empty text skips selection.
                SwingUtilities.invokeLater(textField::selectAll);
            }
        }
        return c;
    }
    
    private Object valueAt(JTable table, Point p) {
        int row = table.rowAtPoint(p);
        int column = table.columnAtPoint(p);
        // rowAtPoint and columnAtPoint return -1 outside the table's cells, which maps to null
        // here.
        return (row != -1 && column != -1) ? table.getValueAt(row, column) : null;
    }

    private boolean isEditable(JTable table, Point p) {
        int row = table.rowAtPoint(p);
        int column = table.columnAtPoint(p);
        return (row != -1 && column != -1) ? table.isCellEditable(row, column) : false;
    }
}
