package se.pelrabex.mt.ui;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListModel;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A titled column of check boxes, one for each element of a list model.
 */
public class UICheckList extends JPanel {

    /**
     * Gives the text of an element.
     */
    public interface Formatter {

        String toString(Object obj);
    }

    private final JPanel boxes = new JPanel();
    private final List<JCheckBox> checkBoxes = new ArrayList<>();
    private final List<Object> items = new ArrayList<>();
    private Formatter formatter = obj -> obj == null ? "" : obj.toString();
    private ListModel<?> model;

    /**
     * @param title the title above the check boxes
     * @param icon the icon of the title, may be null
     */
    public UICheckList(String title, Icon icon) {
        super(new BorderLayout(0, 4));
        setOpaque(false);
        JLabel lblTitle = new JLabel(title, icon, JLabel.LEFT);
        lblTitle.setForeground(UIColorScheme.PELRABEX_TEXT_COLOR);
        boxes.setLayout(new BoxLayout(boxes, BoxLayout.Y_AXIS));
        boxes.setOpaque(false);
        boxes.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));
        add(lblTitle, BorderLayout.NORTH);
        add(boxes, BorderLayout.CENTER);
    }

    public void setFormatter(Formatter formatter) {
        this.formatter = formatter;
        rebuild();
    }

    /**
     * Shows one unchecked box for each element of the model.
     */
    public void setModel(ListModel<?> model) {
        this.model = model;
        rebuild();
    }

    private void rebuild() {
        boxes.removeAll();
        checkBoxes.clear();
        items.clear();
        if (model != null) {
            for (int i = 0; i < model.getSize(); i++) {
                Object item = model.getElementAt(i);
                JCheckBox cb = new JCheckBox(formatter.toString(item));
                cb.setOpaque(false);
                items.add(item);
                checkBoxes.add(cb);
                boxes.add(cb);
            }
        }
        boxes.add(Box.createVerticalGlue());
        revalidate();
        repaint();
    }

    /**
     * @return the checked elements, in model order
     */
    public List getSelectedItems() {
        List<Object> selected = new ArrayList<>();
        for (int i = 0; i < checkBoxes.size(); i++) {
            if (checkBoxes.get(i).isSelected()) {
                selected.add(items.get(i));
            }
        }
        return selected;
    }

    /**
     * Unchecks every box.
     */
    public void reset() {
        checkBoxes.forEach(cb -> cb.setSelected(false));
    }

    /**
     * Unchecks every box.
     */
    public void clear() {
        reset();
    }
}
