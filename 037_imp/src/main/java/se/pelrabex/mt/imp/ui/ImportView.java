/*
 * Shows import progress in two tabs, a log and a details panel, while the importer runs off the
 * event dispatch thread. The constructor asks the binder to close all pages and only in the
 * runnable it passes does it start the log and launch ImportWorker, which calls importer.run with
 * a CallbackImpl. The callback posts each entity event to the event thread with invokeLater, and
 * blocks the worker with invokeAndWait while a merge or revision dialog is open. The aborted flag
 * is shared: a confirmed cancel or an aborted merge sets it, and the importer sees it through
 * isAborted. When the worker ends, done() marks the view finished or failed and fires a change so
 * the wizard refreshes its buttons.
 */
package se.pelrabex.mt.imp.ui;

import java.util.concurrent.ExecutionException;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.merge.MergeDifferences;
import se.pelrabex.mt.imp.Babel;
import se.pelrabex.mt.imp.Context;
import se.pelrabex.mt.imp.ImportCallback;
import se.pelrabex.mt.imp.MTImporter;
import se.pelrabex.mt.ui.wizard.UIAbstractWizardView;
import se.pelrabex.mt.ui.wizard.UIWizardView;

/**
 * Import progress wizard view.
 * 
 */
public class ImportView extends UIAbstractWizardView {
	private Context ctx;

	private MTImporter importer;

	/**
	 * Volatile because it is written on the event thread (doCancel, the merge dialog) and read
	 * through isAborted, which the importer can call from the worker thread.
	 */
	private volatile boolean aborted;

	/**
	 * Set only by importDone; together with error it decides whether cancel asks for confirmation
	 * and which cancel label is shown.
	 */
	private boolean done;

	private boolean error;

	private ImportLog log;

	private ImportDetails details;

	public ImportView(Context ctx, MTImporter importer) {
		// No previous view, matching canDoPrevious returning false.
		super(null);
		this.ctx = ctx;
		this.importer = importer;
		initComponents();
		tabbedPane.add(Babel.getInstance().getString("ImportView.log"),
				log = new ImportLog(ctx));
		tabbedPane.add(Babel.getInstance().getString("ImportView.details"),
				details = new ImportDetails(ctx));

		// The import starts only when closeAllPages invokes this runnable, so nothing runs before
		// that call has done its work.
		ctx.getBinder().closeAllPages(false, new Runnable() {
			@Override
			public void run() {
				log.start();
				new ImportWorker().execute();
			}
		});

	}

	@Override
	public boolean canDoPrevious() {
		return false;
	}

	@Override
	public boolean canDoNext() {
		return false;
	}

	@Override
	public boolean canDoCancel() {
		return true;
	}

	@Override
	public boolean doCancel() {
		// While the import runs, cancel only asks for confirmation and sets aborted; returning
		// false instead of delegating leaves the view open until the worker ends, after which
		// cancel closes via super.doCancel.
		if (!done && !error) {
			int option = JOptionPane.showConfirmDialog(this, Babel
					.getInstance().getString("ImportView.abortMessage"),
					Babel.getInstance().getString("ImportView.abort"),
					JOptionPane.YES_NO_OPTION);
			if (option == JOptionPane.YES_OPTION) {
				aborted = true;
			}
			return false;
		}
		return super.doCancel();
	}

	@Override
	public String getCancelButtonText() {
		// Shows "cancel" while running and "done" once the import finished, was aborted or failed.
		if (!done && !error) {
			return Babel.getInstance().getString("text.cancel");
		}
		return Babel.getInstance().getString("text.done");
	}

	@Override
	public UIWizardView doNext() {
		// Never reached, since canDoNext always returns false.
		throw new UnsupportedOperationException();
	}

	/**
	 * Records the failure, updates both panels and fires a change so the button turns to "done",
	 * then rethrows the cause wrapped, so it propagates out of done() on the event thread.
	 */
	private void importFailed(Throwable ex) {
		error = true;
		log.error();
		details.done();
		fireChange();
		throw new RuntimeException(ex);
	}

	private void importDone() {
		done = true;
		// An import that ends normally after an abort request is logged as aborted, not done.
		if (aborted) {
			log.aborted();
		} else {
			log.done();
		}
		details.done();
		fireChange();
	}

