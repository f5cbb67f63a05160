/*
 * Lets the user choose between the filter's walk order and a manual order of the models the filter
 * selects. Every change goes into the shared filter at once and is reported to the change
 * listener. The radio buttons switch the filter's manual flag, and the arrow buttons move the
 * selected row and store the list's order as model UUIDs. The list is filled on a worker thread
 * from the filter's selected content and merged with the stored order. The flag and order at
 * construction are kept as the baseline for isChanged.
 */
package se.pelrabex.mt.publish.report.editor.filter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.graph.ModelOrderGenerator;
import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.publish.report.IconHelper;
import se.pelrabex.mt.publish.report.StoreHelper;
import se.pelrabex.mt.publish.report.settings.SettingsInfoPart;
import se.pelrabex.mt.publish.report.settings.filter.FilterPart;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Chooses the order of the models in the report: the walk from the start model, or an order that
 * the user sets by moving the selected models up and down. Changes go to the filter at once.
 */
public class ModelOrderPanel extends JPanel {

    private final FilterPart filter;
    private final IconHelper iconHelper;
    private final ChangeListener changeListener;
    private final boolean initialManuallySorted;
    /**
     * A copy of the stored order taken at construction, so later writes to the filter leave this
     * baseline as it was.
     */
    private final List<String> initialOrder;
    private final JRadioButton rbDepthFirst = new JRadioButton();
    private final JRadioButton rbManually = new JRadioButton();
    private final DefaultListModel<MTModelHeader> listModel = new DefaultListModel<>();
    private final JList<MTModelHeader> list = new JList<>(listModel);
    private final JButton btnUp;
    private final JButton btnDown;

