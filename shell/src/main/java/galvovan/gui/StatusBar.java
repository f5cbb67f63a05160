package galvovan.gui;

import java.awt.FlowLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * The bar at the bottom of a window that shows icons, texts and small components side by side.
 * Texts and components are shown under a name; showing another one under the same name replaces
 * it.
 */
public class StatusBar extends JPanel {

    private final Map<String, JComponent> named = new LinkedHashMap<>();
    private final Map<Icon, JLabel> icons = new LinkedHashMap<>();

    public StatusBar() {
        super(new FlowLayout(FlowLayout.LEFT, 8, 2));
        setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getColor("Separator.foreground")));
    }

    public void showIcon(Icon icon) {
        if (!icons.containsKey(icon)) {
            JLabel label = new JLabel(icon);
            icons.put(icon, label);
            add(label);
            refresh();
        }
    }

    /**
     * Shows the text under the name.
     */
    public void showText(String name, String text) {
        showComponent(name, new JLabel(text));
    }

    /**
     * Shows the component under the name.
     */
    public void showComponent(String name, JComponent component) {
        JComponent old = named.put(name, component);
        if (old != null) {
            remove(old);
        }
        add(component);
        refresh();
    }

    private void refresh() {
        revalidate();
        repaint();
    }
}
