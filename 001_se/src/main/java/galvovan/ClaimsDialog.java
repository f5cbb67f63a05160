/*
 * A modal dialog for choosing between two modes, shown as two logo buttons, and, in the second
 * mode, a set of claims picked with checkboxes. The constructor reads saved choices from
 * claims.properties in the settings directory. It builds one checkbox per claim name returned by
 * MTAuth and keeps each in claimCheckBoxes. Disposing the dialog, whether through the OK button or
 * by closing the window under DISPOSE_ON_CLOSE, runs save(), which writes the mode and every
 * checkbox state back to the same file.
 */
package galvovan;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.auth.MTAuth;
import se.pelrabex.mt.tutorial.Tutorials;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ClaimsDialog extends JDialog {
    private static final Logger LOG = Logger.getLogger(Tutorials.class.getName());
    /**
     * The system property must be set before this class loads, since Paths.get would otherwise
     * receive null and class initialization would fail.
     */
    private static final Path PROPERTIES_FILE = Path.of(Paths.get(System.getProperty("2c8.appdata.settings")).toString(), "claims.properties");

    private final JButton mtButton = new JButton(new HiDpiIcon(Application.class.getResource("/images/modeling-tool-logo.png")));
    private final JButton lamButton = new JButton(new HiDpiIcon(Application.class.getResource("/images/lite-logo.png")));
    private final Properties claimProperties;
    /**
     * Keyed by claim name; the constructor fills it and save() reads it to write each checkbox
     * state under the same key.
     */
    private final Map<String, JCheckBox> claimCheckBoxes = new HashMap<>();

    private final String TRUE = "true";
    private final String FALSE = "false";

    public ClaimsDialog() {
        // Loaded first because the button selection and the checkbox states below both read it.
        claimProperties = loadSavedClaims();

        setTitle("Claims");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        Insets insets = new Insets(10, 10, 10, 10);

        setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);

        JPanel mainPanel = new JPanel(new MigLayout("", "[700!]"));

        mtButton.setBorder(new EmptyBorder(insets));
        lamButton.setBorder(new EmptyBorder(insets));
        JPanel claimPickerPanel = new JPanel(new MigLayout("wrap 3"));

        // default: modeling tool selected
        if (claimProperties.getProperty("local-repos", "").equals(TRUE)) {
            // Only the exact string "true" selects this mode; a missing key or any other value
            // falls to the else branch.
            lamButton.setSelected(true);
            claimPickerPanel.setVisible(true);
        } else {
            mtButton.setSelected(true);
            claimPickerPanel.setVisible(false);
        }

        JButton okButton = new JButton("OK");
        okButton.addActionListener(event -> dispose());

        // build claims picker
        for (Map.Entry<String, String> e : MTAuth.getAllClaimNamesAndIconNames().entrySet()) {
            String claim = e.getKey();
            JPanel claimPanel = new JPanel();

            JCheckBox checkBox = new JCheckBox();
            // As with the mode, a claim is checked only when its stored value is exactly "true".
            checkBox.setSelected(claimProperties.getProperty(claim, "").equals(TRUE));
            claimCheckBoxes.put(claim, checkBox);

            claimPanel.add(checkBox);

            ImageIcon icon = null;

            // A missing resource yields a null stream, so the label shows text only; read errors
            // are ignored the same way.
            try (InputStream resourceStream = ClaimsDialog.class.getResourceAsStream("/icons/claimicons/" + e.getValue())) {
                if (resourceStream != null) {
                    Image image = ImageIO.read(resourceStream);
                    icon = new ImageIcon(image);
                }
            } catch (IOException ex) { }

            JLabel label = new JLabel();
            if (icon != null) {
                label.setIcon(icon);
            }
            label.setText(claim);
            claimPanel.add(label);
            claimPickerPanel.add(claimPanel);
        }

        // The two listeners make the buttons behave as an exclusive pair, and pack() resizes the
        // dialog because the picker's visibility changes.
        mtButton.addActionListener(event -> {
            mtButton.setSelected(true);
            lamButton.setSelected(false);
            claimPickerPanel.setVisible(false);
            pack();
        });
        lamButton.addActionListener(event -> {
            lamButton.setSelected(true);
            mtButton.setSelected(false);
            claimPickerPanel.setVisible(true);
            pack();
        });
        mainPanel.add(mtButton, "growx, growy, split 2");
        mainPanel.add(lamButton, "growx, growy, wrap");
        // hidemode 1 gives the hidden picker zero size, so pack() shrinks the dialog when the
        // first mode is chosen.
        mainPanel.add(claimPickerPanel, "span 2, wrap, hidemode 1");
        mainPanel.add(okButton, "span 2, align right");
        add(mainPanel);
    }

    /**
     * After deletion, the next dialog finds no file and starts from defaults; any failure is only
     * logged.
     */
    public static void removeStoredClaims() {
        try {
            Files.deleteIfExists(PROPERTIES_FILE);
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to delete claims property file " + PROPERTIES_FILE, ex);
        }
    }

    public void showDialog() {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        // Center on screen using a nominal size
        int width = 400;
        // The nominal 400x600 size only positions the dialog; pack() then sets the real size, so
        // centering is approximate. On a 1920x1080 screen x is 760 and y is 240.
        int x = (screenSize.width - width) / 2;
        int height = 600;
        int y = (screenSize.height - height) / 2;

        setLocation(x, y);
        pack();
        setVisible(true);
    }

    @Override
    public void dispose() {
        // Saving before super.dispose() still reads the live button and checkbox states.
        save();
        super.dispose();
    }

    private void save() {
        // The stored flag is the inverse of the first button, so "true" means the second mode.
        claimProperties.setProperty("local-repos", mtButton.isSelected() ? FALSE : TRUE);
        claimCheckBoxes.forEach((claim, checkBox) -> claimProperties.setProperty(claim, checkBox.isSelected() ? TRUE : FALSE));

        // The whole property set is rewritten, including keys loaded from the file that have no
        // checkbox here.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(PROPERTIES_FILE.toFile()))) {
            claimProperties.store(writer, "");
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Failed to save claims ", ex);
        }
    }

    private Properties loadSavedClaims() {
        try {
            // Create default claims properties on first run
            if (!Files.exists(PROPERTIES_FILE)) {
                // Creates an empty file; the defaults below stay in memory until save() writes
                // them. If the directory is missing, this throws and the catch below logs it.
                Files.createFile(PROPERTIES_FILE);
                Properties claimProperties = new Properties();
                claimProperties.put("local-repos", FALSE);
                MTAuth.getAllClaimNamesAndIconNames().forEach((claim, icon) -> claimProperties.put(claim, FALSE));
                return claimProperties;
            }

            Properties claimsProperties = new Properties();
            try (BufferedReader reader = new BufferedReader(new FileReader(PROPERTIES_FILE.toFile()))) {
                claimsProperties.load(reader);
            }
            return claimsProperties;

        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Failed to load claims property file", ex);
        }
        // Reached only after a failure; an empty set leaves the first mode selected and every
        // claim unchecked.
        return new Properties();
    }
}
