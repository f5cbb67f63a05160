/*
 * Shows a searchable list of stored queries and swaps it, through a CardLayout, for the result of
 * one query. The queries field holds every query given; updateList rebuilds the visible listModel
 * from it through the search text and an optional sort by title, keeping selected queries selected
 * by UUID. showResults disposes any earlier QueryResultList, builds a new one, switches cards and
 * fires "showingQueries"; showQueries disposes it and switches back. The action handler and load
 * callbacks are read when a result is built or loads, and the copy and remove actions when a
 * context menu opens, so they can be set after construction.
 */
package se.pelrabex.mt.queries.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionListener;

import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.storage.NamedQueryProvider;
import se.pelrabex.mt.queries.storage.ProviderHelper;
import se.pelrabex.mt.queries.storage.StoredQuery;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * A list of stored queries that can also show the result of one of them in its place. Listeners
 * of the "showingQueries" property are told when it switches between the two.
 * <p>
 * A query is opened in the editor by double click, or by single click when the viewer opens
 * queries that way. Otherwise a double click or Enter shows the query's result in the viewer.
 */
public class QueryViewer extends JPanel {

    /**
     * Card names, used both to add the panels and to switch between them.
     */
    private static final String QUERIES = "queries";
    private static final String RESULTS = "results";

    private final boolean sortQueries;
    private final MTStore store;
    private final RepositoryConfiguration configuration;
    private final Shell shell;
    private final ProviderHelper providers;
    private final Supplier<List<MTQueryActionProvider>> actionProviders;
    private final AttributeHelper attributes;
    private final ServiceHandler<DocumentSource> documentSources;
    private final ContentSelectorFactory selectorFactory;
    private final Consumer<StoredQuery> openQuery;
    private final boolean openOnClick;
    private final PinnedQueries pinnedQueries;
    private final boolean showPinned;

    /**
     * Every query in the order given; listModel holds only those that pass the search, possibly
     * sorted.
     */
    private final List<StoredQuery> queries = new ArrayList<>();
    private final DefaultListModel<StoredQuery> listModel = new DefaultListModel<>();
    private final JList<StoredQuery> list = new JList<>(listModel);
    private final JTextField searchField = new JTextField();
    private final JPanel resultsPanel = new JPanel(new BorderLayout());
    private final CardLayout cards = new CardLayout();
    private final JPanel cardPanel = new JPanel(cards);

    /**
     * Not null only while a result is shown, from showResults until showQueries or dispose.
     */
    private QueryResultList resultList;
    /**
     * Set by showResults and cleared by showQueries; removeQuery and queryChanged compare it by
     * UUID.
     */
    private StoredQuery resultQuery;
    private boolean showingQueries = true;
    private boolean editable;
    private Action copyAction;
    private Action removeAction;
    private Consumer<List<MTQueryActionProvider.QueryAction>> actionHandler;
    /**
     * Do-nothing defaults, so the load callbacks in showResults can run them without checking for
     * null.
     */
    private Runnable beforeLoad = () -> {
    };
    private Runnable onLoadComplete = () -> {
    };

