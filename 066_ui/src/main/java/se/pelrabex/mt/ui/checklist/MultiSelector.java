/*
 * Wraps an EntitySelector table in a panel, with a title label above, the table in a scroll pane
 * and a filter field below, and offers it as a content selector whose content is the selected
 * entities. Construction starts the first load. Each change to the filter text filters the table,
 * and change events from the table are fired again from this panel to its own listeners. Selection
 * reads and writes go straight to the selector.
 */
package se.pelrabex.mt.ui.checklist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.ui.search.UITableFilterField;
import se.pelrabex.mt.ui.text.UIDocumentAdapter;

public class MultiSelector<ID, T> extends JPanel implements ContentSelector<List<T>> {
    private final String title;
    private final Icon icon;
    private final JScrollPane scrollPane;
    private final JTextField filterTextField;
    private EntitySelector<ID, T> selector;
    private EntitySelector.LoadWorker loadWorker;
    /**
     * Set only by the first constructor; the constructor that takes a ready selector leaves it
     * null.
     */
    private UIChecklistDataSource<ID, T> dataSource;


    public MultiSelector(UIChecklistDataSource<ID, T> dataSource, UIChecklistItemViewer<T> viewer, String title, Icon icon) {
        this.dataSource = dataSource;
        this.selector = new EntitySelector(dataSource, viewer);
        this.scrollPane = new JScrollPane();
        this.filterTextField = new UITableFilterField();
        this.title = title;
        this.icon = icon;
        initComponents();
    }

    public MultiSelector(EntitySelector selector, String title, Icon icon) {
        this.selector = selector;
        this.scrollPane = new JScrollPane();
        this.filterTextField = new UITableFilterField();
        this.title = title;
        this.icon = icon;
        initComponents();
    }

    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }

    @Override
    public JPanel getSelectorUI() {
        return this;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Icon getTinyIcon(boolean b) {
        return icon;
    }

    @Override
    public Icon getMediumIcon(boolean b) {
        return icon;
    }

    @Override
    public void setAllSelected() {
    }

    @Override
    public boolean isContentSelected() {
        return true;
    }

    public String getSelectedContentRepresentation() {
        return "";
    }

    @Override
    public void setNoneSelected() {
        // Clearing the text fires the document listener, which filters with an empty string, so
        // the full list is back before the selection is cleared.
        filterTextField.setText("");
        selector.clearSelected();
    }

    @Override
    public List<T> getSelectedContent() {
        return selector.getSelectedEntities();
    }

    public void setPreSelected(Collection<T> preSelected) {
        selector.preSelectEntities(preSelected);
    }

    public void removeSelected(Collection<T> selected) {
        selector.removeEntities(selected);
    }

    /**
     * The new worker is stored, so getLoadWorker returns the most recently started one.
     */
    public void load() {
        loadWorker = selector.load();
    }

    /**
     * Returns the worker from the latest load, whether the constructor or load started it.
     */
    public EntitySelector.LoadWorker getLoadWorker() {
        return loadWorker;
    }

    public void load(List<T> selectedEntities) {
        ExecutorService exec = Executors.newSingleThreadExecutor();
        exec.execute(() -> {
            var selectedEntityIds = new ArrayList<ID>();
            for (T entity : selectedEntities) {
                selectedEntityIds.add(dataSource.getIDFromItem(entity));
            }
        });
        exec.shutdown();
    }

    /**
     * Events carry this panel as their source, not the inner selector, and reach only listeners
     * added through addChangeListener.
     */
    protected void fireChange() {
        ChangeEvent evt = new ChangeEvent(this);
        for (ChangeListener cl : listenerList.getListeners(ChangeListener.class)) {
            cl.stateChanged(evt);
        }
    }


    private void initComponents() {
        scrollPane.setViewportView(selector);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // The first load starts during construction, so getLoadWorker is non-null once a
        // constructor returns.
        loadWorker = selector.load();
        selector.addChangeListener(e -> fireChange());
        filterTextField.getDocument().addDocumentListener(new UIDocumentAdapter() {
            @Override
            protected void onChange(DocumentEvent e) {
                // Runs on each document change the adapter reports, so every edit filters the
                // table again.
                selector.filter(filterTextField.getText());
            }
        });
        // Title pinned to the top with a 30 px gap below, the scroll pane on its own row, the
        // filter field stretched across underneath, and a 10 px bottom inset.
        MigLayout layout = new MigLayout("insets 0 0 10px 0");
        // This local label hides the title field; getTitle supplies its text.
        JLabel title = new JLabel(getTitle());

        setLayout(layout);
        add(title, "north, gapbottom 30");
        add(scrollPane, "wrap");
        add(filterTextField, "growx");

    }


}
