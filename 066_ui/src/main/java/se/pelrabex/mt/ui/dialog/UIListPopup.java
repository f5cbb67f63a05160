/*
 * Popup showing a single-selection list in a scroll pane that reports the chosen index and value
 * to a callback. A double-click on an item calls close(true), and both the confirm and hide paths
 * run onConfirm, which calls the callback only when something is selected. The built-in renderer
 * takes the text and icon of Action values; setCellRenderer can replace it for other value types.
 */
package se.pelrabex.mt.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.BiConsumer;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

/**
 * A popup that hosts a simple list which can invoke a callback with the user's
 * selection.
 *
 * @param <T> type for values in the list. The type defines the renderer in the
 *            popup's list.
 */
public class UIListPopup<T> extends UIPopup {

    private final JList<T> list;
    /**
     * May be null, in which case a selection is never reported.
     */
    private final BiConsumer<Integer, T> onSelection;

    public UIListPopup(Window parent, ListModel<T> model,
                       BiConsumer<Integer, T> onSelection) {
        super(parent, false, true);
        this.list = new JList<>(model);
        this.list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.onSelection = onSelection;

        setLayout(new BorderLayout());

        JScrollPane sp = new JScrollPane(
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        sp.setViewportView(list);

        add(sp, BorderLayout.CENTER);

        list.setCellRenderer(new UIListPopupRenderer<T>() {
            @Override
            public void updateRendererComponent(int index, JLabel label, T value) {
                // Only Action values are filled in; for other types this override leaves the label
                // unchanged.
                if (value instanceof Action action) {
                    label.setText((String) action.getValue(Action.NAME));
                    label.setIcon((Icon) action.getValue(Action.SMALL_ICON));
                }
            }
        });

        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    int idx = list.locationToIndex(e.getPoint());
                    // locationToIndex returns the nearest item even for a click in the empty area
                    // below the last one, so the cell-bounds check makes only a click on an actual
                    // item close the popup.
                    if (idx != -1 && list.getCellBounds(idx, idx).contains(e.getPoint())) {
                        close(true);
                    }
                }
            }
        });
    }

    @Override
    protected void onConfirm() {
        // The index and value are read from the same single selection, so they always describe one
        // item.
        if (onSelection != null && list.getSelectedValue() != null) {
            onSelection.accept(list.getSelectedIndex(), list.getSelectedValue());
        }
    }

    @Override
    protected void onCancel() {
        // no action
    }

    @Override
    protected void onHide() {
        // Hiding the popup also reports the current selection, the same as confirming.
        onConfirm();
    }

    public ListModel<T> getModel() {
        return list.getModel();
    }

    /**
     * Replaces the Action-aware renderer installed in the constructor.
     */
    public void setCellRenderer(ListCellRenderer<T> renderer) {
        list.setCellRenderer(renderer);
    }
}
