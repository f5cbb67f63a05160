package se.pelrabex.mt.server.installer;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import se.pelrabex.mt.server.installer.ui.InstallWizard;
import se.pelrabex.mt.server.installer.ui.StartView;

/**
 * Starts the server installer wizard. The arguments go to ConfigFactory: "-root path" or
 * "-findRoot" pick another installation folder than the working directory.
 */
public class InstallerMain {

    public static void main(String[] args) throws Exception {
        LogHandler.init();
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

        SwingUtilities.invokeLater(() -> {
            ConfigFactory cf = new ConfigFactory(args);
            InstallWizard wizard = new InstallWizard(new StartView(cf));
            LogHandler.stopLoggingWhenClosing(wizard);
            wizard.setLocationRelativeTo(null);
            wizard.setVisible(true);
        });
    }
}
