package se.pelrabex.mt.ui.search.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.pelrabex.mt.queries.ui.QueryResultRenderer;

/**
 * The query result panel (053) puts a {@link UITableSearch} under a table whose model is a
 * searchable result model and whose Object renderer is a {@link QueryResultRenderer}: typing finds
 * the matching cells, Enter/F3 and Shift+F3 move between them, and a data change keeps the focus
 * on the same cell.
 */
class UITableSearchTest {

    @BeforeAll
    static void headless() {
        System.setProperty("java.awt.headless", "true");
    }

    /** A result model as 053's: every column is searched (searchable class Object). */
    static class Rows extends UIDefaultTableSearchModel {

        private final String[][] cells = {
            {"Alpha process", "Eva"},
            {"Beta process", "Ralph"},
            {"Alpine route", "Olle"},
            {"Gamma", "Kim"}};

        @Override
        public Class<?> getSearchableClass() {
            return Object.class;
        }

        @Override
        public int getRowCount() {
            return cells.length;
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public Object getValueAt(int row, int column) {
            return cells[row][column];
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            cells[row][column] = (String) value;
            fireTableCellUpdated(row, column);
        }
    }

    @Test
    void typingFindsCellsAndTheFocusMovesAndStaysOnItsCellWhenDataChanges() {
        Rows model = new Rows();
        JTable table = new JTable(model);
        List<SearchResults<UIDefaultTableSearchModel.DefaultSearchResult>> told = new ArrayList<>();
        QueryResultRenderer renderer = new QueryResultRenderer(told::add);
        table.setDefaultRenderer(Object.class, renderer);
        UITableSearch<?> search = new UITableSearch<>(table, "Find in result", 20);
        JTextField field = null;
        for (Component c : search.getComponents()) {
            if (c instanceof JTextField f) {
                field = f;
            }
        }
        Action next = search.getActionMap().get("next-match");
        Action previous = search.getActionMap().get("previous-match");

        field.setText("alp");
        SearchResults<?> found = told.get(told.size() - 1);
        assertEquals(List.of("0,0", "1,1", "2,0"), found.getResults().stream().map(UITableSearchTest::at).toList());
        assertEquals(-1, found.getFocusedIndex());
        assertTrue(next.isEnabled());
        JLabel cell = (JLabel) renderer.getTableCellRendererComponent(table, "Ralph", false, false, 1, 1);
        assertTrue(cell.getText().contains("R<span style=\"background-color:#ffd27f;\">alp</span>h"),
                cell.getText());

        next.actionPerformed(null);
        assertEquals("0,0", at(focused(told)));
        next.actionPerformed(null);
        assertEquals("1,1", at(focused(told)));
        previous.actionPerformed(null);
        previous.actionPerformed(null);
        assertEquals("2,0", at(focused(told)));

        // a new match before the focused cell: the focus stays on row 2, now the fourth match
        model.setValueAt("Alps survey", 1, 0);
        SearchResults<?> after = told.get(told.size() - 1);
        assertEquals(4, after.size());
        assertEquals(3, after.getFocusedIndex());
        assertEquals("2,0", at(focused(told)));
        previous.actionPerformed(null);
        assertEquals("1,1", at(focused(told)));

        // a single match can be moved to as well
        field.setText("gamma");
        assertTrue(next.isEnabled());
        next.actionPerformed(null);
        assertEquals("3,0", at(focused(told)));
    }

    private static String at(SearchResults.SearchResult result) {
        return result.getRow() + "," + result.getColumn();
    }

    private static SearchResults.SearchResult focused(List<? extends SearchResults<?>> told) {
        return told.get(told.size() - 1).getFocused().orElseThrow();
    }
}