    /**
     * @param sortQueries     whether the queries are shown by title, rather than in the order given
     * @param openQuery       opens a query in the editor
     * @param openOnClick     whether a single click opens a query in the editor, rather than a
     *                        double click showing its result here
     * @param showPinned      whether pinned queries are marked
     */
    public QueryViewer(List<StoredQuery> queries, boolean sortQueries, MTStore store,
            RepositoryConfiguration configuration, Shell shell, ProviderHelper providers,
            Supplier<List<MTQueryActionProvider>> actionProviders, AttributeHelper attributes,
            ServiceHandler<DocumentSource> documentSources, ContentSelectorFactory selectorFactory,
            Consumer<StoredQuery> openQuery, boolean openOnClick, PinnedQueries pinnedQueries, boolean showPinned) {
        super(new BorderLayout());
        this.sortQueries = sortQueries;
        this.store = store;
        this.configuration = configuration;
        this.shell = shell;
        this.providers = providers;
        this.actionProviders = actionProviders;
        this.attributes = attributes;
        this.documentSources = documentSources;
        this.selectorFactory = selectorFactory;
        this.openQuery = openQuery;
        this.openOnClick = openOnClick;
        this.pinnedQueries = pinnedQueries;
        this.showPinned = showPinned;

        // Hidden at first; setSearchFieldActive shows it.
        searchField.setVisible(false);
        searchField.setToolTipText(Babel.getInstance().getString("QueryViewer.search"));
        searchField.putClientProperty("JTextField.placeholderText", Babel.getInstance().getString("QueryViewer.search"));
        searchField.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 1, 1, 1, UIColorScheme.PELRABEX_GRAY_MEDIUM),
                BorderFactory.createEmptyBorder(2, 4, 2, 4)));
        // Every edit to the search text filters the list again.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateList();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateList();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateList();
            }
        });

        list.setCellRenderer(new UIListCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                StoredQuery query = (StoredQuery) value;
                // A query with no title is shown, searched and sorted as an empty string.
                String title = Objects.toString(query.getTitle(), "");
                // With pinnedQueries null, no query is marked, whatever showPinned says.
                boolean pinned = showPinned && pinnedQueries != null && pinnedQueries.isPinned(query);
                // The title is escaped because it sits inside HTML; for example "a<b" becomes
                // "a&lt;b" and is shown as typed instead of being read as a tag.
                label.setText(pinned ? "<html>" + escape(title) + " <i>(" + Babel.getInstance().getString("QueryViewer.pinned")
                        + ")</i></html>" : title);
                label.setIcon(NamedQueryProvider.createQueryIcon(query, providers, 24));
            }
        });
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int index = list.locationToIndex(e.getPoint());
                // locationToIndex gives the nearest row even for a click below the last one, so
                // clicks outside the row's bounds are ignored.
                if (index < 0 || !list.getCellBounds(index, index).contains(e.getPoint())) {
                    return;
                }
                StoredQuery query = listModel.get(index);
                if (e.getClickCount() == 2) {
                    // With open on click, the first click of a double click has already opened the
                    // query, so the second does nothing more.
                    if (openOnClick) {
                        return;
                    }
                    showResults(query);
                } else if (e.getClickCount() == 1 && openOnClick && !e.isPopupTrigger()) {
                    openQuery.accept(query);
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // The popup trigger comes on press on some platforms and on release on others, so
                // both are checked.
                showContextMenu(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showContextMenu(e);
            }
        });
        // Enter follows the same choice as clicking: open in the editor, or show the result here.
        list.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "open");
        list.getActionMap().put("open", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                getSelectedQuery().ifPresent(q -> {
                    if (openOnClick) {
                        openQuery.accept(q);
                    } else {
                        showResults(q);
                    }
                });
            }
        });

        JPanel queriesPanel = new JPanel(new BorderLayout(0, 5));
        queriesPanel.add(searchField, BorderLayout.NORTH);
        JScrollPane scrollPane = new JScrollPane(list);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        queriesPanel.add(scrollPane, BorderLayout.CENTER);
        cardPanel.add(queriesPanel, QUERIES);
        cardPanel.add(resultsPanel, RESULTS);
        add(cardPanel, BorderLayout.CENTER);

        // Runs last, after the list and search field are set up, because updateList reads both.
        setQueries(queries);
    }

    public void setSearchFieldActive(boolean active) {
        searchField.setVisible(active);
        // Clearing the text fires the document listener, which shows the full list again.
        if (!active) {
            searchField.setText("");
        }
        revalidate();
    }

    public void setSelectionMode(int selectionMode) {
        list.setSelectionMode(selectionMode);
    }

    public void addListSelectionListener(ListSelectionListener l) {
        list.addListSelectionListener(l);
    }

    /**
     * @param editable whether the copy and remove actions are offered on the queries
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setCopyAction(Action copyAction) {
        this.copyAction = copyAction;
    }

    /**
     * The remove action also runs on the Delete key in the list.
     */
    public void setRemoveAction(Action removeAction) {
        this.removeAction = removeAction;
        if (removeAction != null) {
            list.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "remove");
            list.getActionMap().put("remove", removeAction);
        }
    }

    /**
     * @param handler told the actions on the selected results while a result is shown
     */
    public void setActionHandler(Consumer<List<MTQueryActionProvider.QueryAction>> handler) {
        this.actionHandler = handler;
        // A result already shown gets the handler now; results shown later get it in showResults.
        if (resultList != null) {
            resultList.setActionHandler(handler);
        }
    }

    /**
     * @param beforeLoad run when a result starts loading
     */
    public void setBeforeLoad(Runnable beforeLoad) {
        this.beforeLoad = beforeLoad;
    }

    /**
     * @param onLoadComplete run when a result has loaded
     */
    public void setOnLoadComplete(Runnable onLoadComplete) {
        this.onLoadComplete = onLoadComplete;
    }

    /**
     * Replaces the queries shown. A selection of queries that are still there is kept.
     */
    public void setQueries(List<StoredQuery> queries) {
        // The selection is remembered by UUID, so queries given as new objects but with the same
        // UUID stay selected.
        List<String> selected = getSelectedQueries().stream().map(StoredQuery::getUUID).collect(Collectors.toList());
        this.queries.clear();
        this.queries.addAll(queries);
        updateList();
        // addSelectionInterval adds to the selection; in single selection mode it replaces it, so
        // the last match stays selected.
        for (int i = 0; i < listModel.size(); i++) {
            if (selected.contains(listModel.get(i).getUUID())) {
                list.addSelectionInterval(i, i);
            }
        }
    }

    public void addQuery(StoredQuery query) {
        queries.add(query);
        updateList();
    }

    /**
     * Removes the query with the same UUID. When its result is shown, the queries are shown
     * instead.
     */
    public void removeQuery(StoredQuery query) {
        // Matching by UUID removes every entry for the query, even when the list holds other
        // objects for it.
        queries.removeIf(q -> q.getUUID().equals(query.getUUID()));
        updateList();
        if (resultQuery != null && resultQuery.getUUID().equals(query.getUUID())) {
            showQueries();
        }
    }

    /**
     * The query was changed elsewhere, for example renamed in its editor.
     */
    public void queryChanged(StoredQuery query) {
        updateList();
        // The old value is null so the event always fires; firePropertyChange sends nothing when
        // old and new are equal and not null.
        if (resultQuery != null && resultQuery.getUUID().equals(query.getUUID())) {
            // The breadcrumb reads the title again.
            firePropertyChange("resultQuery", null, resultQuery);
        }
    }

    /**
     * Titles in the removed language are dropped from the queries.
     */
    public void languageRemoved(MTLanguage language) {
        // The titles are removed from the StoredQuery objects themselves, not from copies.
        queries.forEach(q -> q.removeTitle(language));
        updateList();
    }

    public Optional<StoredQuery> getSelectedQuery() {
        return Optional.ofNullable(list.getSelectedValue());
    }

    public List<StoredQuery> getSelectedQueries() {
        return new ArrayList<>(list.getSelectedValuesList());
    }

    public boolean isShowingQueries() {
        return showingQueries;
    }

    /**
     * @return the query whose result is shown, if one is
     */
    public Optional<StoredQuery> getResultQuery() {
        // showingQueries is checked as well, so this is empty whenever the queries card is shown.
        return showingQueries ? Optional.empty() : Optional.ofNullable(resultQuery);
    }

    /**
     * Shows the result of the query in place of the queries.
     */
    public void showResults(StoredQuery query) {
        // The earlier result list is disposed before it is replaced.
        disposeResultList();
        resultQuery = query;
        // The lambdas read the fields when they run, so callbacks set after this call are still
        // used.
        resultList = new QueryResultList(query, store, configuration, shell, providers, actionProviders, attributes,
                documentSources, selectorFactory, () -> beforeLoad.run(), () -> onLoadComplete.run());
        if (actionHandler != null) {
            resultList.setActionHandler(actionHandler);
        }
        resultsPanel.removeAll();
        resultsPanel.add(resultList, BorderLayout.CENTER);
        cards.show(cardPanel, RESULTS);
        // The old value is passed along, so no event fires when a result was already shown and
        // another one replaces it.
        boolean old = showingQueries;
        showingQueries = false;
        firePropertyChange("showingQueries", old, false);
        // Loading starts only after the card has switched and listeners have been told.
        resultList.loadResults();
        revalidate();
        repaint();
    }

    /**
     * Goes back from a result to the queries.
     */
    public void showQueries() {
        disposeResultList();
        resultQuery = null;
        cards.show(cardPanel, QUERIES);
        boolean old = showingQueries;
        showingQueries = true;
        firePropertyChange("showingQueries", old, true);
        revalidate();
        repaint();
    }

    /**
     * Loads the result shown again.
     */
    public void refreshResults() {
        // Does nothing while the queries are shown.
        if (resultList != null) {
            resultList.loadResults();
        }
    }

    public void focusLost() {
        if (resultList != null) {
            resultList.focusLost();
        }
    }

    public void dispose() {
        disposeResultList();
    }

    private void disposeResultList() {
        if (resultList != null) {
            resultList.dispose();
            // Also taken out of the panel, so a disposed list is never left on screen.
            resultsPanel.removeAll();
            resultList = null;
        }
    }

    /**
     * Shows the queries whose title holds the search text, ignoring case.
     */
    private void updateList() {
        // Trimmed and lowercased with Locale.ROOT, and matched against each title lowercased the
        // same way; for example " Map " matches "Sitemap".
        String search = searchField.getText().trim().toLowerCase(Locale.ROOT);
        List<StoredQuery> shown = queries.stream()
                .filter(q -> search.isEmpty() || Objects.toString(q.getTitle(), "").toLowerCase(Locale.ROOT).contains(search))
                .collect(Collectors.toList());
        if (sortQueries) {
            // A case-insensitive, stable sort: "alpha" comes before "Beta", and equal titles keep
            // their given order.
            shown.sort(Comparator.comparing((StoredQuery q) -> Objects.toString(q.getTitle(), ""), String.CASE_INSENSITIVE_ORDER));
        }
        // The selection is read before the model is cleared, since clearing it also clears the
        // selection.
        List<String> selected = getSelectedQueries().stream().map(StoredQuery::getUUID).collect(Collectors.toList());
        listModel.clear();
        shown.forEach(listModel::addElement);
        for (int i = 0; i < listModel.size(); i++) {
            if (selected.contains(listModel.get(i).getUUID())) {
                list.addSelectionInterval(i, i);
            }
        }
    }

    private void showContextMenu(MouseEvent e) {
        if (!e.isPopupTrigger()) {
            return;
        }
        int index = list.locationToIndex(e.getPoint());
        // Right-clicking a row that is not selected selects only that row; right-clicking a
        // selected row keeps the whole selection, so copy and remove act on all of it.
        if (index >= 0 && !list.isSelectedIndex(index)) {
            list.setSelectedIndex(index);
        }
        JPopupMenu menu = new JPopupMenu();
        // The open and show entries appear only when a query is selected, and act on the first one
        // selected.
        getSelectedQuery().ifPresent(q -> {
            menu.add(new AbstractAction(Babel.getInstance().getString("QueryViewer.openInEditor"),
                    new HiDpiIcon(URLS.createURL("icon:t16/window_right.png"))) {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    openQuery.accept(q);
                }
            });
            // With open on click, there is no way to show a result here, so the entry is left out.
            if (!openOnClick) {
                menu.add(new AbstractAction(Babel.getInstance().getString("QueryViewer.showResults"),
                        new HiDpiIcon(URLS.createURL("icon:t16/table.png"))) {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        showResults(q);
                    }
                });
            }
        });
        // Copy and remove are offered only when the viewer is editable and the action has been
        // set.
        if (editable) {
            if (copyAction != null) {
                menu.add(copyAction);
            }
            if (removeAction != null) {
                menu.add(removeAction);
            }
        }
        // A menu with no entries is not shown.
        if (menu.getComponentCount() > 0) {
            menu.show((Component) e.getSource(), e.getX(), e.getY());
        }
    }

    private static String escape(String text) {
        // "&" is replaced first; otherwise the "&" in "&lt;" and "&gt;" would be escaped a second
        // time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
