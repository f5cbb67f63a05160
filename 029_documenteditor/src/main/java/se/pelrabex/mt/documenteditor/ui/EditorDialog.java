/*
 * Hosts a document editor as a dialog whose content area switches between editor panels picked
 * from a button bar, with OK, Cancel and Reset buttons below. The constructor attaches a model
 * listener so the title, button states and validation errors follow model property changes, then
 * registers the panels and chooses which to show first. Closing through the window and saving both
 * first wait for every panel to flush pending input, then confirm or validate before the model
 * saves. Dispose detaches the model listener and disposes each panel.
 */
package se.pelrabex.mt.documenteditor.ui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.mt.documenteditor.Babel;
import se.pelrabex.mt.documenteditor.Context;
import se.pelrabex.mt.documenteditor.model.DocumentEditorModel;
import se.pelrabex.mt.ui.buttons.UIButtonBarContainer;
import se.pelrabex.mt.ui.buttons.UILoadButton;
import se.pelrabex.mt.ui.dialog.UIDialog;

public class EditorDialog extends UIDialog {

	private final Context ctx;
	private final DocumentEditorModel model;
	/**
	 * Kept so dispose can remove this exact listener instance from the model.
	 */
	private final PropertyChangeListener pcl;
	/**
	 * Panels in registration order, which matches the button bar's button order, so an index here
	 * selects the matching button.
	 */
	private final List<EditorPanel> editorPanels = new ArrayList<>();
	/**
	 * Held separately because saveAndClose passes whether this panel has shown its warning to the
	 * model's validation.
	 */
	private final DocumentPanel general;
	/**
	 * Button-bar action for the EditPanel; it is enabled only while the model reports the document
	 * as managed.
	 */
	private Action editAction;
	private JButton btnCancel;
	private JButton btnOk;
	private JButton btnReset;
	private JPanel pnlButtons;
	private JPanel pnlMain;

