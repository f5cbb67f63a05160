/*
 * Lets the user pick one symbol from an MTList through a search field that opens a popup list of
 * matches. setModel loads the symbols in a SwingWorker, sorts them by title, fills the list after
 * a "(no selection)" placeholder, and restores the symbol whose UUID matches the stored value.
 * Typing runs the inner Search model, which filters titles by case-insensitive prefix in the
 * background and notifies listeners. The listeners empty and refill the shared list model from the
 * result and show it in a popup below the field. Picking a list row sets selected and hides the
 * popup. On hiding, the symbol's UUID, or an empty string, is written to the Edit, and the
 * callback is told started when the popup opens and stopped or cancelled when it closes.
 */
package se.pelrabex.mt.option.input;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import se.pelrabex.extensions.attribute.Edit;
import se.pelrabex.extensions.attribute.EditCallback;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;
import se.pelrabex.mt.ui.search.UISearchField;
import se.pelrabex.mt.ui.search.UISearchListener;
import se.pelrabex.mt.ui.search.UISearchModel;

public class ListView extends JPanel {
    /**
     * Shared by setModel, which fills it with the placeholder and all symbols, and by
     * showPopup/hidePopup, which keep it matched to the search result. It is untyped because it
     * holds both a String and MTSymbolHeader items.
     */
    private final DefaultListModel model = new DefaultListModel();
    private final Dimension iconSize = new Dimension(16, 16);
    /**
     * The full sorted symbol list filled by setModel's worker; the Search model gets its own copy
     * through setSymbols.
     */
    private final List<MTSymbolHeader> symbols = new ArrayList<>();
    private final UISearchField searchField;
    private final Search searcher;
    private final JPopupMenu popup = new JPopupMenu();
    private final JList list = new JList();
    private final Edit edit;
    /**
     * The chosen symbol, or null for none. It is written to the Edit when the popup hides and used
     * to reselect the row when the popup opens.
     */
    private MTSymbolHeader selected;
    /**
     * Remembers the last requested state, so that the end of loading in setModel can apply it. The
     * field and list start disabled in the constructor.
     */
    private boolean enabled = true;


    ListView(final DrawableIconFactory icons, final Edit edit,
        final EditCallback callback) {
        setLayout(new BorderLayout());

        this.edit = edit;
        searcher = new Search();

        searchField = new UISearchField(searcher);
        searchField.setSearchHelp("\r");

        add(searchField, BorderLayout.CENTER);
        // Keeps the popup from taking keyboard focus, so typing continues in the search field
        // while matches are shown.
        popup.setFocusable(false);

        list.setModel(model);
        list.setCellRenderer(new UIListCellRenderer() {

            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                if (value instanceof MTSymbolHeader val) {
                    String text = val.getTitle();
                    Icon icon = icons.createDrawableIcon(val.getVariant(),
                        iconSize);
                    // A blank title becomes a single space so that its row still gets a text
                    // line's height.
                    text = text.isEmpty() ? " " : text;
                    label.setText(text);
                    label.setIcon(icon);
                } else {
                    // The "(no selection)" placeholder and any other non-symbol item are shown as
                    // plain text with no icon.
                    label.setText(value.toString());
                    label.setIcon(null);
                }
            }
        });
        list.setEnabled(false);

