package galvovan.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * The window shown while the client starts: the application's logo and version.
 */
public class Splash {

    private final JWindow window = new JWindow();

    public Splash(String version) {
        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBackground(Color.WHITE);
        content.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.LIGHT_GRAY),
                BorderFactory.createEmptyBorder(24, 48, 16, 48)));
        URL logo = Splash.class.getResource("/images/logo_lite_9.png");
        if (logo != null) {
            content.add(new JLabel(new HiDpiIcon(logo)), BorderLayout.CENTER);
        }
        content.add(new JLabel(version, SwingConstants.CENTER), BorderLayout.SOUTH);
        window.setContentPane(content);
        window.pack();
        window.setLocationRelativeTo(null);
    }

    /**
     * Shows the window; may be called from any thread.
     */
    public void show() {
        SwingUtilities.invokeLater(() -> window.setVisible(true));
    }

    /**
     * Closes the window; may be called from any thread.
     */
    public void hide() {
        SwingUtilities.invokeLater(window::dispose);
    }
}
