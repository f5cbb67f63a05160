/*
 * Mirrors a list model as a wrapping row of chips, one per non-null element, each showing the
 * viewer's title and icon beside a cancel mark. Every change event from the model rebuilds all
 * chips from scratch, so the chips follow the model's current contents and order. Each chip keeps
 * the model index it was built with and passes that index to every registered listener when
 * clicked. What a click means, such as removing the element, is up to the listeners.
 */
package se.pelrabex.mt.ui.chips;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import se.pelrabex.mt.ui.checklist.UIChecklistItemViewer;
import se.pelrabex.mt.ui.internal.UIIconStore;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.layouts.UIWrappedLayout;

/**
 * Shows the elements of a list model as chips (icon, title and a remove mark) that wrap over as
 * many rows as they need. Clicking a chip tells the listeners its index.
 *
 * @param <T> the type of the elements
 */
public class UIChiplist<T> extends JPanel {

    private final ListModel<T> model;
    private final UIChecklistItemViewer<T> viewer;
    private final List<IntConsumer> chipTouchedListeners = new ArrayList<>();

    public UIChiplist(ListModel<T> model, UIChecklistItemViewer<T> viewer) {
        super(new UIWrappedLayout(FlowLayout.LEFT, 4, 4));
        this.model = model;
        this.viewer = viewer;
        setOpaque(false);
        // Every kind of change triggers a full rebuild, whatever interval it names, rather than
        // updating single chips.
        model.addListDataListener(new ListDataListener() {
            @Override
            public void intervalAdded(ListDataEvent e) {
                rebuild();
            }

            @Override
            public void intervalRemoved(ListDataEvent e) {
                rebuild();
            }

            @Override
            public void contentsChanged(ListDataEvent e) {
                rebuild();
            }
        });
        // Builds chips for elements already in the model, since the listener only reacts to later
        // changes.
        rebuild();
    }

    /**
     * @param listener receives the index of a chip that was clicked
     */
    public void addChipTouchedListener(IntConsumer listener) {
        chipTouchedListeners.add(listener);
    }

    private void rebuild() {
        removeAll();
        for (int i = 0; i < model.getSize(); i++) {
            T element = model.getElementAt(i);
            // Null elements get no chip, but the loop index is still passed on, so a chip reports
            // its model index: with elements A, null, B, the chip for B reports 2.
            if (element != null) {
                add(createChip(i, element));
            }
        }
        // Needed after removeAll and add so the layout computes the new rows and the old chips
        // disappear from the screen.
        revalidate();
        repaint();
    }

    private JPanel createChip(int index, T element) {
        JPanel chip = new JPanel(new BorderLayout(4, 0));
        chip.setBackground(UIColorScheme.PELRABEX_GRAY_LIGHT);
        chip.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(UIColorScheme.PELRABEX_BORDER_COLOR),
                BorderFactory.createEmptyBorder(2, 6, 2, 6)));
        chip.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        JLabel title = new JLabel(viewer.getTitle(element), viewer.getIcon(element), JLabel.LEFT);
        title.setForeground(UIColorScheme.PELRABEX_TEXT_COLOR);
        chip.add(title, BorderLayout.CENTER);
        chip.add(new JLabel(UIIconStore.getTinyIcon("cancel")), BorderLayout.EAST);
        chip.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Iterates over a copy so a listener that adds another listener during dispatch
                // does not disturb the loop.
                for (IntConsumer l : new ArrayList<>(chipTouchedListeners)) {
                    l.accept(index);
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                chip.setBackground(UIColorScheme.PELRABEX_SELECTION);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                chip.setBackground(UIColorScheme.PELRABEX_GRAY_LIGHT);
            }
        });
        return chip;
    }
}
