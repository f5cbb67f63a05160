/*
 * A Swing panel that adds incremental search to a JTable. Typing in its text field asks the
 * table's UITableSearchModel for matches and wraps them in a SearchResults that tracks one focused
 * match. That result goes to the UITableSearchRenderer registered for the model's searchable
 * column class, the table scrolls to the focused cell, and both components repaint. Search works
 * only while the table model is a UITableSearchModel and that renderer is installed;
 * validateModelAndRendererTypes rechecks both before every search or navigation. Data changes
 * rerun the search while trying to keep the focused match, and replacing the table model moves the
 * listener and starts a fresh search.
 */
package se.pelrabex.mt.ui.search.table;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.tools.graphics.MTRenderingHints;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * UI search component for JTables.
 *
 * @param <T> search result type
 */
public final class UITableSearch<T extends SearchResults.SearchResult> extends JPanel {

    private final JTable table;
    private final JTextField searchField;
    /**
     * The hint border stacks a SearchBorder showing the hint text inside the field's own border;
     * the focus listener shows it only while the field is empty and unfocused.
     */
    private final Border hintBorder, normalBorder;
    private final Action prevAction, nextAction;

    /**
     * Null whenever the table's model is not a UITableSearchModel; the table model listener is
     * registered only on this instance.
     */
    private UITableSearchModel model;
    /**
     * Cached by validateModelAndRendererTypes and reset to null there when the pairing fails, so
     * callers must check for null.
     */
    private UITableSearchRenderer renderer;
    /**
     * Never null: searches replace it with a new SearchResults rather than changing it, and the
     * counter painted in the field reads it on every repaint.
     */
    private SearchResults<T> currentSearch;

    /**
     * Kept in a field so syncWithTable can remove this exact listener from the old model before
     * attaching it to a new one.
     */
    private final TableModelListener listener;

    /**
     * Initialize new search component attached to the table.
     *
     * @param table to attach to
     * @param hintText hint text to display when no search is active
     * @param columns number of columns in the search text field
     */
    public UITableSearch(JTable table, String hintText, int columns) {
        super();

        this.table = table;
        searchField = createSearchField(columns);
        // Must be set before syncWithTable and before any paint, because the counter and the
        // navigation actions dereference it.
        currentSearch = new SearchResults<>("", new ArrayList<>(), null);
        listener = (TableModelEvent evt) -> {
            // The column-class filter below needs the UITableSearchModel cast, so events arriving
            // when the table holds another model simply rerun the search.
            if (!(table.getModel() instanceof UITableSearchModel)) {
                search(true, evt.getType() == TableModelEvent.DELETE);
                return;
            }
            // ignore updates of single cells in columns that are not searchable
            if((evt.getType() == TableModelEvent.UPDATE) &&
                (evt.getColumn() != TableModelEvent.ALL_COLUMNS) &&
                (((UITableSearchModel)table.getModel()).getSearchableClass() !=
                    table.getModel().getColumnClass(evt.getColumn()))) {
                return;
            }
            // The DELETE flag lets search drop the focus when the deleted data may have taken the
            // first or last focused match with it.
            search(true, evt.getType() == TableModelEvent.DELETE);
        };
        //setup initial model
        syncWithTable(false);
        //resync when the table model is replaced
        table.addPropertyChangeListener("model",
                (PropertyChangeEvent evt) -> {
            // Clears highlights in the renderer found for the old model, since the new model's
            // searchable class may resolve to a different renderer.
            if(renderer != null) {
                renderer.setSearchResults(new SearchResults<>("", new ArrayList<>(), null));
            }
            // Passing true runs a new search with the current text against the new model.
            syncWithTable(true);
        });

        // setup layout and actions
        setLayout(new MigLayout("fill, insets 0", "[grow, fill]5[]", "[]"));
        // Holds the previous and next buttons, which share their Action objects with the F3 and
        // Enter key bindings below.
        final var buttons = new UIToolBar(JToolBar.HORIZONTAL);
        buttons.add(prevAction = new AbstractAction("",
                new HiDpiIcon(getClass().getResource(
                        "/icons/tiny/navigate_up.png"))) {
            {
                // Navigation starts disabled; onSearchUpdate enables it only once there is at
                // least one match.
                setEnabled(false);
                putValue(Action.SHORT_DESCRIPTION,
                        ResourceBundle.getBundle("UIStrings")
                                .getString("tablesearch.previous.button"));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // Also refreshes the cached renderer; navigation does nothing when the table is
                // not searchable.
                if(!validateModelAndRendererTypes()) {
                    return;
                }
                // previousFocused returns a new SearchResults, which onSearchUpdate then pushes to
                // the renderer and scrolls into view.
                currentSearch = currentSearch.previousFocused();
                onSearchUpdate();
            }
        });
        buttons.add(nextAction = new AbstractAction("",
                new HiDpiIcon(getClass().getResource(
                        "/icons/tiny/navigate_down.png"))) {
            {
                // Disabled for the same reason as the previous-match action.
                setEnabled(false);
                putValue(Action.SHORT_DESCRIPTION,
                        ResourceBundle.getBundle("UIStrings")
                                .getString("tablesearch.next.button"));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                if(!validateModelAndRendererTypes()) {
                    return;
                }
                currentSearch = currentSearch.nextFocused();
                onSearchUpdate();
            }
        });

        // when search text field is modified
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent de) {
                update();
            }

