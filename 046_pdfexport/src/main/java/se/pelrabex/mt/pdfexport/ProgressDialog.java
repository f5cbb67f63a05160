/*
 * A Swing dialog that shows a long-running job's progress through the ProgressCallback interface,
 * where the job's thread drives it and a Cancel button lets the user stop the job. Each UI update
 * from the callback methods is queued onto the event dispatch thread with
 * SwingUtilities.invokeLater, so the job can call them from any thread. The aborted flag is the
 * only state the button and the job share. The expected sequence is: startProgress installs the
 * Cancel action, startStep and stepProgress follow, and the run ends with finished, aborted or
 * exception.
 */
package se.pelrabex.mt.pdfexport;

import java.awt.event.ActionEvent;
import java.io.FileNotFoundException;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.ui.ProgressCallback;

public class ProgressDialog extends javax.swing.JDialog implements ProgressCallback {
	
	/**
	 * Set on the event dispatch thread by the Cancel action and read by the job's thread through
	 * isUserAborting, so it must be atomic for the change to be visible across threads. It is
	 * never reset, so each dialog instance serves a single run.
	 */
	private final AtomicBoolean aborted = new AtomicBoolean(false);
	/**
	 * Must stay declared above the two Action fields, because field initializers run in textual
	 * order and those initializers read this bundle.
	 */
	private ResourceBundle bundle = ResourceBundle.getBundle("PrintPDF");
	
	public ProgressDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
	}

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        progressBar = new javax.swing.JProgressBar();
        label = new javax.swing.JLabel();
        button = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // This local variable shadows the bundle field and is used only for the title.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("PrintPDF");
        setTitle(bundle.getString("Print_to_PDF...")); // NOI18N

        // Placeholder text, replaced by startStep and the button actions.
        label.setText("jLabel1");

        button.setText("jButton1");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(label, javax.swing.GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                    .addComponent(progressBar, javax.swing.GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                    .addComponent(button, javax.swing.GroupLayout.Alignment.TRAILING))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(progressBar, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(label)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(button)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

	// Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton button;
    private javax.swing.JLabel label;
    private javax.swing.JProgressBar progressBar;
    // End of variables declaration//GEN-END:variables

	private Action finishedButtonAction = new AbstractAction(bundle.getString("Close")) {

		// Installed by aborted(), so after a cancel the user closes the dialog themselves.
		public void actionPerformed(ActionEvent e) {
			setVisible(false);
			dispose();
		}
	};
	
	private Action abortButtonAction = new AbstractAction(bundle.getString("Cancel")) {

		public void actionPerformed(ActionEvent e) {
			// The flag is set first so the job can see the cancel as early as possible; the label
			// only reflects it.
			aborted.set(true);
			label.setText(bundle.getString("Aborting"));
			// Disables this Action, which also disables the button bound to it and stops repeat
			// clicks.
			setEnabled(false);
		}
	};

	public void startProgress(int numberOfSteps) {
		// TODO Set progress bar maximum to the wanted step.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				// Swapping the Action also replaces the placeholder button text with the localized
				// Cancel caption.
				button.setAction(abortButtonAction);
			}
		});
	}
	
	public void startStep(int step, final String message, final boolean indeterminate) {
		// TODO Set progress bar to be completed this number of percentage (the part of the total).
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				label.setText(message);
				// Indeterminate mode suits steps whose progress cannot be measured.
				progressBar.setIndeterminate(indeterminate);
			}
		});
	}

	public void stepDescription(final String description) {
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				label.setText(description);
			}
		});	
	}
	
	public void stepProgress(final int percentOfCurrentStep) {
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				// JProgressBar defaults to a range of 0 to 100, so a percent value maps directly;
				// for example, 50 fills half the bar.
				progressBar.setValue(percentOfCurrentStep);
			}
		});	
	}

	public void finished() {
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				// Indeterminate mode is cleared first so that the value of 100 is actually drawn.
				// The dialog is then disposed in the same task.
				progressBar.setIndeterminate(false);		
				progressBar.setValue(100);
				label.setText(bundle.getString("Finished"));
				setVisible(false);
				dispose();
			}
		});
		
	}
	
	/**
	 * Polled by the job between units of work and never blocks.
	 */
	public boolean isUserAborting() {
		return aborted.get();
	}

	/**
	 * Resets and greys out the bar, then turns the button into Close so the user can read the
	 * Aborted message.
	 */
	public void aborted() {
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				progressBar.setIndeterminate(false);
				progressBar.setValue(0);
				progressBar.setEnabled(false);
				label.setText(bundle.getString("Aborted"));
				button.setAction(finishedButtonAction);
			}
		});	
	}

	public void exception(Exception exception) {
		
		// SHOW exception, log it!
		if (exception instanceof FileNotFoundException) {
			Logger.getLogger(ProgressDialog.class.getName()).log(Level.SEVERE, null, exception);
			
			
			SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				JOptionPane.showMessageDialog(ProgressDialog.this, "Could not write to the PDF file. Try closing other programs using it.", "Error", JOptionPane.ERROR_MESSAGE);
				setVisible(false);
				dispose();
			}

			});	
			
			return;
		}
		
		// Disposal is queued before the throw, so the dialog closes even though the calling thread
		// unwinds.
		SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setVisible(false);
					dispose();
				}
		});	
		
		// Any other exception is wrapped unchecked and rethrown on the job's thread.
		throw new RuntimeException(exception);
	}

	public void log(String string) {
		java.util.logging.Logger.getLogger(ProgressDialog.class.getName()).log(Level.INFO, string);
	}

	public void logWarning(String msg) {
		java.util.logging.Logger.getLogger(ProgressDialog.class.getName()).log(Level.WARNING, msg);
	}
	
	/**
	 * Returns true to tell callers that an interactive window is present.
	 */
	public boolean isGUI() {
		return true;
	}
}
