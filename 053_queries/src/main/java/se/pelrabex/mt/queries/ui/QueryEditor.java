/*
 * Shows a stored query as an editable query-builder UI above a live result table, with a toolbar
 * and a title/save panel, and acts as a shell page for that query. Every builder or column-filter
 * change re-runs the query in the result panel and may set the shared `edited` flag. `fireChange`
 * passes that flag to page listeners and to the save action. Saving copies the per-language
 * titles, the builder query and the column setup into the stored query, then writes it on a
 * SwingWorker and returns to VIEW mode. The edit state controls which panels are visible.
 * Listeners added to the store, builder and data provider in the constructor are removed again in
 * `dispose`.
 */
package se.pelrabex.mt.queries.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;

import org.jdesktop.swingx.HorizontalLayout;
import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentCacheControl;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.QueryBuilderImpl;
import se.pelrabex.mt.queries.storage.NamedQueryProvider;
import se.pelrabex.mt.queries.storage.ProviderHelper;
import se.pelrabex.mt.queries.storage.QueryDataProvider;
import se.pelrabex.mt.queries.storage.QueryListener;
import se.pelrabex.mt.queries.storage.StoredQuery;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.dialog.CloseWindowDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.text.UIDocumentAdapter;

/**
 * Component used to either edit a query or perform a one-time search.
 *
 */
public class QueryEditor extends JPanel implements Page<StoredQuery> {

    /** Tag marking an editor used as a search tab. */
    private static final String SEARCH_TAB = "search-tab";

    /** Action property key for the default toolbar style. */
    private static final String DEFAULT_STYLE = "UIToolbar.defaultStyle";

    /** The query associated with this editor. */
    private final StoredQuery query;

    /** The state this editor is in. */
    private QueryEditState editState;

    /** The shell. */
    private final Shell shell;

    /** The query builder being used. */
    private final QueryBuilder builder;

    /** The panel showing query results. */
    private final QueryResultPanel resultPanel;

    /** The data provider associated with this editor. */
    private final QueryDataProvider dataProvider;

    /** The provider helper. */
    private final ProviderHelper providerHelper;

    /** The repository configuration. */
    private final RepositoryConfiguration configuration;

    /** Listener for changes in the query builder. */
    private final ChangeListener builderListener;

    /** Listener for changes to the languages. */
    private final MTLanguageListener languageListener;

    /** The name of this query in each enabled language. */
    private final Map<MTLanguage, String> titles;

    // actions
    private final Action refreshAction;
    private final Action resetAction;
    private final Action saveAction;
    private final Action copyQueryAction;
    private final Action editAction;
    private final Action cancelEditAction;

    /** Default toolbar. */
    private final UIToolBar defaultToolbar;

    /** Whether to react to title changes. */
    private boolean reactToTitleChange = true;

    /** Whether the query has been edited. */
    private boolean edited;

    /** The icon to display in any container displaying this editor. */
    private Optional<Icon> icon = Optional.empty();

    /** Optional tag, e.g. marking this editor as a search tab. */
    private Optional<String> tag = Optional.empty();

    /** Panel containing the query builder. */
    private final JPanel filterPanel;
    
    /** Panel allowing renaming and saving the query. */
    private final SaveListPanel savePanel;
    
    /** Panel containing the toolbar. */
    private final JPanel toolbarPanel;
    
    /** Generic content panel. */
    private final JPanel pnlContent;

    /** Listener for changes to this query. */
    private final QueryListener queryListener;

    /** Document cache control. */
    private final DocumentCacheControl documentCacheControl;

