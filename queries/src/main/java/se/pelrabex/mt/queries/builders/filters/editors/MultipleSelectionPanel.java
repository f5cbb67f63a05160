/*
 * Builds a scrollable column of check boxes, one per available value, with buttons to tick all or
 * none. The boxes map keeps insertion order, so every report to setSelected lists the ticked
 * values in the order of the available list. A click on one box reports once, and the two buttons
 * change all boxes first and then report once.
 */
package se.pelrabex.mt.queries.builders.filters.editors;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jdesktop.swingx.HorizontalLayout;
import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.mt.queries.builders.QueryBuilderImpl;
import se.pelrabex.mt.queries.ui.Babel;

/**
 * Popup content with one check box per value. Every tick or untick reports the values that are
 * ticked, in the order of the available values.
 *
 * @param <T> the type of the values
 */
public abstract class MultipleSelectionPanel<T> extends JPanel {

    /**
     * Insertion order follows the available list; values are the keys, so equal values share one
     * entry.
     */
    private final Map<T, JCheckBox> boxes = new LinkedHashMap<>();

    public MultipleSelectionPanel(List<T> available, List<T> selected) {
        super(new BorderLayout());
        JPanel content = new JPanel(new VerticalLayout());
        for (T value : available) {
            JPanel row = new JPanel(new HorizontalLayout());
            // Starts ticked when selected holds an equal value, compared with equals.
            JCheckBox box = new JCheckBox(getName(value), selected.contains(value));
            box.setFont(QueryBuilderImpl.CONTROL_FONT);
            // The action listener fires on a user click, not when setAll calls setSelected on the
            // box.
            box.addActionListener(evt -> setSelected(getSelection()));
            Icon icon = getIcon(value);
            // A null icon leaves the row with only the check box.
            if (icon != null) {
                JLabel iconLabel = new JLabel(icon);
                iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
                row.add(iconLabel);
            }
            row.add(box);
            content.add(row);
            boxes.put(value, box);
        }
        JScrollPane scrollPane = new JScrollPane(content);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // Each scroll step moves 20 pixels.
        scrollPane.getVerticalScrollBar().setUnitIncrement(20);
        add(scrollPane, BorderLayout.CENTER);
        // A long list is limited to a height that fits a popup.
        Dimension pref = scrollPane.getPreferredSize();
        // The width gets 20 extra pixels and the height is capped: content 650 high gets 400,
        // content 300 high keeps 300.
        scrollPane.setPreferredSize(new Dimension(pref.width + 20, Math.min(pref.height, 400)));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEADING));
        buttons.add(new JButton(new AbstractAction(Babel.getInstance().getString("MultipleSelectionPanel.selectAll")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                setAll(true);
            }
        }));
        buttons.add(new JButton(new AbstractAction(Babel.getInstance().getString("MultipleSelectionPanel.selectNone")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                setAll(false);
            }
        }));
        add(buttons, BorderLayout.SOUTH);
    }

    protected abstract String getName(T value);

    protected abstract Icon getIcon(T value);

    /**
     * Told the values that are ticked after each change.
     */
    protected abstract void setSelected(List<T> selected);

    private List<T> getSelection() {
        List<T> result = new ArrayList<>();
        boxes.forEach((value, box) -> {
            if (box.isSelected()) {
                result.add(value);
            }
        });
        return result;
    }

    private void setAll(boolean selected) {
        // setSelected on a box fires no action event, so no report is made per box; the single
        // report follows.
        boxes.values().forEach(box -> box.setSelected(selected));
        setSelected(getSelection());
    }
}
