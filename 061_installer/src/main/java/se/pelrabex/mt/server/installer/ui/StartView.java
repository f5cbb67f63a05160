/*
 * First installer page with two exclusive radio buttons that choose between installing and
 * updating a server. Next is always enabled. getNextView returns a database configuration view for
 * install and a fresh SelectExistingView for update; both receive this view and the ConfigFactory.
 */
package se.pelrabex.mt.server.installer.ui;

import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.server.installer.ConfigFactory;
import se.pelrabex.mt.server.installer.ui.install.DatabaseConfigView;
import se.pelrabex.mt.server.installer.ui.install.InstallView;
import se.pelrabex.mt.server.installer.ui.install.LogView;
import se.pelrabex.mt.server.installer.ui.install.PayaraConfigView;
import se.pelrabex.mt.server.installer.ui.update.SelectExistingView;

public class StartView extends LogView {

    private static final Logger LOG = Logger.getLogger(PayaraConfigView.class
            .getName());
    private final ConfigFactory cf;
    private DatabaseConfigView dcv;
    private final JRadioButton installButton = new JRadioButton("Install new server");
    private final JRadioButton updateButton = new JRadioButton("Update existing server");

    public StartView(ConfigFactory cf) {
        this.cf = cf;
        initLayout();
    }
	
	private void initLayout() {
		// removeAll clears existing children before the buttons are added; the ButtonGroup makes
		// them exclusive, and install is selected by default.
		removeAll();
		setLayout(new MigLayout("wrap 1"));
        installButton.setOpaque(false);
        updateButton.setOpaque(false);
        ButtonGroup group = new ButtonGroup();
        group.add(installButton);
        group.add(updateButton);
        installButton.setSelected(true);
        add(installButton);
        add(updateButton);
	}

    @Override
    public String getTitle() {
        return "2c8 Server: Install or update";
    }

    @Override
    public boolean isNextEnabled() {
        return true;
    }

    @Override
    public InstallView getNextView() {
		if (installButton.isSelected()) {
			// The database view is created once and reused, so going back and choosing install
			// again returns the same instance; the update view is new each time.
			if (dcv == null) {
				dcv = new DatabaseConfigView(this, cf.createDatabaseConfig(), 
                        cf.createPayaraConfig());
			}
			return dcv;
		} else 
			return new SelectExistingView(this, cf);
    }

	@Override
	public boolean isWorking() {
		// Always idle, so the wizard keeps its progress bar hidden on this page.
		return false;
	}

}
