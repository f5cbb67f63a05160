/*
 * A modal Swing dialog that reports the stages of a database update driven by a
 * DerbyDatabaseUpdater: making backups, running scripts with a count, restoring after an error or
 * a cancel, and deleting backups. Each public method wraps its widget changes in a Runnable and
 * hands it to SwingUtilities.invokeLater through run. That lets a worker thread call them, and the
 * changes are applied on the event dispatch thread in the order they were queued. doCancel is the
 * only method here that calls back into the updater.
 */
package se.pelrabex.mt.datasources.update;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.datasources.Babel;

/**
 * Dialog which shows the progress of updating the database
 */
public class UpdateProgressBar extends JDialog {

    /**
     * Used only by doCancel, to ask the update to stop.
     */
    private DerbyDatabaseUpdater updater;
    
    private JLabel labelText;
    private JProgressBar progressBar;
    
    /**
     * Creates the modal progress dialog
     * @param updater 
     */
    public UpdateProgressBar(DerbyDatabaseUpdater updater) {
        // This is a modal dialog with no owner, so showDialog's queued task blocks in setVisible
        // while the dialog's own event loop keeps running later queued updates.
        super((JFrame)null, true);
        
        this.updater = updater;

        initComponents();
    }
    
    public void doOk() {
    }

    public void doCancel() {
        // The title and text changes are only queued, while cancelUpdate runs at once on the
        // calling thread.
        run(new Runnable() {
            @Override
            public void run() {
                setTitle(Babel.getInstance().getString("Operation_canceled"));
                labelText.setText(Babel.getInstance().getString("Restoring_backup_files..."));
                // This call already runs on the event thread, so it queues one more task, and the
                // bar turns indeterminate just after the text changes.
                setIndeterminate(true);
            }
        });
        updater.cancelUpdate();
    }
    
    public void setDBBackupMode() {
        run(new Runnable() {
            @Override
            public void run() {
                setTitle(Babel.getInstance().getString("Updating_Database"));
                labelText.setText(Babel.getInstance().getString("Creating_backup_files..."));
                // This sets the bar directly instead of queuing a second task through
                // setIndeterminate.
                progressBar.setIndeterminate(true);
            }
        });
    }
    
    public void setUpdateMode() {
        run(new Runnable() {
            @Override
            public void run() {
                setTitle(Babel.getInstance().getString("Updating_Database"));
                // The progress bar is not touched here and keeps its current mode and value.
                labelText.setText(Babel.getInstance().getString("Running_update_scripts..."));
            }
        });
    }

    public void setDBRestoreMode(final boolean aInterrupted) {
        run(new Runnable() {
            @Override
            public void run() {
                // When aInterrupted is true the existing title stays, for example the
                // Operation_canceled title set by doCancel.
                if(!aInterrupted) {
                    setTitle(Babel.getInstance().getString("An_error_occurred_while_updating_database"));
                }
                labelText.setText(Babel.getInstance().getString("Restoring_backup_files..."));
                setIndeterminate(true);
            }
        });
    }
    
    public void setDeleteBackupMode(final boolean aInterrupted) {
        run(new Runnable() {
            @Override
            public void run() {
                // An interrupted run keeps its current title instead of showing Update_Complete.
                if(!aInterrupted) {
                    setTitle(Babel.getInstance().getString("Update_Complete"));
                }
                labelText.setText(Babel.getInstance().getString("Deleting_backup_files..."));
                setIndeterminate(true);
            }
        });
    }
    
    public void setUpdateCount(final int current, final int total) {
        run(new Runnable() {
            @Override
            public void run() {
                // current and total fill the pattern's placeholders in that order, so 3 and 7
                // become the first and second values.
                setTitle(String.format(
                        Babel.getInstance().getString("Updating_Database_update_x_of_x"), current, total));
            }
        });
    }

    public void setIndeterminate(final boolean aValue) {
        run(new Runnable() {
            @Override
            public void run() {
                progressBar.setIndeterminate(aValue);
            }
        });
    }

    public void setProgressText(final String text) {
        run(new Runnable() {
            @Override
            public void run() {
                labelText.setText(text);
            }
        });
    }

    public void setProgress(final int progress) {
        run(new Runnable() {
            @Override
            public void run() {
                // JProgressBar clamps the value to its range, which is 0 to 100 by default, so 150
                // shows as 100 and -5 as 0.
                progressBar.setValue(progress);
            }
        });
    }
    
    public void showDialog() {
        run(new Runnable() {

            @Override
            public void run() {
                setTitle(Babel.getInstance().getString("Updating_Database"));
                labelText.setText(Babel.getInstance().getString("Running_update_scripts..."));
                progressBar.setIndeterminate(true);
            
                // A null argument centres the dialog on the screen.
                setLocationRelativeTo(null);
                setVisible(true);
            }
        });
    }
    
    public void hideDialog() {
        run(new Runnable() {

            @Override
            public void run() {
                // As a queued task, dispose runs only after every update queued before it.
                dispose();
            }
        });
    }

    private void run(Runnable r) {
        // invokeLater never waits, so every setter returns at once.
        SwingUtilities.invokeLater(r);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        progressBar = new JProgressBar();
        labelText = new JLabel();

        // The close button is ignored, which leaves hideDialog as the way this class closes the
        // dialog.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);

        // This text is replaced by showDialog's task before setVisible is called.
        labelText.setText("jLabel1");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(labelText, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE)
                    .addComponent(progressBar, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(labelText)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The dialog is not resizable, so pack fixes its size: the label and bar take their
        // preferred width of 376 plus the container gaps.
        pack();
    }// </editor-fold>//GEN-END:initComponents
}
