/*
 * Runs the export on a background SwingWorker and shows its progress, log and result on the final
 * wizard page. The constructor fills the exporter's ExportContent from every selector and, for ALL
 * or MODELS, adds whole-workspace queries. It then starts the worker at once, so the export begins
 * as soon as the page is built. The worker reports back through the ProgressCallback methods from
 * its own thread, and each callback posts its Swing update to the event dispatch thread. The
 * aborted, done and error flags drive the cancel button's text, whether cancel asks for
 * confirmation, and when the wizard may close.
 */
package se.pelrabex.mt.exp.ui;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorSchemeHeader;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.mt.exp.Babel;
import se.pelrabex.mt.exp.ExportContent;
import se.pelrabex.mt.exp.ExportContent.ContentType;
import se.pelrabex.mt.exp.MTExporter;
import se.pelrabex.mt.exp.ProgressCallback;
import se.pelrabex.mt.ui.wizard.UIAbstractWizardView;
import se.pelrabex.mt.ui.wizard.UIWizardView;

/**
 * The view where the export is executed.
 * 
 */
public class ExportView extends UIAbstractWizardView
        implements ProgressCallback{
    
    /**
     * Read when the open-folder button is pressed; its parent directory is what gets opened.
     */
    private final File exportFile;
    /**
     * Set only by a confirmed abort in doCancel, and exposed through isAborted, the
     * ProgressCallback method available to runExport.
     */
    private boolean aborted = false;
    /**
     * Set in the worker's done() once get() returns without an exception.
     */
    private boolean done = false;
    /**
     * Set in the worker's done() when get() throws; once it is set, the cancel button closes the
     * page instead of aborting.
     */
    private boolean error = false;
    
    public ExportView(MTExporter exporter,
                      List<ExportContentSelector> selectors){
        super(null);
        this.exportFile = exporter.getExportFile();
        
        // Creates the components, so it must run before the localized texts below overwrite the
        // placeholder texts it sets.
        initComponents();
        lblTotal.setText(Babel.getInstance().getString(
            "ExportView.totalProgress"));
        btnOpenFolder.setText(Babel.getInstance().getString(
            "ExportView.openFolder"));

        // set export content
        ExportContent content = exporter.getContent();
        // Every selector writes its selection, including those not shown for this content type.
        // The queries below come after this loop, so for ALL they are written after anything the
        // selectors set for the same classes.
        for(ExportContentSelector selector : selectors){
            selector.updateExportContent(exporter.getContent());
        }
        
        // Variables, images and timestamps have none of the shown selectors, so for ALL they are
        // added here as select-all queries over the current workspace.
        if(content.getContentType() == ContentType.ALL){
            content.setQuery(MTVariable.class, 
                exporter.getStore().getCurrentWorkspace().createQuery()
                    .variables().selectAll());
        }
        
        if(content.getContentType() == ContentType.ALL){
            content.setQuery(MTImage.class, 
                exporter.getStore().getCurrentWorkspace().createQuery()
                    .images().selectAll());
        }
        
        if(content.getContentType() == ContentType.ALL){
            content.setQuery(MTTimestamp.class, 
                exporter.getStore().getCurrentWorkspace().createQuery()
                    .timestamps().selectAll());
        }

        // export the active colorscheme
        if(content.getContentType() == ContentType.ALL
                || content.getContentType() == ContentType.MODELS){
            // The active color scheme comes from the current repository; for ALL or MODELS only
            // that one scheme is exported, not every scheme.
            MTColorSchemeHeader current = exporter.getStore()
                    .getCurrentRepository().findColorScheme();
            // If no scheme is found, the MTColorScheme query is set to null.
            if(current == null){
                content.setQuery(MTColorScheme.class, null);
                // the repository has no color scheme
            }
            else {
                // Example: a scheme with id 7 yields the one-element list [7], so select picks
                // just that scheme.
                List<Long> idList = new ArrayList<>(Arrays.asList(current.getID()));
                content.setQuery(MTColorScheme.class, 
                    exporter.getStore().getCurrentWorkspace().createQuery()
                        .colorSchemes().select(idList));
            }
        }
        
        if(content.getContentType() == ContentType.ALL){
            // For ALL, publish profiles are set as a select-all query, even though the publish
            // profile selector also wrote its selection in the loop above.
            content.setQuery(MutablePublishProfile.class,
                exporter.getStore().getCurrentWorkspace().createQuery()
                    .publishProfiles().selectAll());
        }
        
        // Started last, after the content is complete, because doInBackground hands this exporter
        // to runExport.
        new ExportWorker(exporter).execute();
    }

    @Override
    public boolean isAborted(){
        return aborted;
    }

    @Override
    public boolean canDoNext(){
        return false;
    }

    @Override
    public boolean canDoPrevious(){
        return false;
    }

    @Override
    public boolean canDoCancel(){
        return true;
    }

    @Override
    public String getCancelButtonText(){
        // Shows Close once the worker has finished or failed, and Abort while it is still running.
        if(done || error){
            return Babel.getInstance().getString("ExportView.close");
        }
        else{
            return Babel.getInstance().getString("ExportView.abort");
        }
    }
    
    @Override
    public boolean shouldCancelImmediately(){
        // True only after an abort was requested and the worker then finished normally; a failure
        // sets error rather than done, so this stays false.
        return isAborted() && done;
    }

    @Override
    public boolean doCancel(){
        // After completion or failure, cancel closes through the base class. While the export
        // runs, cancel only records a confirmed abort and returns false, so the page stays open.
        if(done || error){
            return super.doCancel();
        }
        else{
            int option = JOptionPane.showConfirmDialog(this,
                Babel.getInstance().getString("ExportView.abortMessage"),
                Babel.getInstance().getString("ExportView.abort"),
                JOptionPane.YES_NO_OPTION);
            if(option == JOptionPane.YES_OPTION){
                aborted = true;
            }
            return false;
        }
    }
    
    @Override
    public UIWizardView doNext(){
        // canDoNext returns false, so this is the last page, and reaching doNext is an error.
        throw new UnsupportedOperationException();
    }
    
    private class ExportWorker extends SwingWorker<Void, Void>{
        private final MTExporter exporter;
        
        public ExportWorker(MTExporter exporter){
            this.exporter = exporter;
        }
        
        @Override
        protected Void doInBackground() throws Exception{
            // Passes this view as the ProgressCallback, so progress, log and abort checks go
            // through the methods of this class.
            exporter.runExport(ExportView.this);
            return null;
        }
        
        @Override
        protected void done(){
            // done() runs on the event dispatch thread, and get() rethrows any exception from
            // doInBackground wrapped in an ExecutionException.
            try{
                get();
                done = true;
                if(!isAborted()){
                    // The folder can be opened only after a successful run that was not aborted.
                    btnOpenFolder.setEnabled(true);
                }
            }
            catch(Exception ex){
                error = true;
                // On failure both bars are reset so the page stops showing partial progress, and
                // the exception is then rethrown on the event dispatch thread.
                progressCurrent.setIndeterminate(false);
                progressCurrent.setValue(0);
                progressTotal.setValue(0);
                throw new RuntimeException(ex);
            }
            finally{
                // Runs on both success and failure, before any rethrow leaves the method, so the
                // wizard re-reads the button state and the cancel text changes to Close.
                fireChange();
            }
        }
    }
    
    @Override
    public void setCurrentProgress(final int value){
        // runExport calls this from the worker thread, so the Swing update is posted to the event
        // dispatch thread; the other callbacks below do the same.
        SwingUtilities.invokeLater(new Runnable(){
            @Override
            public void run(){
                progressCurrent.setValue(value);
            }
        });
    }
    
    @Override
    public void setTotalProgress(final int value){
        SwingUtilities.invokeLater(new Runnable(){
            @Override
            public void run(){
                progressTotal.setValue(value);
            }
        });
    }
    
    @Override
    public void log(final String message){
        SwingUtilities.invokeLater(new Runnable(){
            @Override
            public void run(){
                // Each message becomes one line of the log.
                logArea.append(message + "\n");
            }
        });
    }

    @Override
    public void startCurrent(final String text, final boolean indeterminate){
        SwingUtilities.invokeLater(new Runnable(){
            @Override
            public void run(){
                // Starting a step resets the current bar to 0 and switches it between
                // indeterminate and determinate mode.
                lblCurrent.setText(text);
                progressCurrent.setIndeterminate(indeterminate);
                progressCurrent.setValue(0);
            }
        });
    }
    
    private void initComponents() {//GEN-BEGIN:initComponents
        progressCurrent = new javax.swing.JProgressBar();
        lblCurrent = new javax.swing.JLabel();
        progressTotal = new javax.swing.JProgressBar();
        lblTotal = new javax.swing.JLabel();
        pnlOpenFolder = new javax.swing.JPanel();
        btnOpenFolder = new javax.swing.JButton();
        spLog = new javax.swing.JScrollPane();
        logArea = new javax.swing.JTextArea();

        // Placeholder text until the first startCurrent call replaces it.
        lblCurrent.setText("...");

        lblTotal.setText("Total progress.");

        btnOpenFolder.setText("Open folder");
        // Stays disabled until the worker finishes without error and without an abort.
        btnOpenFolder.setEnabled(false);
        btnOpenFolder.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOpenFolderActionPerformed(evt);
            }
        });
        pnlOpenFolder.add(btnOpenFolder);

        spLog.setBorder(null);

        // The log is read-only and non-opaque, so it shows the page background.
        logArea.setEditable(false);
        logArea.setColumns(20);
        logArea.setRows(5);
        logArea.setOpaque(false);
        spLog.setViewportView(logArea);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(pnlOpenFolder, javax.swing.GroupLayout.DEFAULT_SIZE, 543, Short.MAX_VALUE)
                    .addComponent(lblCurrent, javax.swing.GroupLayout.DEFAULT_SIZE, 543, Short.MAX_VALUE)
                    .addComponent(progressCurrent, javax.swing.GroupLayout.DEFAULT_SIZE, 543, Short.MAX_VALUE)
                    .addComponent(progressTotal, javax.swing.GroupLayout.DEFAULT_SIZE, 543, Short.MAX_VALUE)
                    .addComponent(lblTotal, javax.swing.GroupLayout.DEFAULT_SIZE, 543, Short.MAX_VALUE)
                    .addComponent(spLog))
                .addContainerGap())
        );
        // Vertically the open-folder panel is fixed at 36 pixels, and the log scroll pane prefers
        // 147 pixels but takes any extra height.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(34, 34, 34)
                .addComponent(progressCurrent, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblCurrent)
                .addGap(18, 18, 18)
                .addComponent(progressTotal, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblTotal)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(pnlOpenFolder, javax.swing.GroupLayout.PREFERRED_SIZE, 36, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(spLog, javax.swing.GroupLayout.DEFAULT_SIZE, 147, Short.MAX_VALUE)
                .addContainerGap())
        );
    }//GEN-END:initComponents

    private void btnOpenFolderActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnOpenFolderActionPerformed
        try{
            // Opens the export file's parent directory with the platform's default handler; an
            // IOException is only logged.
            Desktop.getDesktop().open(exportFile.getParentFile());
        }
        catch(IOException ex){
            Logger.getLogger(ExportView.class.getName()).log(
                Level.SEVERE,
                null,
                ex);
        }
    }//GEN-LAST:event_btnOpenFolderActionPerformed

    private javax.swing.JButton btnOpenFolder;
    private javax.swing.JPanel pnlOpenFolder;
    private javax.swing.JScrollPane spLog;
    private javax.swing.JLabel lblCurrent;
    private javax.swing.JLabel lblTotal;
    private javax.swing.JTextArea logArea;
    private javax.swing.JProgressBar progressCurrent;
    private javax.swing.JProgressBar progressTotal;
    // End of variables declaration//GEN-END:variables
}
