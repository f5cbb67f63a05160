/*
 * Shows an animated loading view while a subclass's load() runs on a SwingWorker thread, then
 * replaces the content with init(data) on the event thread. Callers construct the dialog and then
 * call executeLoadWorker. The dialog keeps the size the loading view was packed to. Escape follows
 * the default close operation.
 */
package se.pelrabex.mt.infomodeling.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

import se.pelrabex.mt.infomodeling.Babel;
import se.pelrabex.mt.ui.icons.UIAnimatedIcon;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;

/**
 * Base dialog for info model dialogs.
 */
public abstract class InfoDialog <T> extends JDialog {

	public InfoDialog(JDialog parent, boolean modal) {
		super(parent, modal);
		init();
	}

	public InfoDialog(Frame parent, boolean modal) {
		super(parent, modal);
		init();
	}

	/**
	 * Execute load worker.
	 */
	public void executeLoadWorker() {
		// Each call starts a new worker, so load runs once per call and off the event thread.
		new LoadWorker().execute();
	}

	/**
	 * Packing is ignored; the loading view is packed once during
	 * initialization.
	 */
	@Override
	public void pack() {
		// ignore
	}

	/**
	 * Runs on the worker thread after a 200 ms pause, so it must not touch Swing components.
	 */
	public abstract T load();

	/**
	 * Runs on the event thread after the content pane has been emptied and the title cleared.
	 */
	public abstract void init(T data);

	private void init() {
		setTitle(Babel.getInstance().getString("InfoDialog.loading"));
		setLayout(new BorderLayout());
		JLabel label = new JLabel();
		label.setHorizontalAlignment(JLabel.CENTER);
		label.setVerticalAlignment(JLabel.CENTER);
		UIBarsLoadIcon loadIcon = new UIBarsLoadIcon(new Dimension(32, 32), 5);
		label.setIcon(new UIAnimatedIcon(loadIcon));
		loadIcon.start();
		add(label, BorderLayout.CENTER);
		if (getContentPane() instanceof JComponent) {
			JComponent pane = (JComponent) getContentPane();
			pane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
			pane.getActionMap().put("close", new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					// honour the default close operation
					if (getDefaultCloseOperation()
							== JDialog.HIDE_ON_CLOSE) {
						setVisible(false);
					} else if (getDefaultCloseOperation()
							== JDialog.DISPOSE_ON_CLOSE) {
						dispose();
					} else if (getDefaultCloseOperation()
							== JDialog.DO_NOTHING_ON_CLOSE) {
						// With DO_NOTHING_ON_CLOSE, a WINDOW_CLOSING event goes to every
						// registered listener, and the listeners decide what happens.
						// EXIT_ON_CLOSE matches no branch.
						for (WindowListener wl : getWindowListeners()) {
							wl.windowClosing(new WindowEvent(InfoDialog.this,
									WindowEvent.WINDOW_CLOSING));
						}
					}
				}
			});
		}
		// The overridden pack does nothing, so super.pack is called directly to size the dialog to
		// the loading label.
		super.pack();
	}

	/**
	 * Load worker.
	 */
	private class LoadWorker extends SwingWorker<T, Void> {

		@Override
		protected T doInBackground() throws Exception {
			try {
				Thread.sleep(200);
			} catch (Exception ex) {
				Logger.getLogger(getClass().getName()).log(
						Level.SEVERE, null, ex);
			}
			return load();
		}

		@Override
		protected void done() {
			T data;
			try {
				// get rethrows a failure from load wrapped in an ExecutionException. Any such
				// failure, or one from init, is rethrown on the event thread as a
				// RuntimeException.
				data = get();
				getContentPane().removeAll();
				setTitle("");
				init(data);
				if (getContentPane() instanceof JComponent) {
					((JComponent) getContentPane()).revalidate();
					getContentPane().repaint();
				}
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
	}
}
