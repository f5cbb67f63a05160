package se.pelrabex.mt.infomodeling.storage;

import java.awt.Component;

import javax.swing.JOptionPane;

import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.mt.infomodeling.Babel;

/**
 * Handles RemoteChangeExceptions and displays an informational message.
 *
 * Default implementation displays a modal dialog.
 */
public class RemoteChangeHandler {

	public void handleError(MTRemoteChangeException ex, Component parent) {
		String title;
		String msg;
		// change cause 1: the data object is locked by another user
		if (ex.getChangeCause() == 1) {
			title = Babel.getInstance().getString("RemoteChangeHandler.lockedTitle");
			// Both messages take the object name first and the user name second.
			msg = String.format(Babel.getInstance().getString("RemoteChangeHandler.lockedMsg"), ex.getDataObjectName(), ex.getUserName());
		} else {
			title = Babel.getInstance().getString("RemoteChangeHandler.outOfDateTitle");
			msg = String.format(Babel.getInstance().getString("RemoteChangeHandler.outOfDateMsg"), ex.getDataObjectName(), ex.getUserName());
		}
		// Blocks until the user closes the dialog.
		JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.ERROR_MESSAGE);
	}
}
