/*
 * Shows a Swing panel listing the entries of one content type, which it loads off the event thread
 * and can narrow with an optional content filter. The constructor builds the list and wires
 * selection, double-click and Enter/Up/Down handling. It then installs the subclass's filter and
 * starts a background load. When the load finishes, the full list is kept and either shown
 * directly or handed to a FilterWorker, which runs the filter query and keeps the matches via
 * filter. filterGeneration, raised on each reload and filter change, lets only the newest filter
 * result reach setContent, and every shown change or choice is reported to registered
 * ChangeListeners.
 */
package se.pelrabex.mt.selectors.single;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.ui.selectors.ContentFilter;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.selectors.SingleSelector;
import se.pelrabex.mt.selectors.Context;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

public abstract class AbstractSingleSelector<T> extends JPanel implements SingleSelector<T> {
    
    private final ContentSelectorFactory factory;
    
    private final Context context;
    
    /**
     * Whether the loaded entries are put in the order of their titles, for content that the store
     * does not sort.
     */
    private final boolean sortByTitle;
    
    /**
     * Optional caller-supplied query that a subclass starts from when it finds its content.
     */
    private final MTQuery query;
    
    /**
     * Set when the user confirms an entry by double-click or Enter; nothing here clears it, so
     * once true it stays true for the life of the selector.
     */
    private boolean contentChosen;
    
    /**
     * Every loaded entry before filtering; replaced when the background load in reloadContent
     * finishes, and read by reset and FilterWorker.
     */
    private List<T> unfiltered = new ArrayList<>();
    
    /**
     * The content filter, or null when there is none.
     */
    private ContentFilter contentFilter;
    
    /**
     * Counts content changes on the event thread; a filter result that was started before the
     * latest change is not shown.
     */
    private int filterGeneration;
    
    private JPanel filterPanel;
    
    private JScrollPane resultScrollPane;
    
    private JList resultList;
    
    public AbstractSingleSelector(Context context, ContentSelectorFactory factory, int selectionMode) {
        this(context, factory, selectionMode, false);
    }
    
    public AbstractSingleSelector(Context context, ContentSelectorFactory factory, int selectionMode, boolean sortByTitle) {
        this(context, factory, selectionMode, sortByTitle, null);
    }
    