    /**
     * Creates a new query editor panel.
     *
     * @param editState the edit state.
     * @param shell the shell.
     * @param query the query associated with this query editor.
     * @param dataProvider the data provider to use.
     * @param builderFactory factory for the query builder.
     * @param actionProviders supplier of the query action providers.
     * @param exportService the export service.
     * @param providerHelper the provider helper.
     * @param configuration the repository configuration.
     * @param documentSources the document sources managed by the service.
     * @param documentCacheControl the document cache control.
     */
    public QueryEditor(
            final QueryEditState editState,
            final Shell shell,
            final StoredQuery query,
            final QueryDataProvider dataProvider,
            final QueryBuilderFactory builderFactory,
            final Supplier<List<MTQueryActionProvider>> actionProviders,
            final MTExportService exportService,
            final ProviderHelper providerHelper,
            final RepositoryConfiguration configuration,
            final ServiceHandler<DocumentSource> documentSources,
            final DocumentCacheControl documentCacheControl) {

        // Fields are assigned before anything else because `getStore()`, used to build `titles`
        // below, reads `dataProvider`.
        this.query = query;
        this.editState = editState;
        this.dataProvider = dataProvider;
        this.shell = shell;
        this.providerHelper = providerHelper;
        this.configuration = configuration;
        this.documentCacheControl = documentCacheControl;

        initComponents();

        setLayout(new BorderLayout());
        add(toolbarPanel = new JPanel(new BorderLayout()), BorderLayout.NORTH);
        add(pnlContent = new JPanel(new BorderLayout()), BorderLayout.CENTER);

        // Holds one editable title per language current at construction time. Fixed queries map
        // every language to "" because `getTitle` reads their title straight from the query.
        // `Collectors.toMap` rejects null values, so every non-fixed query must return a non-null
        // title for each current language.
        titles = getStore()
            .getCurrentLanguages()
            .stream()
            .collect(Collectors.toMap(
                lang -> lang,
                lang -> query.isFixed() ? "" : query.getTitle(lang)
            ));

        // An editor whose type is editable gets an unrestricted builder. Otherwise the builder is
        // tied to the query's stored result type, falling back to MODEL when the query has none.
        builder = editState.isTypeEditable()
            ? builderFactory.createBuilder()
            : builderFactory.createBuilder(query
                .getResultType()
                .orElse(QueryBuilderFactory.QueryType.MODEL)
            );

        refreshAction = new AbstractAction(
            "",
            new HiDpiIcon(URLS.createURL("icon:t24/refresh.png"))
        ) {
            {
                putValue(
                    Action.SHORT_DESCRIPTION,
                    Babel.getInstance().getString("QueryEditor.refreshResults")
                );
            }

            @Override
            public void actionPerformed(final ActionEvent e) {
                // This local shadows the `query` field, so refresh runs the builder's current,
                // possibly unsaved, definition rather than the stored one.
                final MTQuery query = builder.getQuery();

                // Document caches are cleared only when the query can return documents, so a
                // refresh re-fetches them instead of showing cached content.
                if (query.getResultTypes().contains(Document.class)) {
                    documentCacheControl.clearCaches();
                }

                // Passes the current column filter so a refresh keeps the user's column setup,
                // unlike the builder listener, which passes null.
                resultPanel.update(
                    query,
                    resultPanel.getColumnFilter(),
                    false
                );
            }
        };
        resetAction = new AbstractAction(
            "",
            new HiDpiIcon(URLS.createURL("icon:t24/funnel_delete.png"))
        ) {
            {
                // Reset starts disabled. It is enabled by any builder change, or at once when the
                // editor is tagged as a search tab.
                setEnabled(false);
                putValue(
                    Action.SHORT_DESCRIPTION,
                    Babel.getInstance().getString("QueryEditor.reset")
                );
            }

            @Override
            public void actionPerformed(final ActionEvent e) {
                // A search tab resets to a fresh query from the data provider; any other editor
                // returns to the stored query's saved definition. `orElse("")` handles the
                // untagged case.
                if (SEARCH_TAB.equals(getTag().orElse(""))) {
                    builder.setQuery(dataProvider.createQuery().getQuery());
                } else {
                    builder.setQuery(query.getQuery());
                }

                setEnabled(false);
                // After a reset only a never-saved query (ID 0) still counts as edited, so a new
                // query keeps prompting to be saved.
                edited = query.getID() == 0L;
                fireChange();
            }
        };
        saveAction = new AbstractAction(
            Babel.getInstance().getString("Text.save"),
            new HiDpiIcon(URLS.createURL("icon:t24/floppy_disk.png"))
        ) {
            {
                putValue(
                    SHORT_DESCRIPTION,
                    Babel.getInstance().getString("Text.save")
                );
                // Marks the action for the toolbar's default button style, as is also done for
                // edit and cancel.
                putValue(DEFAULT_STYLE, true);
            }

            @Override
            public void actionPerformed(final ActionEvent e) {
                // The returned worker is not awaited here, so the save completes asynchronously.
                saveQuery();
            }
        };
        copyQueryAction = new AbstractAction(
            "",
            new HiDpiIcon(URLS.createURL("icon:t24/list_add.png"))
        ) {
            {
                putValue(
                    Action.SHORT_DESCRIPTION,
                    Babel.getInstance().getString("QueryEditor.copyAsList")
                );
                // Checked once at construction: copying a query as a list needs the MANAGE_LISTS
                // privilege of the user current at that time.
                setEnabled(getStore()
                    .getCurrentUser()
                    .hasPrivileges(MTUserHeader.RepositoryPrivilege.MANAGE_LISTS)
                );
            }

            @Override
            public void actionPerformed(final ActionEvent e) {
                copyQuery();
            }
        };
        editAction = new AbstractAction(
            Babel.getInstance().getString("QueryEditor.editList"),
            new HiDpiIcon(URLS.createURL("icon:t24/pencil.png"))
        ) {
            {
                putValue(
                    Action.SHORT_DESCRIPTION,
                    Babel.getInstance().getString("QueryEditor.editList")
                );
                putValue(DEFAULT_STYLE, true);
            }

            @Override
            public void actionPerformed(final ActionEvent e) {
                // `editState` here is the constructor parameter, which shadows the field, so the
                // new state is always derived from the initial state. The same holds in the cancel
                // action and in both change listeners below.
                setEditState(editState.mode(QueryEditState.Mode.EDIT));
            }
        };
        cancelEditAction = new AbstractAction(
            Babel.getInstance().getString("Text.cancel"),
            new HiDpiIcon(URLS.createURL("icon:t24/trash.png"))
        ) {
            {
                putValue(
                    Action.SHORT_DESCRIPTION,
                    Babel.getInstance().getString("Text.cancel")
                );
                putValue(DEFAULT_STYLE, true);
            }

            @Override
            public void actionPerformed(final ActionEvent e) {
                // With unsaved changes the close dialog decides. Result 0 saves, and the save's
                // completion switches to VIEW. Result 1 discards through reset and then switches
                // to VIEW. Any other result leaves the editor as it is.
                if (edited) {
                    int result = CloseWindowDialog.showDialog(QueryEditor.this);
                    if (result == 0) {
                        saveAction.actionPerformed(e);
                    } else if (result == 1) {
                        resetAction.actionPerformed(new ActionEvent(
                            this,
                            ActionEvent.ACTION_PERFORMED,
                            null
                        ));
                        setEditState(editState.mode(
                            QueryEditState.Mode.VIEW
                        ));
                    }
                } else {
                    // Even without edits, reset runs so the builder is sure to show the stored
                    // definition before the switch to VIEW.
                    resetAction.actionPerformed(new ActionEvent(
                        this,
                        ActionEvent.ACTION_PERFORMED,
                        null
                    ));
                    setEditState(editState.mode(QueryEditState.Mode.VIEW));
                }
            }
        };
        // Built only after all actions exist, because `createSavePanel` hands the refresh, save
        // and cancel actions to the save panel. The save panel sits above the builder UI.
        filterPanel = new JPanel(new VerticalLayout());
        savePanel = createSavePanel();
        filterPanel.add(savePanel);

        final JComponent uiComponent = builder.getBuilderUI();
        uiComponent.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 0));

        filterPanel.add(uiComponent);

        pnlContent.add(filterPanel, BorderLayout.NORTH);

        // for populating toolbar on the right side
        final UIToolBar actionToolbar = new UIToolBar(JToolBar.HORIZONTAL);

        // The result panel gets `actionToolbar`, which is later placed to the right of the default
        // toolbar in the top bar.
        resultPanel = new QueryResultPanel(
            dataProvider.getSession().getStore(),
            shell,
            builder,
            actionProviders,
            exportService,
            providerHelper,
            documentSources,
            configuration,
            actionToolbar
        );
        resultPanel.setBorder(BorderFactory.createEmptyBorder(20, 10, 0, 0));
        resultPanel.setPriorityFilter(query.getPriorityFilter());
        resultPanel.setQueryId(query.getUUID());

        pnlContent.add(resultPanel, BorderLayout.CENTER);

        // The builder pulls the selected row ids from the result panel on demand rather than
        // holding a copy.
        builder.setRowIdSupplier(resultPanel::getSelectedRowIds);
        // The query is loaded before the change listener is attached, so this initial load neither
        // marks the editor edited nor enables reset.
        builder.setQuery(query.getQuery());
        // Each builder change re-runs the query with a null column filter and enables reset. It
        // marks the editor edited only when the initial edit state allows editing lists.
        builder.addChangeListener(builderListener = evt -> {
            edited = editState.isListsEditable();
            resultPanel.update(builder.getQuery(), null, false);
            resetAction.setEnabled(true);
            fireChange();
        });
        // The first run uses the stored column filter, so saved column choices appear on open.
        resultPanel.update(query.getQuery(), query.getColumnFilter(), false);
        // A column filter change only marks the editor edited; it does not re-run the query.
        resultPanel.addPropertyChangeListener("columnFilter", evt -> {
            edited = editState.isListsEditable();
            fireChange();
        });

        final MTWorkspace ws = dataProvider
            .getSession()
            .getStore()
            .getCurrentWorkspace();
        // Translation in results needs a current workspace that is not locked; a null workspace
        // turns it off.
        resultPanel.setTranslationEnabled(ws != null && !ws.isLocked());

        // A fixed query never starts as edited; otherwise the stored query's own edited flag is
        // carried over.
        edited = !query.isFixed() && query.isEdited();

        // F5 refreshes whenever the editor's window has focus, even if focus is outside this
        // panel.
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0),
            "refresh"
        );
        getActionMap().put("refresh", refreshAction);

        // Ctrl+S is bound only where saving makes sense: lists editable and the query not fixed.
        if (editState.isListsEditable() && !query.isFixed()) {
            getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(
                    KeyEvent.VK_S,
                    InputEvent.CTRL_DOWN_MASK
                ),
                "save"
            );
            getActionMap().put("save", saveAction);
        }

        // Save starts enabled only if there are already unsaved changes.
        saveAction.setEnabled(edited);

        ((QueryBuilderImpl)builder).setDefaultFilters(query.getDefaultQueryFilters());

        getStore().addLanguageListener(
            languageListener = new MTLanguageListener() {

                @Override
                public void languageAdded(MTLanguage language) {
                    // Adding or removing a language re-runs the current query so the result
                    // columns follow the language set.
                    refreshAction.actionPerformed(new ActionEvent(
                        QueryEditor.this,
                        ActionEvent.ACTION_PERFORMED,
                        null
                    ));
                }

                @Override
                public void languageEdited(MTLanguage language) {
                }

                @Override
                public void languageRemoved(MTLanguage language) {
                    refreshAction.actionPerformed(new ActionEvent(
                        QueryEditor.this,
                        ActionEvent.ACTION_PERFORMED,
                        null
                    ));
                }

                @Override
                public void languageChanged(MTLanguage oldLanguage,  MTLanguage newLanguage) {
                    // Switching language updates the results and shows the query's title in the
                    // title field. The title document listener is muted meanwhile, so the switch
                    // is neither written into `titles` nor counted as an edit.
                    resultPanel.languageChanged();

                    reactToTitleChange = false;
                    savePanel.getTitle().setText(query.getTitle());
                    reactToTitleChange = true;
                }
            }
        );

        // Must exist before `populateToolbar`, which fills this toolbar.
        defaultToolbar = new UIToolBar(JToolBar.HORIZONTAL);
        actionToolbar.setBorder(BorderFactory.createEmptyBorder(0 , 0, 0, 2));
        actionToolbar.putClientProperty("translate", 0);
        actionToolbar.putClientProperty("rightMost", Boolean.TRUE);

        // Default actions sit on the left, with the result panel's action toolbar directly after
        // them.
        final JPanel foo = new JPanel(new HorizontalLayout());
        foo.add(defaultToolbar);
        foo.add(actionToolbar);

        toolbarPanel.add(foo, BorderLayout.CENTER);
        // A one-pixel bottom line plus padding separates the toolbar from the content.
        toolbarPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 1, 0, UIColorScheme.PELRABEX_TOOLBAR_BORDER_COLOR),
            BorderFactory.createEmptyBorder(5, 5, 6, 0)
        ));

        // The toolbar is built once from the initial state; later mode switches only show or hide
        // it and do not rebuild it.
        populateToolbar(editState);
        setEditState(editState);

        // Only `querySaved` does anything, and only for a saved query with this editor's ID. It
        // copies each current language's saved title into both the stored query and `titles`,
        // updates the title field without marking it edited, and notifies listeners.
        dataProvider.addListener(queryListener = new QueryListener() {
            @Override
            public void queriesUpdated() {
            }

            @Override
            public void querySaved(final StoredQuery savedQuery) {
                if (savedQuery.getID() == query.getID()) {
                    getStore().getCurrentLanguages().forEach(lang -> {
                        query.setTitle(lang, savedQuery.getTitle(lang));
                        titles.put(lang, savedQuery.getTitle(lang));
                    });
                    reactToTitleChange = false;
                    savePanel.getTitle().setText(savedQuery.getTitle());
                    reactToTitleChange = true;

                    fireChange();
                }
            }

            @Override
            public void queryRemoved(final StoredQuery removed) {
            }
        });

    }

    /**
     * Called by the shell when this query editor is activated/deactivated.
     *
     * @param active {@code true} if the query editor is active; {@code false}
     *        otherwise.
     */
    public void setActive(final boolean active) {
        // Activation re-runs the builder's current query with a null column filter; deactivation
        // does nothing.
        if (active) {
            resultPanel.update(builder.getQuery(), null, false);
        }
    }

    /**
     * Called by the host when other actions in the host may have changed.
     */
    public void updateActions() {
        resultPanel.getActionHandler().updateActions();
    }

    /**
     * Gets the query builder used for this query editor.
     *
     * @return the query builder.
     */
    public QueryBuilder getBuilder() {
        return builder;
    }

    // page interface
    @Override
    public StoredQuery getContent() {
        return query;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public boolean canClose() {
        return true;
    }

    @Override
    public boolean isSaved() {
        // A fixed query always counts as saved; any other query counts as saved while it has no
        // unsaved edits.
        return query.isFixed() || !edited;
    }

    @Override
    public Callable<Boolean> getSaveCallable() {
        // The callable blocks on the worker's `get`, so it returns true once the background save
        // finishes. It throws if the data provider's save failed.
        return () -> saveQuery().get();
    }

    @Override
    public boolean isAskBeforeClosingUnsaved() {
        // Only non-fixed queries prompt before closing with unsaved changes.
        return !query.isFixed();
    }

    @Override
    public void dispose() {
        // Undoes the registrations made by the constructor, then disposes the builder and the
        // result panel.
        getStore().removeLanguageListener(languageListener);

        builder.removeChangeListener(builderListener);
        builder.dispose();

        resultPanel.dispose();
        dataProvider.removeListener(queryListener);
    }

    @Override
    public String getTitle() {
        // The search-tab title wins. A fixed query shows its own title. Otherwise the title comes
        // from `titles` for the current language, which is null for a language added after
        // construction.
        if (getTag().map(SEARCH_TAB::equals).orElse(false)) {
            return Babel.getInstance().getString("QueryEditor.search");
        }
        if (query.isFixed()) {
            return query.getTitle();
        } else {
            return titles.get(getStore().getCurrentLanguage());
        }
    }

    @Override
    public Icon getIcon(int dimension) {
        // An icon set through `setIcon` wins. `orElse` builds the 24-pixel query icon on every
        // call, even when a custom icon is present.
        return icon.orElse(NamedQueryProvider.createQueryIcon(query, providerHelper, 24));
    }

    @Override
    public Optional<String> getTag() {
        return tag;
    }

    @Override
    public void setIcon(final Icon icon) {
        this.icon = Optional.ofNullable(icon);
    }

    @Override
    public void setTag(final String tag) {
        // Passing null clears the tag.
        this.tag = Optional.ofNullable(tag);

        // A search tab can always be cleared back to an empty query, so reset is enabled
        // immediately.
        if (SEARCH_TAB.equals(tag)) {
            resetAction.setEnabled(true);
        }
    }

    @Override
    public void setLanguage(MTLanguage language) {
    }

    @Override
    public void addChangeListener(ChangeListener cl) {
        // Listeners are kept in JComponent's `listenerList`, which `fireChange` iterates.
        listenerList.add(ChangeListener.class, cl);
    }

    @Override
    public void removeChangeListener(ChangeListener cl) {
        listenerList.remove(ChangeListener.class, cl);
    }

    @Override
    public boolean setRemoteChangeHandler(MTRemoteChangeHandler handler) {
        return false;
    }

    /**
     * Sets the query to display in this query editor, resetting the query
     * builder in the process.
     *
     * @param query the query.
     */
    public void setQuery(final StoredQuery query) {
        // Changes only the builder and the shown results; the stored query stays as it was until
        // `updateQuery` or a save.
        builder.setQuery(query.getQuery());
        resultPanel.update(builder.getQuery(), query.getColumnFilter(), false);
    }

    /**
     * Updates the embedded stored query with information from this panel.
     */
    public void updateQuery() {
        // Copies the builder definition and the result columns with their filter into the stored
        // query, without saving it or clearing `edited`.
        query.setQuery(builder.getQuery());
        query.setColumnFilter(resultPanel.getResultColumns(), resultPanel.getColumnFilter());
    }

    /**
     * `removeAll` comes first, so repeated calls do not duplicate buttons. Refresh is always
     * shown. Edit appears for non-fixed queries in an editable state, reset only for an editable
     * builder in VIEW_AND_EDIT mode, and copy only for fixed queries.
     */
    private void populateToolbar(final QueryEditState editState) {
        final UIToolBar tb = defaultToolbar;

        tb.removeAll();
        tb.addLeft(refreshAction);

        if (!query.isFixed() && editState.isListsEditable()) {
            tb.addLeft(editAction);
        }
        if (builder.isEditable() && editState.getMode() == QueryEditState.Mode.VIEW_AND_EDIT) {
            tb.addLeft(resetAction);
        }
        if (query.isFixed()) {
            tb.addLeft(copyQueryAction);
        }

        // A space, a separator and another space close the default group before the action
        // toolbar.
        tb.addSpaceLeft();
        tb.addSeparatorLeft();
        tb.addSpaceLeft();
    }

    /**
     * VIEW hides the filter panel, which also hides the save panel inside it, and locks columns.
     * EDIT hides the toolbar. VIEW_AND_EDIT shows both panels. Cancel on the save panel is always
     * enabled in EDIT, but in VIEW_AND_EDIT only for a query that has been stored (non-zero ID).
     */
    private void setEditState(QueryEditState state) {
        editState = state;
        switch(state.getMode()) {
            case VIEW:
                toolbarPanel.setVisible(true);
                filterPanel.setVisible(false);
                resultPanel.setColumnsEditable(false);
                break;
            case EDIT:
                toolbarPanel.setVisible(false);
                filterPanel.setVisible(state.isFilterEditable());
                resultPanel.setColumnsEditable(state.isFilterEditable());
                savePanel.setVisible(state.isListsEditable() && !query.isFixed());
                savePanel.setCancelEnabled(true);
                break;
            case VIEW_AND_EDIT:
                toolbarPanel.setVisible(true);
                filterPanel.setVisible(state.isFilterEditable());
                resultPanel.setColumnsEditable(state.isFilterEditable());
                savePanel.setVisible(state.isListsEditable() && !query.isFixed());
                savePanel.setCancelEnabled(query.getID() != 0L);
                break;
            default:
        }
    }

    private SaveListPanel createSavePanel() {
        final SaveListPanel panel = new SaveListPanel(refreshAction, saveAction, cancelEditAction);
        panel.getTitle().setText(query.getTitle());
        // Typing in the title field stores the text for the current language only and marks the
        // editor edited, whatever the edit state. It is muted while the code itself sets the text.
        panel.getTitle().getDocument().addDocumentListener(new UIDocumentAdapter() {
            @Override
            protected void onChange(DocumentEvent e) {
                // False only while the language listener or the save listener replaces the field
                // text.
                if (reactToTitleChange) {
                    titles.put(getStore().getCurrentLanguage(), savePanel.getTitle().getText());
                    edited = true;

                    fireChange();
                }
            }
        });
        return panel;
    }

    private MTStore getStore() {
        // The store is always reached through the data provider's session and is never cached in a
        // field.
        return dataProvider
            .getSession()
            .getStore();
    }

    private void fireChange() {
        // Fixed queries never notify listeners and never change whether save is enabled.
        if (!query.isFixed()) {
            ChangeEvent evt = new ChangeEvent(this);
            for ( ChangeListener cl : listenerList.getListeners(ChangeListener.class) ) {
                cl.stateChanged(evt);
            }
            // Keeps the save action in step with `edited` on every notification.
            saveAction.setEnabled(edited);
        }
    }

    private void copyQuery() {
        // The copy is a new query from the data provider, holding the builder definition and the
        // column setup. It opens in the shell in "EDIT" mode, and the original is left untouched.
        final StoredQuery newQuery = dataProvider.createQuery();
        newQuery.setQuery(builder.getQuery());
        newQuery.setColumnFilter(resultPanel.getResultColumns(), resultPanel.getColumnFilter());

        shell.edit(newQuery, "EDIT");
    }

    private SwingWorker<Boolean, Void> saveQuery() {

        // save whatever title is shown if name field is left blank
        final String currentTitle = titles.get(getStore().getCurrentLanguage());
        // A blank title falls back to the current language's title. For example, with current
        // language en titled "Open" and sv left blank, sv is saved as "Open".
        getStore().getCurrentLanguages().forEach(lang -> {
            if (titles.getOrDefault(lang, "").trim().isEmpty()) {
                query.setTitle(lang, currentTitle);
            } else {
                query.setTitle(lang, titles.get(lang));
            }
        });

        // Every piece of query state is copied on the calling thread before the worker starts, so
        // the background task only calls the data provider's save.
        query.setQuery(builder.getQuery());
        query.setColumnFilter(resultPanel.getResultColumns(), resultPanel.getColumnFilter());

        final SwingWorker<Boolean, Void> w = new SwingWorker<Boolean, Void>() {

            @Override
            protected Boolean doInBackground() {
                // Runs off the event thread; an exception here reaches `done` through `get`.
                dataProvider.saveQuery(query);
                return true;
            }

            @Override
            protected void done() {
                // `done` runs on the event thread. `get` rethrows a failed save, and only a
                // successful one clears `edited`, disables save and reset, and returns to VIEW
                // using the current field state.
                try {
                    get();
                    edited = false;
                    fireChange();
                    resetAction.setEnabled(false);
                    setEditState(editState.mode(QueryEditState.Mode.VIEW));
                } catch (InterruptedException | ExecutionException ex) {
                    // A failure surfaces as a RuntimeException on the event thread, leaving
                    // `edited` and the mode unchanged.
                    throw new RuntimeException(ex);
                }
            }
        };
        // Returning the worker lets `getSaveCallable` wait on it.
        w.execute();
        return w;
    }

    /**
     * Does nothing; it is called first in the constructor.
     */
    private void initComponents() {
        // NOP
    }
}
