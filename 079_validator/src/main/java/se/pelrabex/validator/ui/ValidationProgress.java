/*
 * Progress dialog for a validation run, implemented as a ProgressCallback. Callbacks may arrive
 * from any thread, and each one posts its Swing change to the EDT through invokeLater. The cancel
 * button only sets a volatile flag, which the running work reads through isUserAborting. The
 * dialog is disposed when the work reports finished or aborted, and log messages are dropped.
 */
package se.pelrabex.validator.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.validator.Babel;

/**
 * Dialog to display progress when validating a model.
 * 
 */
public class ValidationProgress extends JDialog implements ProgressCallback{

	/**
	 * Volatile because the cancel handler writes it on the EDT while the validating thread reads
	 * it through isUserAborting.
	 */
	private volatile boolean aborted = false;
	private JButton btnCancel;
	private JLabel lblDescription;
	private JProgressBar progress;
	
	
	public ValidationProgress(JDialog parent, boolean modal) {
		super(parent, modal);
		initComponents();
	}
	

	public void aborted() {
		SwingUtilities.invokeLater(new Runnable(){

			@Override
			public void run() {
				dispose();
			}
			
		});
	}

	/**
	 * The exception is rethrown unchecked on the EDT, where it reaches that thread's
	 * uncaught-exception handling rather than the caller. The dialog is not disposed here.
	 */
	public void exception(final Exception ex) {
		SwingUtilities.invokeLater(new Runnable(){

			@Override
			public void run() {
				throw new RuntimeException(ex);
			}
			
		});		
	}

	public void finished() {
		SwingUtilities.invokeLater(new Runnable(){

			@Override
			public void run() {
				dispose();
			}
			
		});
	}

	public boolean isGUI() {
		return true;
	}

	@Override
	public boolean isUserAborting() {
		return aborted;
	}

	public void log(String msg) {
	}

	public void logWarning(String msg) {
	}

	/**
	 * The step count is ignored; the bar stays indeterminate with an empty label until the first
	 * startStep.
	 */
	public void startProgress(int steps) {
		SwingUtilities.invokeLater(new Runnable(){

			@Override
			public void run() {
				progress.setIndeterminate(true);
				lblDescription.setText("");
			}
			
		});		
	}

	/**
	 * Each step resets the bar to 0 and sets its mode. The step number is not used.
	 */
	public void startStep(final int step, final String description, final boolean indeterminate) {
		SwingUtilities.invokeLater(new Runnable(){

			@Override
			public void run() {
				progress.setValue(0);
				progress.setIndeterminate(indeterminate);
				lblDescription.setText(description);
			}
			
		});
	}

	@Override
	public void stepDescription(final String description) {
		SwingUtilities.invokeLater(new Runnable(){

			@Override
			public void run() {
				lblDescription.setText(description);
			}
			
		});
	}

	@Override
	public void stepProgress(final int percent) {
		SwingUtilities.invokeLater(new Runnable(){

			@Override
			public void run() {
				progress.setValue(percent);
			}
			
		});
	}

    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {
        btnCancel = new JButton();
        progress = new JProgressBar();
        lblDescription = new JLabel();
        
        // Closing the window disposes it without setting the aborted flag.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        btnCancel.setText(Babel.getInstance().getString("text.cancel")); // NOI18N
        btnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        lblDescription.setText("-"); // NOI18N

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(btnCancel, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 104, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblDescription, GroupLayout.DEFAULT_SIZE, 431, Short.MAX_VALUE)
                    .addComponent(progress, GroupLayout.DEFAULT_SIZE, 431, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblDescription)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(progress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 21, Short.MAX_VALUE)
                .addComponent(btnCancel)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>                        

    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {                                          
		// Cancel only raises the flag; the dialog stays open until the work notices it and calls
		// aborted or finished. Disabling the button makes repeated clicks do nothing.
		aborted = true;
		btnCancel.setEnabled(false);
    }
	
}
