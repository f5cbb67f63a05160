/*
 * Shows the current repository's lists as a one-column table in a sidebar, filtered by title.
 * Users can open lists in an editor page, rename them in place, copy them, create them from three
 * seed scripts and remove them. Store listeners keep the table in step: list additions, removals
 * and changes are posted to the event thread, a new language reloads the table, and an opened
 * workspace recomputes editability and reloads. Each blocking repository call runs in a
 * SwingWorker registered with one shared tracker, and the tracker lets a closing repository wait
 * for that work to finish. The listsEditable flag gates the create button, popup entries, action
 * enabling and cell editing, and dispose detaches the three store listeners.
 */
package se.pelrabex.mt.queries.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.ListChangeEvent;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTListListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.lists.ListEditor;
import se.pelrabex.mt.queries.lists.ListEditorModel;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.storage.QueryDataProvider;
import se.pelrabex.mt.queries.storage.TypeHelper;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.concurrent.SwingWorkerTracker;
import se.pelrabex.mt.tools.text.AlphaNumComparator;
import se.pelrabex.mt.ui.UICellEditor;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.buttons.UIDropDownButton;
import se.pelrabex.mt.ui.dialog.RemoveDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;
import se.pelrabex.mt.ui.search.UITableFilterField;
import se.pelrabex.mt.ui.text.UIDocumentAdapter;
import se.pelrabex.tpp2.interpreter.InterpretationException;

public class RelationSidebar extends JPanel {

    private final Shell shell;
    private final ContentSelectorFactory contentSelector;
    private final DrawableIconFactory iconFactory;
    private final WidgetFactory widgets;
    private final QueryDataProvider dataProvider;
    private final Binder binder;
    private final MTLanguageListener languageListener;
    private final MTListListener listListener;
    private final MTRepositoryStateListener repositoryStateListener;
    private final Action deleteAction;
    private final Action editAction;
    private final Action copyAction;
    private final TypeHelper typeHelper;
    private final AttributeHelper attributeHelper;
    private final RepositoryConfiguration configuration;
    private final UIDropDownButton createButton;
    /**
     * The constructor, loadRelations and repository closing each replace this whole model rather
     * than clearing it. Lambdas and listeners read the field when they run, so they act on
     * whichever model is current at that moment.
     */
    private RelationTableModel model;
    /**
     * True only when lists are enabled in the configuration, a workspace is open and unlocked, and
     * the current user holds MANAGE_LISTS. It stays false from construction until initWorkspace
     * sets it, and it is recomputed on each workspace open.
     */
    private boolean listsEditable;
    /**
     * Null until the filter text first changes. After that, loadRelations points it at each new
     * model so the active filter survives a reload.
     */
    private TableRowSorter<RelationTableModel> sorter;
    /**
     * Every background worker in this class is registered here on start and reports to it in its
     * done method's finally block. That lets repositoryClosing wait for outstanding work.
     */
    private final SwingWorkerTracker swingWorkerTracker = new SwingWorkerTracker();