	/**
	 * SwingWorker for running the importer in a background thread.
	 */
	private class ImportWorker extends SwingWorker<Void, Void> {
		@Override
		protected Void doInBackground() throws Exception {
			importer.run(new CallbackImpl());
			return null;
		}

		@Override
		protected void done() {
			// get() rethrows a failure of doInBackground as ExecutionException, whose cause is
			// passed on; an interruption is passed on as is.
			try {
				get();
				importDone();
			} catch (ExecutionException ex) {
				importFailed(ex.getCause());
			} catch (InterruptedException ex) {
				importFailed(ex);
			}
		}
	}

	/**
	 * Notifications use invokeLater, so the importer does not wait for the UI and log and details
	 * are touched only on the event thread; events reach them in the order they were posted.
	 */
	private class CallbackImpl implements ImportCallback {

		@Override
		public boolean isAborted() {
			return aborted;
		}

		@Override
		public void createdEntity(final Object entity) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					log.addEntity();
					details.created(entity);
				}
			});
		}

		@Override
		public void mergedEntity(final Object entity) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					log.addEntity();
					details.merged(entity);
				}
			});
		}

		@Override
		public void processedEntity(final Object entity) {
			// Counts the entity in the log without adding anything to the details panel.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					log.addEntity();
				}
			});
		}

		@Override
		public void skippedEntity(final Object entity, final SkipReason reason) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					log.addEntity();
					details.skipped(entity, reason);
				}
			});
		}

		@Override
		public void nextEntityType(final Class clazz, final int totalCount,
				final boolean showDetails) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					log.startEntity(clazz, totalCount);
					// With showDetails false the type is only counted in the log and gets no
					// section in the details.
					if (showDetails) {
						details.nextEntityType(clazz);
					}
				}
			});
		}

		@Override
		public void nextEntityType(final Class clazz, final int totalCount) {
			// The two-argument form always shows details.
			nextEntityType(clazz, totalCount, true);
		}

		@Override
		public <T> MTMerger.MergeResult showMergeUI(final MTMerger merger,
				final Class<T> type,
				final MergeDifferences<T> differences) {
			// One-element array so the runnable can hand its result back; invokeAndWait guarantees
			// it is set before the return below.
			final MTMerger.MergeResult[] result = new MTMerger.MergeResult[1];
			try {
				// Blocks the worker until the dialog is closed; invokeAndWait throws an Error if
				// called on the event thread, so this must be reached from the worker.
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						// Assumes the view sits in a JDialog; any other window ancestor fails the
						// cast.
						JDialog parent = (JDialog) SwingUtilities
								.getWindowAncestor(ImportView.this);
						result[0] = merger.showMergeUI(parent, type,
								differences);
						// Aborting in the merge dialog has the same effect as a confirmed cancel.
						if (result[0] == MTMerger.MergeResult.ABORTED) {
							aborted = true;
						}
					}
				});
			} catch (Exception ex) {
				// no recovery
				throw new RuntimeException(ex);
			}
			return result[0];
		}

		@Override
		public void updatedEntity(final Object entity) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					log.addEntity();
					details.updated(entity);
				}
			});
		}

		@Override
		public void warning(final WarningType type, final Object entity) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					log.warning();
					details.warning(type, entity);
				}
			});
		}

		@Override
		public <T> boolean showCreateRevisionUI(final Class<T> type,
				final T existingEntity) {
			final boolean[] result = new boolean[1];
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						JDialog parent = (JDialog) SwingUtilities
								.getWindowAncestor(ImportView.this);
						CreateRevisionDialog dialog = new CreateRevisionDialog(
								ctx, parent, true,
								type, existingEntity);
						dialog.setLocationRelativeTo(parent);
						dialog.setVisible(true);
						// Read right after setVisible returns, once the dialog has been closed.
						result[0] = dialog.isCreateNewRevision();
					}
				});
			} catch (Exception ex) {
				// no recovery
				throw new RuntimeException(ex);
			}
			return result[0];
		}
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed"
	// desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		tabbedPane = new JTabbedPane();

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// The tabbed pane fills the view inside standard container gaps and can grow without
		// limit.
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE,
								367, Short.MAX_VALUE).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE,
								237, Short.MAX_VALUE).addContainerGap()));
	}// </editor-fold>//GEN-END:initComponents

	// Variables declaration//GEN-BEGIN:variables
	private JTabbedPane tabbedPane;
	// End of variables declaration//GEN-END:variables

}
