package se.pelrabex.mt.ui.table;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A check box column whose header is a {@link UISelectAllTableHeader}, as the selectors and
 * editors use it: a click on the header checks or unchecks the editable rows.
 */
class UISelectAllTableHeaderTest {

    @BeforeAll
    static void headless() {
        System.setProperty("java.awt.headless", "true");
    }

    @Test
    void clickUnchecksTheEditableRowsWhenAllOfThemAreChecked() {
        DefaultTableModel model = new DefaultTableModel(new Object[][] {{false}, {true}, {true}}, new Object[] {"Use"}) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return row > 0;
            }
        };
        JTable table = new JTable(model);
        JTableHeader header = table.getTableHeader();
        table.getColumnModel().getColumn(0).setHeaderRenderer(new UISelectAllTableHeader(header));

        header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));

        assertEquals(List.of(false, false, false), List.of(model.getValueAt(0, 0), model.getValueAt(1, 0),
                model.getValueAt(2, 0)));
    }
}
