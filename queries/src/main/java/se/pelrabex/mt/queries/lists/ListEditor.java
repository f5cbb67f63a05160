/*
 * Shows a list's title field, its filters as sequences of steps, and a result preview, and keeps
 * an unsaved flag that change listeners are told about. Filter edits flow one way: the add and
 * remove actions call the model, and the model listener then updates the visible list model,
 * selects a new filter and marks the page unsaved. The preview and the save both regenerate the
 * list's script from the model's filters when the list is UI-generated and has at least one
 * filter. The model listener stays registered until dispose removes it.
 */
package se.pelrabex.mt.queries.lists;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.storage.TypeHelper;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * Editor page of a custom relation (a list run on an object or model): its title, the filters
 * (sequences of relation steps) it is made of, and a preview of its result on a chosen object.
 * A filter can be added after another one, copying its start, or removed. Saving writes the
 * title, the script generated from the filters and the chosen columns to the list.
 */
public class ListEditor extends JPanel implements Page<MTList> {

    private final ListEditorModel model;
    private final JTextField titleField = new JTextField(30);
    private final DefaultListModel<ListEditorModel.Sequence> filtersModel = new DefaultListModel<>();
    private final JList<ListEditorModel.Sequence> filtersList = new JList<>(filtersModel);
    private final ListResults results;
    private final ListEditorModelListener modelListener;
    private final Action addAction;
    private final Action removeAction;
    private MTLanguage language;
    /**
     * Starts true; setSaved fires a change only when the value actually flips, so repeated edits
     * notify once.
     */
    private boolean saved = true;
    private MTRemoteChangeHandler remoteChangeHandler;

