/*
 * Builds a bordered panel that lists notifications one under another, with a bold title per
 * notification and its message below it. A close button on the right runs the caller's onClose
 * callback. When the panel is built, the ready callback gets it on the event thread, either at
 * once or later through invokeLater.
 */
package se.pelrabex.mt.gui.shellnotification;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import se.pelrabex.extensions.ui.ShellNotification;

/**
 * Shows notifications one under the other, each with its title and message, and a button that
 * closes them.
 */
public class ShellNotificationPane extends JPanel {

    /**
     * @param notifications the notifications to show
     * @param ready given the pane on the event thread once it is built
     * @param onClose run when the user closes the pane
     */
    public ShellNotificationPane(List<ShellNotification> notifications, Consumer<ShellNotificationPane> ready,
            Runnable onClose) {
        // The 8 px horizontal gap separates the list from the close button column.
        super(new BorderLayout(8, 0));
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(UIManager.getColor("Separator.foreground")),
                BorderFactory.createEmptyBorder(8, 10, 8, 6)));
        // The list is transparent so the pane's background shows through, and it stacks the labels
        // vertically.
        JPanel list = new JPanel();
        list.setOpaque(false);
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        for (ShellNotification notification : notifications) {
            JLabel title = new JLabel(notification.getTitle());
            title.setFont(title.getFont().deriveFont(Font.BOLD));
            // Only WARN notifications get the orange title and the warning icon; every other
            // category keeps the look-and-feel colours.
            if (notification.getCategory() == ShellNotification.Category.WARN) {
                title.setForeground(new Color(0xB0, 0x50, 0x00));
                title.setIcon(UIManager.getIcon("OptionPane.warningIcon"));
            }
            list.add(title);
            // A notification without a message adds only its title label.
            if (notification.getMessage() != null) {
                // The HTML wrapper lets long messages wrap and show markup.
                list.add(new JLabel("<html>" + notification.getMessage() + "</html>"));
            }
        }
        add(list, BorderLayout.CENTER);
        // The button label is the multiplication sign, drawn without a border or fill so it looks
        // like a plain close mark.
        JButton close = new JButton("\u00d7");
        close.setBorderPainted(false);
        close.setContentAreaFilled(false);
        // The button cannot take focus, so clicking it leaves the keyboard focus where it was.
        close.setFocusable(false);
        close.addActionListener(evt -> onClose.run());
        // Putting the button in the NORTH of its own panel keeps it at the top, instead of
        // stretched over the height of the list.
        JPanel closePanel = new JPanel(new BorderLayout());
        closePanel.setOpaque(false);
        closePanel.add(close, BorderLayout.NORTH);
        add(closePanel, BorderLayout.EAST);
        // Calls ready directly on the event thread and otherwise queues it there, so ready always
        // runs on the event thread.
        if (SwingUtilities.isEventDispatchThread()) {
            ready.accept(this);
        } else {
            SwingUtilities.invokeLater(() -> ready.accept(this));
        }
    }
}