            @Override
            public void removeUpdate(DocumentEvent de) {
                update();
            }

            @Override
            public void changedUpdate(DocumentEvent de) {
                update();
            }

            // Any text change starts a fresh search with no focused result passed in, so the
            // previous focus is not carried over.
            private void update() {
                if (!validateModelAndRendererTypes()) {
                    return;
                }
                // highlight matches
                List<SearchResults.SearchResult> result =
                        model.search(searchField.getText());
                currentSearch = new SearchResults<>(searchField.getText(),
                        result, null);
                onSearchUpdate();
            }
        });
        // Captured before the hint border replaces it, so focus changes can restore the plain
        // border.
        normalBorder = searchField.getBorder();
        hintBorder = BorderFactory.createCompoundBorder(
                normalBorder,
                new SearchBorder(hintText));
        searchField.setBorder(hintBorder);
        searchField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                // Selecting all on focus lets a new query overwrite the old one.
                searchField.setBorder(normalBorder);
                searchField.selectAll();
            }

            @Override
            public void focusLost(FocusEvent evt) {
                if (searchField.getText().isEmpty()) {
                    searchField.setBorder(hintBorder);
                } else {
                    searchField.setBorder(normalBorder);
                }
            }
        });

        add(searchField, "cell 0 0");
        add(buttons, "cell 1 0");


        // quick navigation keys
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                "next-match");
        // Enter and F3 both go to the next match; WHEN_IN_FOCUSED_WINDOW makes these keys work
        // while the table or any other component in the window has focus.
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0),
                "next-match");
        getActionMap()
                .put("next-match", nextAction);
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_F3,
                InputEvent.SHIFT_DOWN_MASK),
                "previous-match");
        getActionMap()
                .put("previous-match", prevAction);
        // Ctrl+F only moves focus to the search field; the focus listener then removes the hint
        // and selects the text.
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_F,
                InputEvent.CTRL_DOWN_MASK), "find");
        getActionMap()
                .put("find", new AbstractAction() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        searchField.requestFocusInWindow();
                    }
                });
        // Escape is bound only while the field has focus; clearing the text fires removeUpdate,
        // which reruns the search with an empty query.
        searchField.getInputMap(JComponent.WHEN_FOCUSED)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,
            0), "clear");
        searchField.getActionMap().put("clear", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                searchField.setText("");
            }
        });
    }

    private JTextField createSearchField(int columns) {
        return new JTextField(columns) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // The counter appears only for non-blank text; for example, 3 matches with focused
                // index 1 show "2 / 3", and no matches show "0 / 0".
                if(!getText().isBlank()) {
                    ((Graphics2D)g).addRenderingHints(
                            MTRenderingHints.getDesktopRenderingHints());
                    g.setColor(UIColorScheme.PELRABEX_GRAY_MEDIUM_DARK);
                    g.setFont(g.getFont().deriveFont(12f));
                    FontMetrics fm = g.getFontMetrics(g.getFont());
                    String text = currentSearch.size() == 0 ? "0 / 0" :
                            ((currentSearch.getFocusedIndex()+1) +
                            " / " + currentSearch.size());
                    int width = fm.stringWidth(text);
                    // The text ends 5 pixels from the right edge, and its baseline is vertically
                    // centred: a height of 24, ascent of 12 and descent of 3 gives (24+12-3)/2 =
                    // 16.
                    g.drawString(text, this.getWidth() - width - 5, (this.getHeight() +
                            fm.getAscent() - fm.getDescent())/2);
                }
            }
        };
    }

    /**
     * Applies currentSearch to the screen: it sets the renderer's highlights, scrolls the focused
     * cell into view, repaints the table and the counter, and enables both navigation actions only
     * if there is at least one match.
     */
    private void onSearchUpdate() {
        if(renderer != null) {
            renderer.setSearchResults(currentSearch);
        }
        currentSearch.getFocused().ifPresent(focused -> {
            final Rectangle focusedCell = table.getCellRect(focused.getRow(),
                    focused.getColumn(), false);
            table.scrollRectToVisible(focusedCell);
        });
        table.repaint();
        searchField.repaint();
        prevAction.setEnabled(currentSearch.size() > 0);
        nextAction.setEnabled(currentSearch.size() > 0);
    }

    /**
     * The updated flag marks a rerun after a table data change, which tries to keep the old
     * focused result; false starts a new search with no focus.
     */
    private void search(boolean updated, boolean isDelete) {
        if(validateModelAndRendererTypes()) {
            List<SearchResults.SearchResult> result =
                    model.search(searchField.getText());
            if (updated) {
                SearchResults.SearchResult focusedResult = currentSearch.
                        getFocused().orElse(null);
                // With 5 matches and focused index 4, 4+1 equals 5, so after a delete the focus is
                // dropped rather than kept on a result that may be gone; the same happens at index
                // 0.
                if(isDelete &&
                        ((currentSearch.getFocusedIndex()+1 == currentSearch.size())
                            || currentSearch.getFocusedIndex() == 0)) {
                    focusedResult = null;
                }
                currentSearch =
                        new SearchResults<>(searchField.getText(),
                                    result, focusedResult);
                onSearchUpdate();
                return;
            }
            currentSearch = new SearchResults<>(searchField.getText(),
                    result, null);
        } else {
            // When no search is possible, empty results reset the counter to "0 / 0" and disable
            // navigation.
            currentSearch = new SearchResults<>("",
                    new ArrayList<>(), null);
        }
        onSearchUpdate();
    }

    /**
     * Returns true only when a model is attached and the table's default renderer for the model's
     * searchable class is a UITableSearchRenderer, caching that renderer as a side effect.
     */
    private boolean validateModelAndRendererTypes() {
        if (model != null) {
            TableCellRenderer rend =
                    table.getDefaultRenderer(model.getSearchableClass());
            if (rend instanceof UITableSearchRenderer) {
                renderer = (UITableSearchRenderer) rend;
                return true;
            } else {
                renderer = null;
            }
        } else {
            renderer = null;
        }
        return false;
    }

    /**
     * Moves the listener from the previous model to the table's current model; the constructor
     * passes false because no text has been typed yet.
     */
    private void syncWithTable(boolean newSearch) {
        TableModel tm = table.getModel();
        // detach listener from the previous model
        if (model != null) {
            model.removeTableModelListener(listener);
        }
        if (tm instanceof UITableSearchModel) {
            // attach new model
            model = (UITableSearchModel) tm;
            model.addTableModelListener(listener);
        } else {
            // model is not searchable
            model = null;
            renderer = null;
        }
        if (newSearch) {
            // Runs a search with no focus to keep, using whatever text the field already holds.
            search(false, false);
        }
    }

    /**
     * Test.
     *
     * @param args cli
     */
    public static void main(String[] args) {
        // A plain JTable gets a DefaultTableModel, which is not a UITableSearchModel, so this demo
        // shows the layout and hint while search stays inactive.
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame();
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.getContentPane().setLayout(new BorderLayout());
            JTable table = new JTable();
            frame.getContentPane().add(table, BorderLayout.CENTER);
            JPanel bottom = new JPanel(new FlowLayout());
            frame.getContentPane().add(bottom, BorderLayout.SOUTH);
            bottom.add(new UITableSearch(table, "Search in table", 30));
            frame.setSize(500, 500);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }
}