    public ModelOrderPanel(FilterPart filter, SettingsInfoPart infoPart, ContentSelectorFactory csf,
            StoreHelper storeHelper, IconHelper iconHelper, ModelOrderGenerator modelOrderGenerator,
            ChangeListener changeListener) {
        super(new BorderLayout());
        this.filter = filter;
        this.iconHelper = iconHelper;
        this.changeListener = changeListener;
        this.initialManuallySorted = filter.isManuallySorted();
        this.initialOrder = new ArrayList<>(filter.getManuallySortedModelUUIDs());

        rbDepthFirst.setText(Babel.getInstance().getString("ModelOrderPanel.depthFirst"));
        rbManually.setText(Babel.getInstance().getString("ModelOrderPanel.manually"));
        ButtonGroup group = new ButtonGroup();
        group.add(rbDepthFirst);
        group.add(rbManually);
        // Both buttons are set before any listener is added, so this setup writes nothing to the
        // filter and fires no change.
        rbManually.setSelected(filter.isManuallySorted());
        rbDepthFirst.setSelected(!filter.isManuallySorted());
        // Only the manual button has a listener, and a switch in the group toggles it either way,
        // so this runs for both directions. Switching to manual stores the list as shown as the
        // manual order. Switching away only clears the flag and leaves the stored UUIDs as they
        // were.
        rbManually.addItemListener(e -> {
            filter.setManuallySorted(rbManually.isSelected());
            storeOrder();
            updateEnabled();
            fireChange();
        });

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(l, value, index, isSelected, cellHasFocus);
                if (value instanceof MTModelHeader) {
                    MTModelHeader model = (MTModelHeader) value;
                    label.setText(model.getTitle());
                    // Each row shows the model's title and the icon for its type at size 16.
                    label.setIcon(ModelOrderPanel.this.iconHelper.getIcon(model.getType(), 16));
                }
                return label;
            }
        });
        // Selection changes re-enable the arrows: up needs a row above the selected one, and down
        // needs a row below it.
        list.addListSelectionListener(e -> updateEnabled());

        btnUp = new JButton(new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:o24/arrow_up.png"))) {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                move(-1);
            }
        });
        btnDown = new JButton(new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:o24/arrow_down.png"))) {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                move(1);
            }
        });

        JPanel options = new JPanel(new FlowLayout(FlowLayout.LEADING));
        options.add(rbDepthFirst);
        options.add(rbManually);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEADING));
        buttons.add(btnUp);
        buttons.add(btnDown);
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        add(options, BorderLayout.NORTH);
        add(new JScrollPane(list), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        // Sets the enabled state before the list is filled. The reload finishes later and calls
        // updateEnabled again.
        updateEnabled();

        // The selected models may change in the models tab, so the list is rebuilt whenever this
        // tab is shown.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                reload();
            }
        });
        // Fills the list now, as well as on each later show.
        reload();
    }

    public boolean isChanged() {
        // Counts as changed whenever the stored UUID list differs, even when the flag is back at
        // its initial value.
        return initialManuallySorted != filter.isManuallySorted()
                || !initialOrder.equals(filter.getManuallySortedModelUUIDs());
    }

    private void fireChange() {
        changeListener.stateChanged(new ChangeEvent(this));
    }

    private void updateEnabled() {
        boolean manual = rbManually.isSelected();
        list.setEnabled(manual);
        int index = list.getSelectedIndex();
        // With no selection the index is -1, which disables both arrows. With three rows, index 0
        // allows only down and index 2 allows only up.
        btnUp.setEnabled(manual && index > 0);
        btnDown.setEnabled(manual && index >= 0 && index < listModel.size() - 1);
    }

    private void move(int step) {
        int index = list.getSelectedIndex();
        int target = index + step;
        // Ignores moves with no selection or past either end. For example, up from index 0 gives a
        // target of -1 and does nothing.
        if (index < 0 || target < 0 || target >= listModel.size()) {
            return;
        }
        // Removing the row and inserting it at the target swaps the model with its neighbour. The
        // selection follows the model, so repeated clicks keep moving the same one.
        MTModelHeader model = listModel.remove(index);
        listModel.add(target, model);
        list.setSelectedIndex(target);
        // Stores the new order before notifying, so the listener already sees the updated filter.
        storeOrder();
        fireChange();
    }

    /**
     * The manual order is kept as the UUIDs of the listed models, top first.
     */
    private void storeOrder() {
        // In walk order the stored UUIDs are left untouched, so a later switch back to manual
        // starts from the list as shown.
        if (rbManually.isSelected()) {
            List<String> uuids = new ArrayList<>();
            for (int i = 0; i < listModel.size(); i++) {
                uuids.add(listModel.get(i).getUUID());
            }
            filter.setManuallySortedModelUUIDs(uuids);
        }
    }

    /**
     * Lists the selected models: those in the stored manual order first, in that order, then the
     * rest in query order.
     */
    private void reload() {
        // The query on the selected content runs on a worker thread. Only done touches the list
        // model, and it runs on the event thread.
        new SwingWorker<List<MTModelHeader>, Object>() {
            @Override
            protected List<MTModelHeader> doInBackground() throws Exception {
                // Keyed by UUID in query order. A duplicate UUID keeps its first position but
                // takes the later header.
                Map<String, MTModelHeader> selected = new LinkedHashMap<>();
                MTIterator<MTModelHeader> it = filter.getSelectedContent().execute().getHeaderIterator(MTModelHeader.class);
                while (it.hasNext()) {
                    MTModelHeader model = it.next();
                    selected.put(model.getUUID(), model);
                }
                List<MTModelHeader> ordered = new ArrayList<>();
                // Stored order first. For example, stored A, X, C with query results C, B, A gives
                // A, C, B: X is no longer selected, so it is skipped, and B is appended.
                for (String uuid : filter.getManuallySortedModelUUIDs()) {
                    MTModelHeader model = selected.remove(uuid);
                    if (model != null) {
                        ordered.add(model);
                    }
                }
                ordered.addAll(selected.values());
                return ordered;
            }

            @Override
            protected void done() {
                // get rethrows any failure of the query. The list then keeps its previous rows,
                // and the failure is only logged.
                try {
                    List<MTModelHeader> models = get();
                    listModel.clear();
                    for (MTModelHeader model : models) {
                        listModel.addElement(model);
                    }
                    updateEnabled();
                } catch (Exception ex) {
                    Logger.getLogger(ModelOrderPanel.class.getName()).log(Level.WARNING, "Failed to list the selected models", ex);
                }
            }
        }.execute();
    }
}
