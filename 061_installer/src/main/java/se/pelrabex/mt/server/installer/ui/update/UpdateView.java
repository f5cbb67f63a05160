/*
 * Update page of the installer wizard. It clears its panel and shows one pre-selected "Update
 * certificate" option. On Next it passes the domain directory and ConfigFactory it was given to a
 * new SelectCertificateView. Previous returns the view supplied at construction, and both buttons
 * are always enabled.
 */
package se.pelrabex.mt.server.installer.ui.update;

import java.nio.file.Path;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.server.installer.ConfigFactory;
import se.pelrabex.mt.server.installer.ui.install.InstallView;
import se.pelrabex.mt.server.installer.ui.install.LogView;

public class UpdateView extends LogView {
    private static final Logger LOG = Logger.getLogger(UpdateView.class.getName());
    private final JRadioButton updateCertificateButton = new JRadioButton("Update certificate");
    private final InstallView previousView;
    private final Path domainDir;
    private final ConfigFactory cf;

    public UpdateView(InstallView previousView, Path domainDir, ConfigFactory cf) {
        LOG.info("domainDir=" + domainDir);
        this.previousView = previousView;
        this.domainDir = domainDir;
        this.cf = cf;
        initLayout();
    }

    private void initLayout() {
        // Empties the panel first, so the single-column layout holds only the button added below.
        removeAll();
        setLayout(new MigLayout("wrap 1"));

        updateCertificateButton.setOpaque(false);
        // The group holds just this one button and selects it, so the user cannot deselect it and
        // the update choice stays fixed.
        final ButtonGroup group = new ButtonGroup();
        group.add(updateCertificateButton);
        updateCertificateButton.setSelected(true);
        add(updateCertificateButton);
    }

    @Override
    public String getTitle() {
        return "2c8 Server: Update";
    }

    @Override
    public boolean isPreviousEnabled() {
        return true;
    }

    @Override
    public InstallView getPreviousView() {
        return previousView;
    }

    @Override
    public boolean isNextEnabled() {
        return true;
    }

    @Override
    public InstallView getNextView() {
        // A new view is built on every call, with this page passed as its previous view.
        return new SelectCertificateView(this, domainDir, cf);
    }

    @Override
    public boolean isWorking() {
        return false;
    }
}
