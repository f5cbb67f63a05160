/*
 * A popup with two check boxes that switch whether the given InfoModel shows object types and
 * shows properties. Each box starts from the model's current flag and writes straight into the
 * model on every change, so the model holds pending edits while the popup is open. Confirming or
 * hiding the popup saves the model on a SwingWorker thread, and cancelling reverts it the same
 * way. A remote-change conflict during save goes to RemoteChangeHandler; any other failure is
 * rethrown on the event thread.
 */
package se.pelrabex.mt.infomodeling.ui;

import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.mt.infomodeling.Babel;
import se.pelrabex.mt.infomodeling.storage.InfoModel;
import se.pelrabex.mt.infomodeling.storage.RemoteChangeHandler;
import se.pelrabex.mt.ui.dialog.UIPopup;

public class InfoModelEditor extends UIPopup  {

	/**
	 * Shared by the check-box listeners and the background workers. Edits land in it at once and
	 * are only persisted by save or rolled back by revertChanges.
	 */
	private InfoModel model;
	private JCheckBox cbShowObjectTypes;
	private JCheckBox cbShowProperties;

	/**
	 * initComponents must run first because it creates the check boxes used below. Each box's
	 * selection is set before its listener is attached, so loading the initial state does not
	 * write back into the model.
	 */
	public InfoModelEditor(java.awt.Frame parent, boolean modal, InfoModel model) {
		super(parent, true, true);
		this.model = model;
		initComponents();
		setTitle(Babel.getInstance().getString("InfoModelSettingsUI.title"));
		cbShowObjectTypes.setSelected(model.isShowObjectType());
		cbShowObjectTypes.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// ItemEvent reports SELECTED or DESELECTED, so anything other than SELECTED turns
				// the flag off.
				model.setShowObjectType(e.getStateChange() == ItemEvent.SELECTED);
			}
		});
		cbShowProperties.setSelected(model.isShowProperties());
		cbShowProperties.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				model.setShowProperties(e.getStateChange() == ItemEvent.SELECTED);
			}
		});
	}

	@Override
	protected void onCancel() {
		// revertChanges runs off the event thread. done runs back on it, where get rethrows a
		// failure as an ExecutionException, which is wrapped again in a RuntimeException.
		new SwingWorker<Void, Void>() {

			@Override
			protected Void doInBackground() throws Exception {
				model.revertChanges();
				return null;
			}

			@Override
			protected void done() {
				try {
					get();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}.execute();
	}

	/**
	 * Hiding is handled like confirming: both persist the model.
	 */
	@Override
	protected void onHide() {
		saveChanges();
	}

	@Override
	protected void onConfirm() {
		saveChanges();
	}

	/**
	 * Runs model.save on a SwingWorker thread so the event thread stays free while it runs.
	 */
	private void saveChanges() {
		new SwingWorker<Void, Void>() {

			@Override
			protected Void doInBackground() throws Exception {
				model.save();
				return null;
			}
			
			@Override
			protected void done() {
				try {
					get();
				} catch (Exception e) {
					// get wraps the worker's exception in an ExecutionException, so the cause is
					// the one checked. Only MTRemoteChangeException is handled, with this popup as
					// the owner; everything else is rethrown.
					if (!(e.getCause() instanceof MTRemoteChangeException)) { throw new RuntimeException(e); }
					new RemoteChangeHandler().handleError((MTRemoteChangeException) e.getCause(), InfoModelEditor.this);
				}
			}
			
		}.execute();
	}

    /**
     * Creates the two check boxes with localized labels and stacks them vertically in a
     * GroupLayout, with the properties box below the object-types box.
     */
    private void initComponents() {
        cbShowProperties = new JCheckBox();
        cbShowObjectTypes = new JCheckBox();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        cbShowProperties.setText(Babel.getInstance().getString("InfoModelSettingsUI.showProperties"));

        cbShowObjectTypes.setText(Babel.getInstance().getString("InfoModelEditor.showObjectTypes"));

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(cbShowObjectTypes, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(cbShowProperties, GroupLayout.DEFAULT_SIZE, 290, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(cbShowObjectTypes)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cbShowProperties)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the popup to the preferred sizes of the laid-out boxes.
        pack();
    }

}
