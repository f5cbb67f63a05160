/*
 * Shows a modal progress dialog while a DBMSSwitch task moves a repository from one local data
 * source to another, and reports whether the switch succeeded. performSwitch starts the task on a
 * single background thread and blocks in setVisible until the dialog is disposed. The task's
 * process callback turns each published step into progress text and value. done sets success, or
 * shows a failure or cancel message and calls cleanup. cleanup closes both sources and deletes the
 * partial H2 file, plus the backup directory when cancelled.
 */
package se.pelrabex.mt.datasources.update;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.LayoutStyle;

import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.mt.datasources.Babel;

/**
 * Meant to handle switching from Derby to H2 back end databases.
 */
public class DBMSSwitchDriver extends javax.swing.JDialog {

    /**
     * Step count from the switch task; the progress bar maximum and the denominator in the step
     * text.
     */
    private int tasks = 0;
    private Switcher switcher;
    private LocalDataSource derby;
    private LocalDataSource h2;
    /**
     * Set only in done when the task finished without cancellation or error; performSwitch returns
     * it once the modal dialog closes.
     */
    private boolean success = false;

    private class Switcher extends DBMSSwitch {

        public Switcher(LocalDataSource derbyConn, LocalDataSource h2Conn) {
            super(derbyConn, h2Conn);
        }

        /**
         * Chunks are applied in order, so the last one wins. A step of -1 means there is no step
         * number: only the text is shown and the bar drops to its minimum. For example, step 3 of
         * 7 reads "3 / 7 : " plus the task name.
         */
        @Override
        protected void process(List<PublishResult> chunks) {
            if (isCancelled()) {
                return;
            }
            for (PublishResult result : chunks) {
                if (result.step > -1) {
                    progressBar.setString(result.step + " / " + tasks + " : " + result.currentTaskName);
                    progressBar.setValue(result.step);
                } else {
                    progressBar.setString(result.currentTaskName);
                    progressBar.setValue(-1);
                }
            }
        }

        /**
         * OK is enabled in every outcome, so a failed or cancelled dialog stays open until the
         * user presses it.
         */
        @Override
        protected void done() {
            okButton.setEnabled(true);
            cancelButton.setEnabled(false);

            try {
                if (!isCancelled()) {
                    get();
                    success = true;
                    progressBar.setString(Babel.getInstance().getString("Done"));
                    // Closing the modal dialog releases performSwitch, which then returns true.
                    dispose();
                } else {
                    progressBar.setString(Babel.getInstance().getString("Cancelling"));
                    progressBar.setValue(-1);
                    // A cancel after the last step's check finds the switch done and the Derby
                    // data deleted; the H2 file and the backup then hold the repository.
                    if (new File(derbyConn.getDirectory(), "data").exists()) {
                        cleanup(false);
                    }
                    progressBar.setString(Babel.getInstance().getString("Cancelled"));
                }
            } catch (InterruptedException ex) {
                // An InterruptedException from get is rethrown unchecked after cleanup.
                cleanup(false);
                throw new RuntimeException(ex);
            } catch (ExecutionException ex) {
                cleanup(false);
                // Only a SwitchException has its message shown on the bar; any other cause is
                // rethrown unchecked.
                if (ex.getCause() instanceof SwitchException) {
                    SwitchException sex = (SwitchException) ex.getCause();
                    progressBar.setString(sex.getLocalizedMessage());
                    progressBar.setValue(-1);
                } else {
                    throw new RuntimeException(ex);
                }
            }
        }

        /**
         * Both sources are closed before any files are deleted. data.h2.db is removed only on
         * failure. The backup directory is removed only on cancel, so an ordinary error keeps it.
         */
        @Override
        protected void cleanup(boolean success) {
            derbyConn.close();
            h2Conn.close();

            if (!success) {
                // delete the data.h2.db file
                File[] remove = h2Conn.getDirectory().listFiles(new FilenameFilter() {

                    public boolean accept(File dir, String name) {
                        // Matches only the single main H2 database file by exact name.
                        if (name.equals("data.h2.db")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                for (File f : remove) {
                    f.delete();
                }
            }

            if (isCancelled()) {
                // delete backup directory
                delete(new File(derbyConn.getDirectory(), "backup"));
            }
        }
    }

    public DBMSSwitchDriver(LocalDataSource derby, LocalDataSource h2) {
        super((JFrame) null, true);

        this.derby = derby;
        this.h2 = h2;
        initComponents();

        okButton.setText(Babel.getInstance().getString("OK"));
        cancelButton.setText(Babel.getInstance().getString("Cancel"));
    }

    /**
     * Blocks until the dialog is disposed, because the dialog is modal; the return value is read
     * after that.
     */
    public boolean performSwitch() {
        switcher = new Switcher(derby, h2);
        tasks = switcher.getTaskCount();
        progressBar.setString("0 / " + tasks + " : Starting");
        progressBar.setMaximum(tasks);
        // The minimum of -1 keeps the value -1, used when no step applies, inside the bar's range.
        progressBar.setMinimum(-1);
        progressBar.setValue(0);

        pack();
        setResizable(false);
        setLocationRelativeTo(null);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(switcher);
        // shutdown lets the already submitted task run to the end; the thread finishes after it.
        executor.shutdown();
        setVisible(true);

        return success;
    }


    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        progressBar = new javax.swing.JProgressBar();
        cancelButton = new javax.swing.JButton();
        okButton = new javax.swing.JButton();

        // The window close button does nothing, so the dialog closes only through OK or a
        // successful finish.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Switching Database");

        progressBar.setString("0 / Max : Starting");
        progressBar.setStringPainted(true);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        okButton.setText("OK");
        // Stays disabled until done runs.
        okButton.setEnabled(false);
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(progressBar, GroupLayout.DEFAULT_SIZE, 386, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(okButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );

        // Gives both buttons the same width.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {cancelButton, okButton});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(cancelButton)
                    .addComponent(okButton))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>

    /**
     * Cancel is disabled at once so it can be pressed only one time. cancel(false) does not
     * interrupt the worker thread; done then takes the cancelled branch.
     */
    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        cancelButton.setEnabled(false);
        switcher.cancel(false);
    }

    /**
     * Disposing ends the modal wait in performSwitch; success is still false unless done set it.
     */
    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
        dispose();
    }

    // Variables declaration - do not modify
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton okButton;
    private javax.swing.JProgressBar progressBar;
    // End of variables declaration
}