	/**
	 * Creates new form EditorDialog
	 */
	public EditorDialog(Context ctx, Frame parent, boolean modal, DocumentEditorModel model) {
		super(parent, modal);
		this.ctx = ctx;
		this.model = model;
		// Must run before anything below touches the buttons or pnlMain, which it creates.
		initComponents();
		updateTitle(getModel().getTitle(), getModel().isEdited());
		// A new document can be saved even before any edit.
		btnOk.setEnabled(model.isEdited() || model.isNewDocument());
		getModel().addPropertyChangeListener(pcl = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				switch (evt.getPropertyName()) {
					case "title" -> {
						updateTitle((String) evt.getNewValue(), getModel().isEdited());
					}
					case "edited" -> {
						updateTitle(getModel().getTitle(), (Boolean) evt.getNewValue());
						// OK stays enabled for a new document even when edited turns false.
						btnOk.setEnabled(Boolean.TRUE.equals(evt.getNewValue()) || getModel().isNewDocument());
						btnReset.setEnabled(Boolean.TRUE.equals(evt.getNewValue()));
					}
					case "managed" -> {
						editAction.setEnabled((Boolean) evt.getNewValue());
					}
					case "validationError" -> {
						DocumentEditorModel.ValidationError error = (DocumentEditorModel.ValidationError) evt.getNewValue();
						// Only a non-null error is reported. The OK button's loading state is
						// stopped first, and the message is always the custom-ID-in-use text
						// whatever the error holds.
						if (error != null) {
							((UILoadButton)btnOk).setLoading(false);
							JOptionPane.showMessageDialog(EditorDialog.this,
									Babel.getInstance().getString("EditorDialog.customIdInUse"),
									Babel.getInstance().getString("EditorDialog.validationError"), JOptionPane.ERROR_MESSAGE);
						}
					}
				}
			}
		});
		// Stays null when permissions are disabled; the permissions case below then selects
		// nothing and the fallback applies.
		EditorPanel permissions = null;
		addEditorPanel(general = new DocumentPanel(ctx, getModel()));
		EditorPanel types;
		addEditorPanel(types = new TypesPanel(ctx, getModel()));
		// Added only when the configuration enables it, so later panels sit one index lower when
		// it is off.
		if (ctx.getConfiguration().isPermissionsEnabled()) {
			addEditorPanel(permissions = new PermissionsPanel(ctx, model));
		}
		EditorPanel usages;
		addEditorPanel(usages = new UsagesPanel(ctx, getModel()));
		EditorPanel editor;
		// The returned action is kept so the managed flag can enable or disable this panel's
		// button.
		editAction = addEditorPanel(editor = new EditPanel(parent, ctx, getModel()));
		editAction.setEnabled(getModel().isManaged());
		EditorPanel selectedPanel = null;
		// The initial context names a panel; "editor" counts only for a managed document, and an
		// unknown name selects nothing. Without one, a managed document opens on the editor.
		if (getModel().getInitialContext() != null) {
			switch (getModel().getInitialContext()) {
				case "general" ->
					selectedPanel = general;
				case "types" ->
					selectedPanel = types;
				case "permissions" ->
					selectedPanel = permissions;
				case "usages" ->
					selectedPanel = usages;
				case "editor" -> {
					if (getModel().isManaged()) {
						selectedPanel = editor;
					}
				}
				default -> {
				}
			}
		} else {
			if (getModel().isManaged()) {
				selectedPanel = editor;
			}
		}
		// Example: context "permissions" with permissions disabled leaves null, so a managed
		// document opens on the editor and an unmanaged one on general.
		if (selectedPanel == null) {
			selectedPanel = getModel().isManaged() ? editor : general;
		}
		// The selected button and the shown view are set separately and must name the same panel.
		getButtonContainer().getButtonBar().setSelectedIndex(editorPanels.indexOf(selectedPanel));
		activatePanel(selectedPanel);
		getRootPane().setDefaultButton(btnOk);
		// Because initComponents sets DO_NOTHING_ON_CLOSE, the window close button runs
		// tryCancelEdit instead of closing at once.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				tryCancelEdit();
			}
		});
		// Gives these panels a 15-pixel right inset.
		types.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 15));
		if (permissions != null) {
			permissions.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 15));
		}
		usages.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 15));
	}

	protected Context getContext() {
		return ctx;
	}

	/**
	 * Flushes every panel, folding their futures with allOf from an already completed future, so
	 * the callback runs once all finish or one fails. A failure is logged and rethrown on the
	 * event thread. Otherwise, with unsaved edits, Yes saves, Cancel keeps the dialog open and No
	 * closes without saving.
	 */
	private void tryCancelEdit() {
		setBusy(true);
		editorPanels.stream().map(panel -> panel.flush()).reduce(CompletableFuture.completedFuture(null),
				(previous, next) -> CompletableFuture.allOf(previous, next)).whenComplete((ignored, err) -> {
					if (err != null) {
						throwLater(err);
					} else {
						setBusy(false);
						if (getModel().isEdited()) {
							int response = JOptionPane.showConfirmDialog(this,
									Babel.getInstance().getString("unsaved.changes.message"),
									Babel.getInstance().getString("unsaved.changes.title"),
									JOptionPane.YES_NO_CANCEL_OPTION
							);
							if (response == JOptionPane.YES_OPTION) {
								// No second flush is needed; the panels were flushed just above.
								saveAndClose(false);
								return;
							} else if (response == JOptionPane.CANCEL_OPTION) {
								return;
							}
						}
						dispose();
					}
				});
	}

	@Override
	public void dispose() {
		// The "saving" listener from actualSaveAndClose removes itself, so only the constructor's
		// listener is detached here.
		getModel().removePropertyChangeListener(pcl);
		for (EditorPanel pnl : editorPanels) {
			pnl.dispose();
		}
		super.dispose();
	}

	/**
	 * True when the given header has the same UUID as the edited model.
	 */
	public boolean isEditing(MTDocumentHeader document) {
		return model.getUUID().equals(document.getUUID());
	}

	/**
	 * Validation reports through a callback, so this returns true at once, before the outcome is
	 * known; saving proceeds only if the callback receives true.
	 */
	public boolean saveAndClose(boolean flush) {
		this.setBusy(true);
		this.model.validateSave(this, this.general.hasShownWarning(), (result) -> {
			setBusy(false);
			if (result) {
				actualSaveAndClose(flush);
			}
		});
		return true;
	}

	private void actualSaveAndClose(boolean flush) {
		// Shows loading on OK, then watches the model's "saving" property: true disables every
		// panel, any other value removes this listener and closes the dialog.
		Runnable actualSaveAndClose = () -> {
			((UILoadButton) btnOk).setLoading(true);
			getModel().addPropertyChangeListener("saving", new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if (Boolean.TRUE.equals(evt.getNewValue())) {
						for (EditorPanel pnl : editorPanels) {
							pnl.disableUI();
						}
					} else {
						// Removed before dispose so the model keeps no reference to this closed
						// dialog.
						getModel().removePropertyChangeListener("saving", this);
						dispose();
					}
				}
			});
			model.save();
		};
		// With flush, panels are flushed first as in tryCancelEdit; the busy state is cleared
		// before the outcome is checked.
		if (flush) {
			this.setBusy(true);
			editorPanels.stream().map(panel -> panel.flush()).reduce(CompletableFuture.completedFuture(null),
					(previous, next) -> CompletableFuture.allOf(previous, next)).whenComplete((ignored, err) -> {
						this.setBusy(false);
						if (err != null) {
							throwLater(err);
						} else {
							actualSaveAndClose.run();
						}
					});
		} else {
			actualSaveAndClose.run();
		}
	}

	/**
	 * The cast holds because initComponents creates pnlMain as a UIButtonBarContainer.
	 */
	private UIButtonBarContainer getButtonContainer() {
		return (UIButtonBarContainer) pnlMain;
	}

	/**
	 * Appends the panel and a button-bar action carrying its title and icon name; pressing the
	 * button shows that panel.
	 */
	private Action addEditorPanel(EditorPanel pnl) {
		editorPanels.add(pnl);
		Action action = new AbstractAction(pnl.getTitle()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				activatePanel(pnl);
			}
		};
		action.putValue("iconName", pnl.getIconName());
		getButtonContainer().getButtonBar().addButton(action);
		return action;
	}

	/**
	 * Shows the panel in the container's view, makes the separator visible, then runs the panel's
	 * activation hook.
	 */
	private void activatePanel(EditorPanel pnl) {
		getButtonContainer().setViewComponent(pnl);
		getButtonContainer().setSeparatorVisible(true);
		pnl.activate();
	}

	private DocumentEditorModel getModel() {
		return model;
	}

	/**
	 * Example: "Report" with edited true becomes "Report *".
	 */
	private void updateTitle(String title, boolean edited) {
		if (edited) {
			title += " *";
		}
		setTitle(title);
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is always
	 * regenerated by the Form Editor.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		pnlMain = new UIButtonBarContainer(true, true);
		pnlButtons = new JPanel();
		btnOk = new UILoadButton();
		btnCancel = new JButton();
		btnReset = new JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

		btnOk.setText(Babel.getInstance().getString("text.ok")); // NOI18N
		// Starts disabled; the constructor then enables it from the model state.
		btnOk.setEnabled(false);
		btnOk.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnOkActionPerformed(evt);
			}
		});

		btnCancel.setText(Babel.getInstance().getString("text.cancel")); // NOI18N
		btnCancel.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnCancelActionPerformed(evt);
			}
		});

		btnReset.setText(Babel.getInstance().getString("EditorDialog.reset")); // NOI18N
		btnReset.setEnabled(false);
		btnReset.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnResetActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout pnlButtonsLayout = new javax.swing.GroupLayout(pnlButtons);
		pnlButtons.setLayout(pnlButtonsLayout);
		pnlButtonsLayout.setHorizontalGroup(
				pnlButtonsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, pnlButtonsLayout.createSequentialGroup()
								.addContainerGap()
								.addComponent(btnReset)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 114, Short.MAX_VALUE)
								.addComponent(btnOk)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(btnCancel)
								.addContainerGap())
		);

		// The three buttons share one width.
		pnlButtonsLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[]{btnCancel, btnOk, btnReset});

		pnlButtonsLayout.setVerticalGroup(
				pnlButtonsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, pnlButtonsLayout.createSequentialGroup()
								.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addGroup(pnlButtonsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(btnCancel)
										.addComponent(btnOk)
										.addComponent(btnReset))
								.addContainerGap())
		);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addComponent(pnlMain, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(pnlButtons, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(layout.createSequentialGroup()
								.addComponent(pnlMain, javax.swing.GroupLayout.DEFAULT_SIZE, 272, Short.MAX_VALUE)
								.addGap(0, 0, 0)
								.addComponent(pnlButtons, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
		);

		pack();
	}// </editor-fold>//GEN-END:initComponents

	private void btnOkActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnOkActionPerformed
		saveAndClose(true);
	}//GEN-LAST:event_btnOkActionPerformed

	/**
	 * Closes at once, without the flush and unsaved-changes prompt the window close button goes
	 * through.
	 */
	private void btnCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
		dispose();
	}//GEN-LAST:event_btnCancelActionPerformed

	private void btnResetActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnResetActionPerformed
		// Any resulting change to "edited" updates the title and buttons through the model
		// listener.
		getModel().reset();
	}//GEN-LAST:event_btnResetActionPerformed

	/**
	 * Logs at SEVERE, then rethrows wrapped in a RuntimeException on the event dispatch thread, so
	 * the error reaches that thread rather than staying in a future nobody reads.
	 */
	private void throwLater(Throwable err) {
		Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "", err);
		SwingUtilities.invokeLater(() -> {
			throw new RuntimeException(err);
		});
	}
}