    /**
     * Order matters: initComponents must create resultList before it is configured, and
     * addContentFilter runs before reloadContent so the load's done step already sees
     * contentFilter and can apply an active filter to the first result.
     */
    @SuppressWarnings("unchecked")
    public AbstractSingleSelector(Context context, ContentSelectorFactory factory, int selectionMode, boolean sortByTitle, MTQuery query) {
        this.context = context;
        this.factory = factory;
        this.sortByTitle = sortByTitle;
        this.query = query;
        initComponents();
        resultList.setSelectionMode(selectionMode);
        // Each selection change is forwarded as a change event, including the one caused when
        // setContent selects index 0.
        resultList.addListSelectionListener(evt -> fireChange());
        resultList.setCellRenderer(new UIListCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                // The list model is raw, so values are cast back to the entry type before the
                // subclass formats them.
                label.setText(getEntryTitle((T) value));
                label.setIcon(getEntryIcon((T) value));
            }
        });
        resultList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a left-button double-click chooses; locationToIndex gives -1 for an empty
                // list, so nothing is chosen then.
                if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
                    int index = resultList.locationToIndex(e.getPoint());
                    if (index > -1) {
                        resultList.setSelectedIndex(index);
                        contentChosen = true;
                        fireChange();
                    }
                }
            }
        });
        // Bound in the window's input map, so Enter, Up and Down act on this list while any
        // component of the window has focus, such as the filter component.
        resultList.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "choose");
        resultList.getActionMap().put("choose", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Enter only counts as a choice when some entry is selected.
                if (!getSelectedContent().isEmpty()) {
                    contentChosen = true;
                    fireChange();
                }
            }
        });
        resultList.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "selectUp");
        resultList.getActionMap().put("selectUp", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The list is disabled while loading, so the keys do nothing then; with no
                // selection the index is -1, which fails index > 0, so Up does nothing.
                if (resultList.isEnabled()) {
                    int index = resultList.getSelectedIndex();
                    if (index > 0) {
                        resultList.setSelectedIndex(index - 1);
                    }
                }
            }
        });
        resultList.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "selectDown");
        resultList.getActionMap().put("selectDown", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (resultList.isEnabled()) {
                    int index = resultList.getSelectedIndex();
                    // With no selection, -1 passes the check and Down selects the first entry;
                    // with 3 entries and index 2, 2 < 2 fails and the last entry stays selected.
                    if (index < resultList.getModel().getSize() - 1) {
                        resultList.setSelectedIndex(index + 1);
                    }
                }
            }
        });
        addContentFilter();
        reloadContent();
    }
    
    /**
     * Called from a SwingWorker's background thread, not the event thread.
     */
    abstract List<T> findContent();
    
    abstract String getEntryTitle(T entity);
    
    abstract Icon getEntryIcon(T entity);
    
    abstract ContentFilter createContentFilter(ContentSelectorFactory factory);
    
    /**
     * The type whose IDs {@link #filter(List, MTQueryResult)} reads; needed only by subclasses
     * that filter by IDs.
     */
    Class<T> getContentType() {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Keeps the entries whose IDs are given; subclasses override this or
     * {@link #filter(List, MTQueryResult)}.
     */
    List<T> filter(List<T> all, List<Long> ids) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Keeps the entries that the filter query returned.
     */
    List<T> filter(List<T> all, MTQueryResult result) {
        // Reads the IDs of getContentType's type from the query result; a subclass that overrides
        // neither getContentType nor filter(List, List) makes this throw.
        return filter(all, result.getIDs(getContentType()));
    }
    
    public Context getContext() {
        return this.context;
    }
    
    public MTQuery getQuery() {
        return this.query;
    }
    
    List<T> getUnfilteredContent() {
        // Callers get a read-only view, so they cannot change the list that filtering and reset
        // use.
        return this.unfiltered == null ? Collections.emptyList() : Collections.unmodifiableList(unfiltered);
    }
    
    public List<T> getSelectedContent() {
        return this.resultList.getSelectedValuesList();
    }

    @Override
    public Optional<T> getSingleSelectedContent() {
        // getSelectedValuesList is in list order, so with several entries selected this is the
        // topmost one.
        return this.getSelectedContent().stream().findFirst();
    }

    public boolean isContentChosen() {
        return contentChosen;
    }

    public boolean isContentSelected() {
        return !this.resultList.getSelectedValuesList().isEmpty();
    }
    
    public JPanel getSelectorUI() {
        return this;
    }
    
    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }
    
    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }
    
    void reset() {
        // Shows every loaded entry again, used when the filter stops filtering.
        this.setContent(this.unfiltered);
    }
    
    @SuppressWarnings("unchecked")
    void setContent(List<T> content) {
        // A fresh model per call; if content is empty the enabled state is left as it was, so
        // after reloadContent an empty result stays disabled with nothing selected.
        DefaultListModel<T> model = new DefaultListModel();
        content.stream().forEach(entity -> {
            model.addElement(entity);
        });
        this.resultList.setModel(model);
        if (!model.isEmpty()) {
            this.resultList.setEnabled(true);
            // Selecting index 0 already fires a change through the selection listener; the
            // fireChange below still fires, so listeners can see two events for one update.
            this.resultList.setSelectedIndex(0);
        }
        fireChange();
    }
    
    private void fireChange() {
        ChangeEvent evt = new ChangeEvent(this);
        // listenerList is the listener list inherited from JComponent.
        for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) {
            l.stateChanged(evt);
        }
    }
    
    @SuppressWarnings({"unchecked", "serial"})
    private void reloadContent() {
        // Clearing and disabling the list keeps the key actions from acting on stale entries until
        // the load completes.
        this.resultList.setModel(new DefaultListModel<>());
        this.resultList.setEnabled(false);
        new SwingWorker<List<T>, Void>() {
            @Override
            protected List<T> doInBackground() throws Exception {
                List<T> content = findContent();
                if (sortByTitle) {
                    // Sorts a copy so the list returned by findContent is left untouched; titles
                    // compare ignoring case with null titles last, so "beta", null, "Alpha"
                    // becomes "Alpha", "beta", null.
                    content = new ArrayList<>(content);
                    content.sort(Comparator.comparing(e -> getEntryTitle(e), Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));
                }
                return content;
            }
            @Override
            protected void done() {
                try {
                    unfiltered = get();
                    // Raising the generation makes any FilterWorker started against the previous
                    // list drop its result.
                    filterGeneration++;
                    if (contentFilter != null && contentFilter.isFiltering()) {
                        new FilterWorker(contentFilter.filterContent()).execute();
                    } else {
                        setContent(unfiltered);
                    }
                } catch (Exception ex) {
                    // A failed load is rethrown unchecked on the event thread, whereas a failed
                    // filter is only logged.
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }
    
    private void addContentFilter() {
        ContentFilter filter = createContentFilter(this.factory);
        this.contentFilter = filter;
        // With no filter the panel stays empty and the list always shows the full content.
        if (null != filter) {
            JComponent c = filter.getFilterComponent();
            this.filterPanel.add(c, BorderLayout.CENTER);
            // Focus is requested after the current event finishes, once the panel is being built
            // and shown.
            SwingUtilities.invokeLater(() -> {
                filter.requestFocus();
            });
            filter.addChangeListener(evt -> {
                // Each filter change invalidates any running FilterWorker; when filtering stops,
                // the whole list is shown at once without a background step.
                filterGeneration++;
                if (filter.isFiltering()) {
                    new FilterWorker(filter.filterContent()).execute();
                } else {
                    reset();
                }
            });
        }
    }
    
    /**
     * Runs a filter query off the event thread and shows the matches only if no reload or filter
     * change happened since it was created. Workers are created on the event thread right after
     * filterGeneration is raised, so generation captures that value; after two quick changes
     * producing generations 3 and 4, worker 3's result is dropped even if it finishes last.
     */
    @SuppressWarnings({"unchecked", "serial"})
    private class FilterWorker extends SwingWorker<List<T>, Void> {

        private final MTQuery query;
        
        private final int generation = filterGeneration;
        
        public FilterWorker(MTQuery query) {
            this.query = query;
        }
        
        @Override
        protected List<T> doInBackground() throws Exception {
            // Filters whatever list unfiltered holds when the background work runs.
            return filter(unfiltered, this.query.execute());
        }

        @Override
        protected void done() {
            try {
                List<T> content = get();
                if (generation == filterGeneration) {
                    setContent(content);
                }
            } catch (ExecutionException | InterruptedException ex) {
                // On failure the list keeps the content it already shows.
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * The list sits above the filter panel; both stretch across the width, the filter panel keeps
     * its preferred height and the list takes the remaining height.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void initComponents() {

        resultScrollPane = new JScrollPane();
        resultList = new JList<>();
        filterPanel = new JPanel();

        resultList.setModel(new AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        resultScrollPane.setViewportView(resultList);

        filterPanel.setLayout(new BorderLayout());

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(resultScrollPane, GroupLayout.DEFAULT_SIZE, 236, Short.MAX_VALUE)
                    .addComponent(filterPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(resultScrollPane, GroupLayout.DEFAULT_SIZE, 227, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(filterPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
    }
}