    public ListEditor(ListEditorModel model, DrawableIconFactory iconFactory, WidgetFactory widgets,
            TypeHelper typeHelper, MTStore store, ContentSelectorFactory contentSelector, Shell shell,
            AttributeHelper attributeHelper) {
        super(new BorderLayout());
        this.model = model;
        this.language = store.getCurrentLanguage();
        MTList list = model.getList();

        JPanel header = new JPanel(new BorderLayout(10, 0));
        header.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JLabel titleLabel = new JLabel(Babel.getInstance().getString("ListEditor.title"));
        titleLabel.setFont(titleLabel.getFont().deriveFont(16f));
        titleField.setFont(titleField.getFont().deriveFont(16f));
        // Set before the document listener is added, so loading the title does not mark the page
        // unsaved.
        titleField.setText(Objects.toString(list.getTitle(language), ""));
        titleField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                setSaved(false);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                setSaved(false);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                setSaved(false);
            }
        });
        header.add(titleLabel, BorderLayout.WEST);
        header.add(titleField, BorderLayout.CENTER);
        add(header, BorderLayout.NORTH);

        filtersList.setCellRenderer(new UIListCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                ListEditorModel.Sequence sequence = (ListEditorModel.Sequence) value;
                // Example: a sequence named A with parts p and q renders as "A: p, q", using each
                // part's toString.
                String steps = sequence.getParts().stream().map(Object::toString).collect(Collectors.joining(", "));
                label.setText(sequence.getName() + ": " + steps);
                label.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/graph_connection_directed.png")));
            }
        });
        addAction = new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/plus.png"))) {
            {
                putValue(Action.SHORT_DESCRIPTION, Babel.getInstance().getString("ListEditor.addFilter"));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                ListEditorModel.Sequence previous = filtersList.getSelectedValue();
                // With nothing selected, the new filter follows the last one; updateActions keeps
                // this action disabled while there are no filters, so the index size - 1 is never
                // -1 here.
                model.addNewFilter(previous == null ? filtersModel.get(filtersModel.size() - 1) : previous);
            }
        };
        removeAction = new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/trash.png"))) {
            {
                putValue(Action.SHORT_DESCRIPTION, Babel.getInstance().getString("ListEditor.removeFilter"));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // Each removal goes through the model; the rows disappear only when filterRemoved
                // comes back.
                filtersList.getSelectedValuesList().forEach(model::removeFilter);
            }
        };
        filtersList.addListSelectionListener(evt -> updateActions());
        model.addListEditorModelListener(modelListener = new ListEditorModelListener() {
            @Override
            public void filterAdded(ListEditorModel.Sequence filter, ListEditorModel.Sequence previous, boolean created) {
                int index = model.indexOfFilter(filter);
                // A filter the model cannot place (index -1) is appended at the end. Selecting it
                // also fires the selection listener, which refreshes the actions.
                filtersModel.add(index < 0 ? filtersModel.size() : index, filter);
                filtersList.setSelectedValue(filter, true);
                setSaved(false);
            }

            @Override
            public void filterRemoved(ListEditorModel.Sequence filter) {
                filtersModel.removeElement(filter);
                setSaved(false);
                updateActions();
            }
        });
        // Filters already in the model are copied in directly, without passing through
        // filterAdded, so they do not mark the page unsaved.
        model.getFilters().forEach(filtersModel::addElement);

        UIToolBar toolbar = new UIToolBar(SwingConstants.HORIZONTAL);
        toolbar.addLeft(addAction);
        toolbar.addLeft(removeAction);
        JPanel filtersPanel = new JPanel(new BorderLayout());
        JLabel filtersLabel = new JLabel(Babel.getInstance().getString("ListEditor.filters"));
        filtersLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        JPanel filtersHeader = new JPanel(new BorderLayout());
        filtersHeader.add(filtersLabel, BorderLayout.WEST);
        filtersHeader.add(toolbar, BorderLayout.EAST);
        filtersPanel.add(filtersHeader, BorderLayout.NORTH);
        filtersPanel.add(new JScrollPane(filtersList), BorderLayout.CENTER);

        results = new ListResults(store, shell, contentSelector, attributeHelper) {
            @Override
            public void stateChanged() {
                // Any state change reported by the preview counts as an unsaved edit.
                setSaved(false);
            }

            @Override
            public void updateResults() {
                // The preview runs the script of the filters as they are now.
                if (model.getList().isUIGenerated() && model.getFilterCount() > 0) {
                    model.getList().setScript(model.generateScript());
                }
            }

            @Override
            public MTList getList() {
                return model.getList();
            }

            @Override
            public boolean isCompilable() {
                return model.getList().isCompilable();
            }
        };
        String actionObject = Objects.toString(list.getActionObject(), "");
        // An action object with the prefix s@ is looked up without it; for example, s@abc becomes
        // abc. An absent one becomes an empty string.
        if (actionObject.startsWith("s@")) {
            actionObject = actionObject.substring(2);
        }
        results.update(typeHelper.getSymbolTypeOrUnknown(actionObject));

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, filtersPanel, results);
        split.setResizeWeight(0.3);
        split.setBorder(BorderFactory.createEmptyBorder());
        add(split, BorderLayout.CENTER);
        updateActions();
        // Any setSaved(false) reached while building the page, for example through the preview's
        // callbacks, is undone here without a change event, so a freshly opened page counts as
        // saved.
        saved = true;
    }

    @Override
    public MTList getContent() {
        return model.getList();
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public String getTitle() {
        String title = titleField.getText();
        // A blank or whitespace-only title shows the untitled text instead.
        return title.isBlank() ? Babel.getInstance().getString("ListEditor.untitled") : title;
    }

    @Override
    public Icon getIcon(int dimension) {
        // The size goes into the icon path, so 24 asks for the t24 icon set.
        return new HiDpiIcon(URLS.createURL("icon:t" + dimension + "/graph_connection_directed.png"));
    }

    @Override
    public void setLanguage(MTLanguage language) {
        // A title typed in the earlier language is kept for it until saved.
        if (!saved) {
            // The edited text is stored on the list under the old language before the field is
            // reloaded, so switching does not lose it; it is persisted only by a later save.
            model.getList().setTitle(this.language, titleField.getText());
        }
        this.language = language;
        // setText fires the document listener, which would mark the page unsaved; the flag is put
        // back to what it was, and listeners are told once through fireChange.
        boolean wasSaved = saved;
        titleField.setText(Objects.toString(model.getList().getTitle(language), ""));
        saved = wasSaved;
        fireChange();
    }

    @Override
    public boolean canClose() {
        return true;
    }

    @Override
    public boolean isSaved() {
        return saved;
    }

    /**
     * Saves in the calling thread; a change made by someone else is passed to the handler, if
     * one is set, and the save then fails.
     */
    @Override
    public Callable<Boolean> getSaveCallable() {
        return () -> {
            MTList list = model.getList();
            // Only the current language's title is set here, trimmed; titles typed in other
            // languages were stored by setLanguage.
            list.setTitle(language, titleField.getText().trim());
            if (list.isUIGenerated() && model.getFilterCount() > 0) {
                list.setScript(model.generateScript());
            }
            try {
                // On a RuntimeException the page stays unsaved and the callable returns false; the
                // handler, when set, is given the exception.
                list.save();
            } catch (RuntimeException ex) {
                if (remoteChangeHandler != null) {
                    remoteChangeHandler.unknownError(ex);
                }
                return false;
            }
            // Fires a change only if the page was unsaved.
            setSaved(true);
            return true;
        };
    }

    @Override
    public void dispose() {
        // Without this the model would keep calling into a closed page.
        model.removeListEditorModelListener(modelListener);
    }

    @Override
    public void addChangeListener(ChangeListener cl) {
        // Uses the listener list inherited from JComponent, which fireChange reads.
        listenerList.add(ChangeListener.class, cl);
    }

    @Override
    public void removeChangeListener(ChangeListener cl) {
        listenerList.remove(ChangeListener.class, cl);
    }

    @Override
    public boolean setRemoteChangeHandler(MTRemoteChangeHandler handler) {
        this.remoteChangeHandler = handler;
        return true;
    }

    private void updateActions() {
        // A filter is added after the chosen one, so at least one filter must exist; the last one
        // cannot be removed.
        addAction.setEnabled(!filtersModel.isEmpty());
        // Example: with three filters and two selected, 3 > 2, so remove is enabled; with all
        // three selected it is disabled, so this action never removes the last filter.
        removeAction.setEnabled(!filtersList.isSelectionEmpty() && filtersModel.size() > filtersList.getSelectedIndices().length);
    }

    private void setSaved(boolean saved) {
        if (this.saved != saved) {
            this.saved = saved;
            fireChange();
        }
    }

    /**
     * Listeners are called synchronously on the calling thread, with this page as the source.
     */
    private void fireChange() {
        ChangeEvent evt = new ChangeEvent(this);
        for (ChangeListener cl : listenerList.getListeners(ChangeListener.class)) {
            cl.stateChanged(evt);
        }
    }
}
