/*
 * Shows three lines of text: the client version with its build number, the Java version and
 * vendor, and the operating system's name, version and architecture. Each line fills a pattern
 * from the current language bundle with MessageFormat. A logo appears on the left when its image
 * resource is found. The dialog is packed to fit its content and cannot be resized.
 */
package galvovan.about;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Shows the version of the application and of the Java runtime it runs on.
 */
public class AboutDialog extends JDialog {

    public AboutDialog(Frame owner, boolean modal) {
        super(owner, modal);
        ResourceBundle bundle = Babel.getInstance().getLanguageBundle();
        setTitle(bundle.getString("AboutDialog.title"));

        JPanel text = new JPanel();
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        // The build number is passed as a string so that MessageFormat does not group its digits;
        // as a number, 2026100 could show as "2,026,100".
        text.add(new JLabel(MessageFormat.format(bundle.getString("AboutDialog.version"),
                Application.getVersion().toString(), String.valueOf(Application.CLIENT_BUILD))));
        text.add(new JLabel(MessageFormat.format(bundle.getString("AboutDialog.java"),
                System.getProperty("java.version"), System.getProperty("java.vendor"))));
        text.add(new JLabel(MessageFormat.format(bundle.getString("AboutDialog.os"),
                System.getProperty("os.name"), System.getProperty("os.version"),
                System.getProperty("os.arch"))));

        JPanel content = new JPanel(new BorderLayout(16, 16));
        content.setBorder(BorderFactory.createEmptyBorder(16, 16, 12, 16));
        // When the image is absent, getResource gives null and the dialog is shown without a logo.
        URL logo = AboutDialog.class.getResource("/images/logo_lite_9.png");
        if (logo != null) {
            content.add(new JLabel(new HiDpiIcon(logo)), BorderLayout.WEST);
        }
        content.add(text, BorderLayout.CENTER);

        JButton close = new JButton(bundle.getString("AboutDialog.close"));
        close.addActionListener(evt -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(close);
        content.add(buttons, BorderLayout.SOUTH);

        setContentPane(content);
        getRootPane().setDefaultButton(close);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(false);
        // Packing comes after every component has been added, so the fixed size fits all the text.
        pack();
    }
}