    public RelationSidebar(Shell shell, QueryDataProvider dataProvider, Binder binder, TypeHelper typeHelper, ContentSelectorFactory contentSelector, DrawableIconFactory iconFactory, WidgetFactory widgetFactory, AttributeHelper attributeHelper, RepositoryConfiguration configuration) {
        this.configuration = configuration;
        this.typeHelper = typeHelper;
        this.attributeHelper = attributeHelper;
        this.dataProvider = dataProvider;
        this.binder = binder;
        this.contentSelector = contentSelector;
        this.iconFactory = iconFactory;
        this.widgets = widgetFactory;
        this.shell = shell;
        initComponents();
        // initComponents installs a four-column placeholder model, and this line swaps it for the
        // real one-column model.
        this.relationTableScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        relationTable.setModel(model = new RelationTableModel());
        // Every cell holds an MTList, which is drawn as its title at 14 points with a type icon.
        // Any other value keeps the renderer's default text.
        relationTable.setDefaultRenderer(Object.class, new UITableCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                if (value instanceof MTList) {
                    MTList relation = (MTList) value;
                    label.setFont(getFont().deriveFont(14f));
                    label.setText(relation.getTitle());
                    label.setIcon(getRelationIcon(relation));
                }
            }
        });

        relationTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A left double-click on a row opens the selected relation. A click below the last
                // row gives index -1 and does nothing.
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                    int index = relationTable.rowAtPoint(e.getPoint());
                    if (index >= 0) {
                        editRelation();
                    }
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // The popup trigger is checked on both press and release because platforms differ
                // in which of the two events reports it.
                if (e.isPopupTrigger()) {
                    showPopup(e);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopup(e);
                }
            }

            private void showPopup(MouseEvent e) {
                int row = relationTable.rowAtPoint(e.getPoint());
                // Clicks outside any row's cell bounds, such as empty space under the rows, show
                // no menu.
                if (row == -1 || !relationTable.getCellRect(row, 0, true).contains(e.getPoint())) {
                    return;
                }
                // Right-clicking an unselected row selects only that row. Right-clicking inside an
                // existing multi-selection keeps it, so delete then applies to all selected rows.
                if (!relationTable.isRowSelected(row)) {
                    relationTable.setRowSelectionInterval(row, row);
                }
                JPopupMenu menu = new JPopupMenu();
                menu.add(editAction);
                // Read-only users get only the edit entry. Rename, copy and delete are added only
                // when lists are editable.
                if (listsEditable) {
                    // startEditing is JTable's built-in action that starts editing the focused
                    // cell, which here acts as rename through the editor from setupRenameEditor.
                    menu.add(relationTable.getActionMap().get("startEditing"));
                    menu.add(copyAction);
                    menu.add(deleteAction);
                }
                menu.show(relationTable, e.getX(), e.getY());

            }

        });
        // Only languageAdded reloads the table. The other three callbacks are deliberately empty.
        dataProvider.getSession().getStore().addLanguageListener(languageListener = new MTLanguageListener() {

            @Override
            public void languageEdited(MTLanguage language) {
            }

            @Override
            public void languageRemoved(MTLanguage language) {
            }

            @Override
            public void languageAdded(MTLanguage language) {
                loadRelations();
            }

            @Override
            public void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage) {
            }
        });
        // Store callbacks may arrive off the event thread, so each model change is posted with
        // invokeLater. Static lists, and all list events while lists are disabled, leave the table
        // untouched.
        dataProvider.getSession().getStore().addListListener(listListener = new MTListListener() {

            @Override
            public void listAdded(MTList list, MTRepository repository) {
                if (configuration.isListsEnabled() && !list.isStatic()) {
                    SwingUtilities.invokeLater(() -> {
                        model.addRelation(list);
                    });
                }
            }

            @Override
            public void listRemoved(MTList list, MTRepository repository) {
                if (configuration.isListsEnabled() && !list.isStatic()) {
                    SwingUtilities.invokeLater(() -> {
                        model.removeRelation(list);
                    });
                }
            }

            @Override
            public void listChanged(MTList list, ListChangeEvent evt) {
                if (configuration.isListsEnabled() && !list.isStatic()) {
                    SwingUtilities.invokeLater(() -> {
                        // A change event removes the row and reinserts it, so a changed title
                        // moves to its new sorted position.
                        model.relationChanged(list);
                    });
                }
            }
        });
        dataProvider.getSession().getStore().addRepositoryStateListener(repositoryStateListener = new MTRepositoryStateListener() {

            @Override
            public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
            }

            @Override
            public void workspaceOpened(MTWorkspaceHeader workspace) {
                initWorkspace();
            }

            @Override
            public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) throws InterruptedException, TimeoutException {
                // Waits for tracked workers so none finishes against a closing repository. The
                // finally block clears the table even when the wait is interrupted or times out,
                // and those exceptions still propagate to the store.
                try {
                    swingWorkerTracker.waitForWorkersToComplete();
                } finally {
                    SwingUtilities.invokeLater(() -> {
                        relationTable.setModel(model = new RelationTableModel());
                    });
                }
            }
        });
        // initComponents creates toolBar as a UIToolBar, so this cast holds.
        UIToolBar tb = (UIToolBar) toolBar;

        this.createButton = new UIDropDownButton();
        this.createButton.setText("");
        // listsEditable is still its default false at this point. initWorkspace, called at the end
        // of the constructor, sets the button's real state.
        this.createButton.setEnabled(listsEditable);
        this.createButton.setIcon(new HiDpiIcon(URLS.createURL("icon:t24/plus.png")));
        this.createButton.setToolTipText(Babel.getInstance().getString("RelationSidebar.create"));
        this.createButton.addAction(createNewSymbolListAction());
        this.createButton.addAction(createNewModelListAction());
        this.createButton.addAction(createNewDocumentListAction());

        // Refresh is always on the toolbar, even in a read-only workspace.
        tb.addLeft(new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/refresh.png"))) {
            {
                putValue(Action.SHORT_DESCRIPTION, Babel.getInstance().getString("RelationSidebar.refresh"));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                loadRelations();
            }
        });
        // Create, copy and delete are added to the toolbar only if the workspace is editable and
        // lists are enabled at construction time. A later workspace open changes their enabled
        // state but does not add or remove them.
        if ((this.isWorkspaceEditable()) && configuration.isListsEnabled()) {
            tb.addLeft(this.createButton);
        }

        // Starts disabled. The selection listener enables it only when exactly one row is selected
        // and lists are editable.
        this.editAction = new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/pencil.png"))) {
            {
                putValue(Action.NAME, Babel.getInstance().getString("RelationSidebar.edit"));
                putValue(Action.SHORT_DESCRIPTION, Babel.getInstance().getString("RelationSidebar.edit"));
                putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
                setEnabled(false);

            }

            @Override
            public void actionPerformed(ActionEvent e) {
                editRelation();
            }
        };

        this.getActionMap().put("editRelation", editAction);
        this.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "editRelation");
        // JTable's own ancestor input map binds Enter to moving to the next row. Putting the same
        // key here makes Enter edit the relation while the table has focus.
        this.relationTable.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "editRelation");

        this.copyAction = new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/copy.png"))) {
            {
                putValue(Action.NAME, Babel.getInstance().getString("RelationSidebar.copy"));
                putValue(Action.SHORT_DESCRIPTION, Babel.getInstance().getString("RelationSidebar.copy"));
                setEnabled(false);

            }

            @Override
            public void actionPerformed(ActionEvent e) {
                copyList();
            }
        };

        if ((this.isWorkspaceEditable()) && configuration.isListsEnabled()) {
            tb.addLeft(this.copyAction);
        }

        this.deleteAction = new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/trash.png"))) {
            {
                putValue(Action.NAME, Babel.getInstance().getString("RelationSidebar.remove"));
                putValue(Action.SHORT_DESCRIPTION, Babel.getInstance().getString("RelationSidebar.remove"));
                setEnabled(false);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                removeRelations();
            }
        };
        if ((this.isWorkspaceEditable()) && configuration.isListsEnabled()) {
            tb.addLeft(this.deleteAction);
        }

        // Edit and copy need exactly one selected row, and delete needs at least one. For example,
        // three selected rows enable only delete and use the plural label key, while one row uses
        // the single key. The Delete key binding is re-put on each selection change.
        relationTable.getSelectionModel().addListSelectionListener((e) -> {

            editAction.setEnabled(listsEditable && getSelectedRelation().isPresent());
            copyAction.setEnabled(listsEditable && getSelectedRelation().isPresent());

            final int count = getSelectedRelations().size();
            deleteAction.setEnabled(listsEditable && (count > 0));
            final String title = Babel.getInstance().getString(count > 1 ? "RelationSidebar.remove" : "RelationSidebar.removeSingle");
            deleteAction.putValue(Action.NAME, title);
            deleteAction.putValue(Action.SHORT_DESCRIPTION, title);
            getActionMap().put("delete", deleteAction);
            getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
        });

        // Installed once here and again after each load, because a new model rebuilds the table's
        // columns and drops the column's editor.
        setupRenameEditor();
        relationTable.setShowGrid(false);
        // With the header removed, the table shows only the rendered titles.
        relationTable.setTableHeader(null);

        // Pressing empty viewport space below the rows commits any rename and clears the
        // selection.
        relationTableScrollPane.getViewport().addMouseListener(
                new MouseAdapter() {

                    @Override
                    public void mousePressed(MouseEvent arg0) {
                        focusLost();
                    }
                });

        // Each text change builds a fresh sorter on the current model. Rows are kept when the
        // lowercased title contains the lowercased filter text, so "ord" keeps a list titled
        // "Customer Orders".
        filterField.getDocument().addDocumentListener(new UIDocumentAdapter() {

            @Override
            protected void onChange(DocumentEvent e) {
                sorter = new TableRowSorter<>(model);
                relationTable.setRowSorter(sorter);

                RowFilter<RelationTableModel, Integer> filter = new RowFilter<RelationTableModel, Integer>() {

                    @Override
                    public boolean include(RowFilter.Entry<? extends RelationTableModel, ? extends Integer> entry) {
                        MTList query = (MTList) entry.getValue(0);
                        if (query.getTitle().toLowerCase().contains(filterField.getText().toLowerCase())) {
                            return true;
                        }
                        return false;
                    }
                };
                sorter.setRowFilter(filter);
            }
        });

        // Runs last so that createButton and the actions exist before editability is applied and
        // the first load is scheduled.
        initWorkspace();
    }

    /**
     * The edit is stopped before the selection is cleared because setValueAt finds its target
     * through the single selected row. Clearing first would drop the new title.
     */
    public void focusLost() {
        if (relationTable.isEditing()) {
            relationTable.getCellEditor().stopCellEditing();
        }
        relationTable.clearSelection();
    }

    /**
     * Present only for exactly one selected row. JTable.getValueAt converts the view row to the
     * model row, so this also works while a filter hides rows.
     */
    private Optional<MTList> getSelectedRelation() {
        if (relationTable.getSelectedRowCount() == 1) {
            return Optional.of((MTList) relationTable.getValueAt(relationTable.getSelectedRow(), 0));
        }
        return Optional.empty();
    }
    
    /**
     * Returns the selected relations in view order, or an empty list when nothing is selected.
     */
    private List<MTList> getSelectedRelations() {
        return IntStream.of(relationTable.getSelectedRows())
                .mapToObj(row -> (MTList) relationTable.getValueAt(row, 0))
                .collect(Collectors.toList());
    }

    /**
     * No open workspace counts as not editable.
     */
    private boolean isWorkspaceEditable() {
        MTWorkspace ws = dataProvider.getSession().getStore().getCurrentWorkspace();
        return ws != null && !ws.isLocked();
    }

    /**
     * Can run on a store thread, through workspaceOpened, as well as on the event thread. The flag
     * and button are set directly, while the load is posted to the event thread and happens only
     * when a workspace is open.
     */
    private void initWorkspace() {
        MTStore store = dataProvider.getSession().getStore();
        listsEditable = configuration.isListsEnabled();
        listsEditable = listsEditable && isWorkspaceEditable();
        listsEditable = listsEditable && store.getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.MANAGE_LISTS);
        listsEditable = listsEditable && !store.getCurrentWorkspace().isLocked();
        createButton.setEnabled(listsEditable);

        if (store.getCurrentWorkspace() != null) {
            SwingUtilities.invokeLater(() -> {
                loadRelations();
            });
        }
    }

    /**
     * Removes the three store listeners registered in the constructor. Pending invokeLater tasks
     * and running workers are not cancelled.
     */
    public void dispose() {
        dataProvider.getSession().getStore().removeLanguageListener(languageListener);
        dataProvider.getSession().getStore().removeListListener(listListener);
        dataProvider.getSession().getStore().removeRepositoryStateListener(repositoryStateListener);
    }

    /**
     * Does nothing unless lists are editable. A relation with ID 0 goes straight to the editor.
     * Any other relation is fetched again by UUID in the background so the editor gets the
     * repository's copy, and a null result opens nothing. Failures are only logged.
     */
    public void openRelation(final MTList relation) {

        if (listsEditable) {

            if (relation.getID() == 0) {
                openLoadedRelation(relation);
            } else {
                swingWorkerTracker.workerStarted(new SwingWorker<MTList, Void>() {
                    @Override
                    protected MTList doInBackground() throws Exception {
                        return dataProvider.getSession().getStore().getCurrentRepository().findList(relation.getUUID());
                    }

                    @Override
                    protected void done() {
                        try {
                            MTList loadedRelation = get();

                            if (loadedRelation != null) {
                                openLoadedRelation(loadedRelation);
                            }

                        } catch (Exception ex) {
                            Logger.getLogger(getClass().toString()).log(Level.WARNING, "Unable to load/create a custom relation", ex);
                        } finally {
                            swingWorkerTracker.workerCompleted(this);
                        }
                    }
                }).execute();
            }
        }
    }

    /**
     * Installs an empty model at once so stale rows disappear, then fills a new model from
     * findRelations in the background. When lists are disabled the table simply stays empty.
     */
    void loadRelations() {
        relationTable.setModel(model = new RelationTableModel());
        if (sorter != null) {
            sorter.setModel(model);
        }
        if (configuration.isListsEnabled()) {
            swingWorkerTracker.workerStarted(new SwingWorker<List<MTList>, Void>() {
                @Override
                protected List<MTList> doInBackground() throws Exception {
                    return dataProvider.findRelations();
                }

                @Override
                protected void done() {
                    try {
                        // get() rethrows any failure from findRelations, which is then logged and
                        // leaves the empty model in place.
                        relationTable.setModel(model = new RelationTableModel(get()));
                        if (sorter != null) {
                            sorter.setModel(model);
                        }
                        setupRenameEditor();
                    } catch (InterruptedException | ExecutionException ex) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    } finally {
                        swingWorkerTracker.workerCompleted(this);
                    }
                }
            }).execute();
        }
    }

    /**
     * Loads the repository's attribute types into attributeHelper before running onComplete on the
     * event thread. On failure, done rethrows as RuntimeException and onComplete never runs.
     */
    private void loadAttributeTypes(Runnable onComplete) {
        swingWorkerTracker.workerStarted(new SwingWorker<List<MTAttributeType>, Void>() {
            @Override
            protected List<MTAttributeType> doInBackground() throws Exception {
                return dataProvider.getSession().getStore().getCurrentRepository().findAttributeTypes();
            }

            @Override
            protected void done() {
                try {
                    attributeHelper.setAttributeTypes(get());
                    onComplete.run();
                } catch (InterruptedException | ExecutionException ex) {
                    throw new RuntimeException(ex);
                } finally {
                    swingWorkerTracker.workerCompleted(this);
                }
            }
        }).execute();
    }

    /**
     * Attribute types are refreshed first because the editor model is built with attributeHelper.
     * If a page already shows this relation it is brought up again; otherwise a new ListEditor
     * page is opened. An InterpretationException from building the model or editor shows an error
     * dialog and is logged.
     */
    private void openLoadedRelation(MTList relation) {
        loadAttributeTypes(() -> {
            try {
                ListEditorModel relationModel = new ListEditorModel(dataProvider.getSession().getStore(), attributeHelper, relation);

                binder.findPageByContent(relation)
                        .ifPresentOrElse(
                                binder::openPage,
                                () -> {
                                    Page page = new ListEditor(relationModel, iconFactory, widgets, typeHelper, dataProvider.getSession().getStore(), contentSelector, shell, attributeHelper);
                                    binder.openPage(page);
                                });

            } catch (InterpretationException ex) {
                JOptionPane.showMessageDialog(null, Babel.getInstance().getString(
                        "The_custom_relation_seem_to_be_corrupted"), Babel.getInstance().getString(
                                "Unable_to_load"), JOptionPane.ERROR_MESSAGE);

                Logger.getLogger(getClass().toString()).log(Level.WARNING, "Unable to load/create a custom relation", ex);
            }
        });
    }

    /**
     * An "s@" prefix is stripped before matching, so "s@selection@model" becomes "selection@model"
     * and gets the document icon. Any other value is looked up as a symbol type, falling back to
     * the unknown type, and uses its first variant's icon.
     */
    private Icon getRelationIcon(MTList relation) {
        String type = relation.getActionObject();
        if (type.startsWith("s@")) {
            type = type.substring(2);
        }
        if (type.equalsIgnoreCase("selection@model")) {
            return new HiDpiIcon(URLS.createURL("icon:t24/document_empty_landscape.png"));
        } else {
            SymbolType sType = typeHelper.getSymbolTypeOrUnknown(type);
            return new HiDpiIcon(URLS.createURL("type-icon:symbol/24/" + sType.getVariants().get(0).getID()));
        }

    }

    /**
     * The copy is a new non-static list named by a random UUID. It takes the script, columns and
     * UI-generated flag, plus a title for each current language with a localized suffix, and is
     * saved in the background. This method does not touch the table model.
     */
    private void copyList() {
        getSelectedRelation().ifPresent(original -> {
            final MTList copy = dataProvider.getSession().getStore().getCurrentRepository().createList(false, UUID.randomUUID().toString());

            copy.setScript(original.getScript());
            copy.setColumns(original.getColumns());
            copy.setUIGenerated(original.isUIGenerated());
            dataProvider.getSession().getStore().getCurrentLanguages()
                    .forEach(language -> copy.setTitle(language, original.getTitle(language) + " " + Babel.getInstance().getString("QuerySidebarPanel.copy")));

            swingWorkerTracker.workerStarted(new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    copy.save();
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        get();
                    } catch (InterruptedException | ExecutionException ex) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    } finally {
                        swingWorkerTracker.workerCompleted(this);
                    }
                }
            }).execute();
        });
    }

    /**
     * Creates an unsaved non-static list named by a random UUID, seeded with a script whose action
     * object is business_object, and opens it through openRelation. Nothing is saved here.
     */
    private Action createNewSymbolListAction() {
        Action createSymbolList = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                MTList list = RelationSidebar.this.dataProvider.getSession().getStore().getCurrentRepository().createList(false, UUID.randomUUID().toString());
                list.setScript("list { actionobject is business_object; show all matching (f); filter f { sequence selecting process: [ [flow, actionobject] ] } } ");
                RelationSidebar.this.openRelation(list);
            }
        };
        createSymbolList.putValue(Action.NAME, Babel.getInstance().getString(
                "QuerySidebar.newObjectRelation"));
        createSymbolList.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/objects.png")));
        createSymbolList.putValue(Action.SHORT_DESCRIPTION, Babel.getInstance().getString(
                "Create_a_new_custom_relation_that_will_show_symbols"));
        return createSymbolList;
    }

    /**
     * Works like the symbol list action but with a script that selects process models. It is
     * likewise not saved until the editor saves it.
     */
    private Action createNewModelListAction() {
        Action createModelList = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                MTList list = RelationSidebar.this.dataProvider.getSession().getStore().getCurrentRepository().createList(false, UUID.randomUUID().toString());
                list.setScript("list { actionobject is business_object; show all matching (f); filter f { sequence selecting process_model containing process: [ [flow, actionobject] ] } } ");
                RelationSidebar.this.openRelation(list);
            }
        };
        createModelList.putValue(Action.NAME, Babel.getInstance().getString(
                "QuerySidebar.newModelRelation"));
        createModelList.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/document_empty_landscape.png")));
        createModelList.putValue(Action.SHORT_DESCRIPTION, Babel.getInstance().getString("Create_a_new_custom_relation_that_will_show_models"));
        return createModelList;
    }

    /**
     * Seeds a list whose action object is selection@model. getRelationIcon gives such lists the
     * document icon.
     */
    private Action createNewDocumentListAction() {
        Action createDocumentList = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                MTList list = RelationSidebar.this.dataProvider.getSession().getStore().getCurrentRepository().createList(false, UUID.randomUUID().toString());
                list.setScript("list { actionobject is selection@model; show all matching (f); filter f { sequence selecting document contained_in_model actionobject} } ");
                RelationSidebar.this.openRelation(list);
            }
        };
        createDocumentList.putValue(Action.NAME, Babel.getInstance().getString(
                "QuerySidebar.newDocumentRelation"));
        createDocumentList.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/document_empty.png")));
        return createDocumentList;
    }

    /**
     * Acts only when exactly one row is selected.
     */
    private void editRelation() {
        getSelectedRelation().ifPresent(this::openRelation);
    }

    /**
     * The dialog text depends on the count: several rows give the plural texts, and one row gives
     * the single texts with its quoted title. Only a dialog result of 1 proceeds to removal.
     */
    private void removeRelations() {
        List<MTList> selected = getSelectedRelations();
        
        String title;
        String message;
        
        if (selected.size() > 1) {
            title = Babel.getInstance().getString("RelationSidebar.removeMultipleTitle");
            message = Babel.getInstance().getString("RelationSidebar.removeMultipleMessage");
        } else {
            String listName = selected.size() > 0 ? "\"" + selected.get(0).getTitle() + "\"" : "";
            title = Babel.getInstance().getString("RelationSidebar.removeSingleTitle");
            message = Babel.getInstance().getString("RelationSidebar.removeSingleMessage") + " " + listName + "?";
        }
        
        int result = RemoveDialog.showDialog(shell.getShellFrame(), title, message, false);
        if (result == 1) {
            // Lists are removed in the background in selection order. If any remove throws, get()
            // rethrows in done, so no rows are dropped and no pages are closed, including for
            // lists already removed.
            swingWorkerTracker.workerStarted(new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    for (MTList relation : selected) {
                        relation.remove();
                    }
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        get();
                        for (MTList relation : selected) {
                            model.removeRelation(relation);
                        }
                        // After the rows are dropped, every open page whose content is one of the
                        // removed lists is closed.
                        for (Page page : binder.findAllPages()) {
                            if (selected.contains(page.getContent())) {
                                binder.closePage(page, false, null);
                            }
                        }
                    } catch (InterruptedException | ExecutionException ex) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    } finally {
                        swingWorkerTracker.workerCompleted(this);
                    }
                }
            }).execute();            
        }        
    }

    /**
     * The text field is filled with the list's title instead of the MTList object. The typed text
     * then reaches RelationTableModel.setValueAt.
     */
    private void setupRenameEditor() {
        UICellEditor cellEditor = new UICellEditor(relationTable, new JTextField()) {
            @Override
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                if (value instanceof MTList) {
                    value = ((MTList) value).getTitle();
                }
                return super.getTableCellEditorComponent(table, value, isSelected, row, column);
            }
        };
        relationTable.getColumnModel().getColumn(0).setCellEditor(cellEditor);
    }

    /**
     * Holds one column in which each row is an MTList, kept in the order AlphaNumComparator gives
     * their titles. Cells are editable exactly when listsEditable is true.
     */
    private class RelationTableModel extends AbstractTableModel {
        private final List<MTList> relations = new ArrayList<>();
        private final AlphaNumComparator relationComparator = new AlphaNumComparator();

        public RelationTableModel() {
        }

        /**
         * Each list goes through addRelation, so the incoming order does not matter.
         */
        public RelationTableModel(List<MTList> relations) {
            this();
            relations.stream().forEach(this::addRelation);
        }

        @Override
        public int getRowCount() {
            return relations.size();
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Ignores the column index since there is only one column.
            return relations.get(rowIndex);
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return listsEditable;
        }

        /**
         * The new title is applied to the single selected relation, not looked up by rowIndex. It
         * is saved in the background only when it differs from the current title, and failures are
         * rethrown from done as RuntimeException.
         */
        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            getSelectedRelation().ifPresent(relation -> {
                if (!relation.getTitle().equals(aValue)) {
                    swingWorkerTracker.workerStarted(new SwingWorker<Void, Void>() {
                        @Override
                        protected Void doInBackground() throws Exception {
                            relation.setTitle((String) aValue);
                            relation.save();
                            return null;
                        }

                        @Override
                        protected void done() {
                            try {
                                get();
                            } catch (ExecutionException | InterruptedException ex) {
                                throw new RuntimeException(ex);
                            } finally {
                                swingWorkerTracker.workerCompleted(this);
                            }
                        }
                    }).execute();
                }
            });
        }

        // Inserts at the position that keeps the rows sorted by title.
        public void addRelation(MTList relation) {
            int index = 0;
            // Advances past titles ranked below the new one and stops at the first equal or higher
            // title. An equal title is therefore inserted before the existing ones, and an empty
            // list gives index 0.
            while (index < relations.size() && relationComparator.compare(relation.getTitle(), relations.get(index).getTitle()) > 0) {
                ++index;
            }
            relations.add(index, relation);
            fireTableRowsInserted(index, index);
        }

        /**
         * Matches with indexOf, that is by equals. It returns false and fires no event when the
         * list is not shown.
         */
        public boolean removeRelation(MTList relation) {
            int index = relations.indexOf(relation);
            if (index >= 0) {
                relations.remove(index);
                this.fireTableRowsDeleted(index, index);
                return true;
            }
            return false;
        }

        /**
         * Only lists already in the table are moved. A changed list that is not shown is not
         * added.
         */
        public void relationChanged(MTList relation) {
            if (removeRelation(relation)) {
                addRelation(relation);
            }
        }
    }

    /**
     * The placeholder model set here is replaced in the constructor. The layout gives the toolbar
     * a fixed height of 42 and the filter field 28, while the table takes the remaining height.
     */
    private void initComponents() {

        toolBar = new UIToolBar(JToolBar.HORIZONTAL);
        relationTableScrollPane = new JScrollPane();
        relationTable = new JTable();
        filterField = new UITableFilterField();

        toolBar.setFloatable(false);
        toolBar.setRollover(true);

        relationTable.setModel(new DefaultTableModel(
                new Object[][]{
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null}
                },
                new String[]{
                    "Title 1", "Title 2", "Title 3", "Title 4"
                }
        ));
        relationTableScrollPane.setViewportView(relationTable);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(toolBar, javax.swing.GroupLayout.DEFAULT_SIZE, 239, Short.MAX_VALUE)
                                .addComponent(relationTableScrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                                .addComponent(this.filterField)
                        ).addContainerGap()
                )
        );

        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(this.toolBar, javax.swing.GroupLayout.PREFERRED_SIZE, 42, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(relationTableScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 248, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(this.filterField, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap()
                )
        );
    }

    /**
     * Created in initComponents, which the constructor calls before anything else reads these
     * fields.
     */
    private JScrollPane relationTableScrollPane;
    private JTextField filterField;
    private JToolBar toolBar;
    private JTable relationTable;
}
