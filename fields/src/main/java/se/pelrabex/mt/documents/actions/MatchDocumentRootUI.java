/*
 * Builds a preview for a map from documents to document roots. When the map has entries, it shows
 * a count above a three-column table of title, current link and rewritten link; when it is empty,
 * it shows only a no-matches label. MatchModel builds all rows once in its constructor, so later
 * changes to the map or the documents do not reach the table. Rows come in the map's iteration
 * order.
 */
package se.pelrabex.mt.documents.actions;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTVariable;

/**
 * Preview for MatchDocumentRootAction: for each document whose link starts with the value of a
 * document root, its title, its link now and the link it gets with the root's ${key} put in.
 */
public class MatchDocumentRootUI extends JPanel {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("/DocumentStrings");

    public MatchDocumentRootUI(Map<MTDocument, MTVariable> matches) {
        super(new BorderLayout(0, 6));
        setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        if (matches.isEmpty()) {
            // getString throws MissingResourceException when the key is absent from the bundle.
            add(new JLabel(langBundle.getString("MatchDocumentRootUI.noMatches")), BorderLayout.NORTH);
            // The early return leaves the panel with the label only and no table.
            return;
        }
        // The format string gets the number of matches as its one argument.
        add(new JLabel(String.format(langBundle.getString("MatchDocumentRootUI.matches"), matches.size())),
                BorderLayout.NORTH);
        JTable table = new JTable(new MatchModel(matches));
        table.setFillsViewportHeight(true);
        JScrollPane scrollPane = new JScrollPane(table);
        // Sets the starting size of the table area; longer lists scroll inside it.
        scrollPane.setPreferredSize(new Dimension(700, 250));
        add(scrollPane, BorderLayout.CENTER);
    }

    private static class MatchModel extends AbstractTableModel {

        /**
         * Each array holds title, current link and new link, in the same order as the column
         * indexes.
         */
        private final List<String[]> rows = new ArrayList<>();

        MatchModel(Map<MTDocument, MTVariable> matches) {
            // Same replacement as the action makes: the root's value at the start of the link
            // becomes ${key}.
            matches.forEach((document, root) -> {
                // Only the length of the root's value is used, not its text, so each content must
                // start with that value. With content "/share/docs/a.pdf", value "/share/docs" and
                // key "ROOT", the new link is "${ROOT}/a.pdf". Content shorter than the value
                // makes substring throw.
                String content = document.getContent();
                rows.add(new String[]{
                    document.getTitle(),
                    content,
                    "${" + root.getKey() + "}" + content.substring(root.getValue().length())});
            });
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            // Fixed at three to match the row arrays and the cases in getColumnName.
            return 3;
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
                case 0:
                    return langBundle.getString("MatchDocumentRootUI.document");
                case 1:
                    return langBundle.getString("MatchDocumentRootUI.link");
                // Covers column 2, the rewritten link.
                default:
                    return langBundle.getString("MatchDocumentRootUI.newLink");
            }
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // No bounds check; JTable asks only for indexes below getRowCount and getColumnCount.
            return rows.get(rowIndex)[columnIndex];
        }
    }
}