        searchField.addInnerMouseListener(new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
                // Clicking in the field reopens the list with the current search result.
                showPopup();
            }

        });

        // A new search empties the list, a finished search refills and shows it, and a reset
        // empties it and then shows the full list again.
        searcher.addSearchListener(new UISearchListener() {

            @Override
            public void searchStarted() {
                hidePopup();
            }

            @Override
            public void searchFinished() {
                showPopup();
            }

            @Override
            public void searchReset() {
                hidePopup();
                showPopup();
            }
        });

        list.addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                Object sym = list.getSelectedValue();
                // Picking the placeholder row clears the selection, because it is a String and not
                // a symbol.
                if (sym instanceof MTSymbolHeader symbol) {
                    selected = symbol;
                } else {
                    selected = null;
                }
                // Hiding the popup fires popupMenuWillBecomeInvisible, which stores the selection
                // in the Edit.
                popup.setVisible(false);
            }
        });

        popup.addPopupMenuListener(new PopupMenuListener() {

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                if (null != selected) {
                    // Reselects the current symbol and scrolls it into view each time the popup
                    // opens.
                    list.setSelectedValue(selected, true);
                }
                callback.started();
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                componentHidden();
                callback.stopped();
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                componentHidden();
                callback.cancelled();
            }

            // With a selection, the field shows its title and the Edit gets its UUID. Without one,
            // both are cleared and the search result goes back to the full list, with no listener
            // notified.
            private void componentHidden() {
                if (null != selected) {
                    searchField.setTextWithoutTriggerSearch(selected.getTitle());
                    edit.setValue(selected.getUUID());
                } else {
                    searchField.setTextWithoutTriggerSearch("");
                    edit.setValue("");
                    searcher.setSymbols(symbols);
                }
            }
        });

        // Stays disabled until setModel's worker finishes and calls setEnabled.
        searchField.setEnabled(false);
        searchField.setFilterColor(Color.WHITE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the flag, the field and the list are updated, and the flag is applied again once
        // loading ends.
        this.enabled = enabled;
        searchField.setEnabled(enabled);
        list.setEnabled(enabled);
    }

    private void hidePopup() {
        // Only empties the shared list model; showPopup rebuilds it from the search result.
        model.removeAllElements();
    }

    @SuppressWarnings("unchecked")
    private void showPopup() {

        // A new scroller is added on each call, so the previous one is removed first.
        popup.removeAll();
        // The model ends up holding the same symbols as the result: existing rows keep their order
        // and new ones go at the end. Example: model [placeholder, A, B] and result [B, C] give
        // [placeholder, A, B, C], then [placeholder, B, C]. The String placeholder is never
        // removed here.
        for (MTSymbolHeader header : searcher.getResult()) {
            if (!model.contains(header)) {
                model.addElement(header);
            }
        }
        List<MTSymbolHeader> toRemove = new ArrayList();
        for (int i = 0; i < model.getSize(); i++) {
            Object sym = model.get(i);
            if (sym instanceof MTSymbolHeader header) {
                if (!searcher.getResult().contains(header)) {
                    toRemove.add(header);
                }
            }
        }

        for (MTSymbolHeader remove : toRemove) {
            model.removeElement(remove);
        }

        // With nothing to list, the popup is not shown.
        if (model.isEmpty()) {
            return;
        }

        JScrollPane scroller = new JScrollPane(list);
        // The popup is as wide as the search field and as tall as the scrolled list wants.
        Dimension size = new Dimension(searchField.getWidth(), scroller.getPreferredSize().height);
        scroller.setBorder(BorderFactory.createEmptyBorder());

        popup.add(scroller);
        popup.setPreferredSize(size);
        popup.pack();
        // Places the popup just below the search field, in this panel's coordinates.
        popup.show(this, searchField.getX(), searchField.getY()
            + searchField.getHeight());
    }

    public void setModel(final MTList mtList) {
        // Old contents are cleared at once on the event thread; the new list arrives in done.
        symbols.clear();
        model.removeAllElements();

        SwingWorker<List<MTSymbolHeader>, Void> worker = new SwingWorker<List<MTSymbolHeader>, Void>() {

            @Override
            protected List<MTSymbolHeader> doInBackground() throws Exception {

                // Reading the MTList runs off the event thread in doInBackground.
                MTIterator<MTSymbolHeader> symbols = mtList.execute(MTSymbolHeader.class);
                List<MTSymbolHeader> sorted = new ArrayList<>();

                for (MTSymbolHeader s : symbols) {
                    sorted.add(s);
                }

                Collections.sort(sorted, new Comparator<MTSymbolHeader>() {

                    @Override
                    public int compare(MTSymbolHeader o1, MTSymbolHeader o2) {
                        String t1 = o1.getTitle();
                        String t2 = o2.getTitle();
                        // String.compareTo is case-sensitive, so for example "B" sorts before "a".
                        return t1.compareTo(t2);
                    }
                });

                return sorted;
            }

            @Override
            protected void done() {
                try {
                    // The placeholder always comes first. If get() fails, the placeholder stays,
                    // the symbols are skipped and the failure is rethrown as a RuntimeException.
                    model.addElement("(no selection)");
                    List<MTSymbolHeader> result = get();
                    for (MTSymbolHeader header : result) {
                        symbols.add(header);
                        model.addElement(header);
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    throw new RuntimeException(ex);
                }

                searcher.setSymbols(symbols);

                // The stored value is a symbol UUID. With no match, or an empty value, nothing is
                // selected and the field is empty.
                String oldUUID = edit.getPreparedAttribute().getValue();
                selected = null;
                searchField.setTextWithoutTriggerSearch("");
                if (!oldUUID.isEmpty()) {
                    for (MTSymbolHeader symbol : symbols) {
                        if (symbol.getUUID().equals(oldUUID)) {
                            selected = symbol;
                            searchField.setTextWithoutTriggerSearch(selected.getTitle());
                            break;
                        }
                    }
                }
                // Applies whatever enabled state was last requested, now that the list is filled.
                setEnabled(enabled);
            }
        };
        worker.execute();
    }

    /**
     * Holds the searchable symbols and the latest result. The generation counter makes sure that
     * only the newest search, or a later reset, decides what getResult returns.
     */
    private class Search implements UISearchModel {

        private final List<UISearchListener> listeners = new ArrayList<>();
        private final List<MTSymbolHeader> symbols;
        private final List<MTSymbolHeader> searchResult = new ArrayList<>();
        /**
         * Increased by each search and reset; a worker whose number no longer matches when it
         * finishes discards its result.
         */
        private int generation;

        public Search() {
            symbols = new ArrayList();
        }

        /**
         * Replaces both lists, with the result set to the full list, and notifies no listener.
         */
        public void setSymbols(List<MTSymbolHeader> symbols) {
            this.symbols.clear();
            this.searchResult.clear();
            this.symbols.addAll(symbols);
            this.searchResult.addAll(symbols);
        }

        @Override
        public void addSearchListener(UISearchListener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeSearchListener(UISearchListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void search(final String searchString, Object context) {
            for (UISearchListener l : listeners) {
                l.searchStarted();
            }
            // The worker filters a snapshot, so a later setSymbols does not change the list it is
            // iterating.
            final List<MTSymbolHeader> toFilter = new ArrayList<>(symbols);
            final int gen = ++generation;

            new SwingWorker<List<MTSymbolHeader>, Object>() {

                @Override
                protected List<MTSymbolHeader> doInBackground() throws Exception {
                    List<MTSymbolHeader> result = new ArrayList();
                    for (MTSymbolHeader h : toFilter) {
                        // Case-insensitive prefix match: "ab" matches "Abc" but not "xAb", and an
                        // empty string matches every title.
                        if (h.getTitle().toLowerCase().startsWith(searchString.toLowerCase())) {
                            result.add(h);
                        }
                    }
                    return result;
                }

                @Override
                protected void done() {
                    // Example: "a" starts as generation 1 and "ab" as generation 2; if "a"
                    // finishes last, 1 differs from 2 and its result is dropped.
                    if (gen != generation) {
                        return;
                    }
                    try {
                        searchResult.clear();
                        searchResult.addAll(get());
                    } catch (InterruptedException | ExecutionException ex) {
                        // get() throws after the clear, so a failed search leaves an empty result,
                        // and listeners are still told it finished.
                        Logger.getLogger(ListView.class.getName()).log(Level.SEVERE, null, ex);
                    }

                    for (UISearchListener l : listeners) {
                        l.searchFinished();
                    }
                }

            }.execute();
        }

        @Override
        public void reset() {
            // A search still running must not replace the full list afterwards.
            generation++;
            searchResult.clear();
            searchResult.addAll(symbols);
            for (UISearchListener l : listeners) {
                l.searchReset();
            }
        }

        /**
         * Returns the live list rather than a copy; showPopup reads it directly.
         */
        List<MTSymbolHeader> getResult() {
            return searchResult;
        }
    }
}
