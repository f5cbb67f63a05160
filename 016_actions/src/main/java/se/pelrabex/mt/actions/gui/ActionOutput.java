/*
 * A dialog that runs one script and shows its output as it arrives. The constructor builds the
 * form and then at once starts a SwingWorker. The worker calls the script's execute off the event
 * thread and streams each output line into the text pane's document. The dialog is itself the
 * script's callback: started and completed toggle isRunning and the progress bar, and error
 * appends the message in red and marks the run as failed. The single button cancels while the
 * script runs and closes the dialog afterwards.
 */
package se.pelrabex.mt.actions.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.ScriptException;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import se.pelrabex.mt.actions.ScriptCallback;
import se.pelrabex.mt.actions.ScriptFile;

public class ActionOutput extends JDialog implements ScriptCallback
{
    /**
     * True between started and completed; decides whether the button stops the script or closes
     * the dialog.
     */
    private boolean isRunning;
    private ScriptFile scriptFile;
    private Style redTextStyle;
    /**
     * Only error clears this and nothing sets it back, so it picks the Complete or Failed label at
     * the end.
     */
    private boolean success = true;

    public ActionOutput( Window parent, boolean modal, ScriptFile scriptFile )
    {
        super( parent );
        setModal( modal );

        // Stored before start, which hands it to the worker.
        this.scriptFile = scriptFile;
        initComponents();
        setTitle( scriptFile.getName() );

        // Moves the caret to the end on every document change, so the scroll pane follows newly
        // appended output.
        textPane.getDocument().addDocumentListener( new DocumentListener()
        {
            public void insertUpdate( DocumentEvent e )
            {
                textPane.setCaretPosition( e.getDocument().getLength() );
            }

            public void removeUpdate( DocumentEvent e )
            {
                textPane.setCaretPosition( e.getDocument().getLength() );
            }

            public void changedUpdate( DocumentEvent e )
            {
                textPane.setCaretPosition( e.getDocument().getLength() );
            }
        } );

        // Named style that error uses to draw messages in red.
        redTextStyle = textPane.addStyle( "Red", null );
        StyleConstants.setForeground( redTextStyle, Color.RED );

        // Replaces the Courier New font set in initComponents.
        Font font = new Font( "Consolas", Font.PLAIN, 12 );
        textPane.setFont( font );

        // Runs last, after the listener and red style exist, so early output and errors are shown
        // correctly.
        start();
    }


    public void started( String name, String author, String version, String description )
    {
        isRunning = true;
        // Stays indeterminate until the first progress report, since a script may never report a
        // percentage.
        progress.setIndeterminate( true );
    }

    public void progress( int percent )
    {
        if ( progress.isIndeterminate() )
        {
            progress.setIndeterminate( false );
        }

        // The remainder keeps non-negative values within 0 to 100; e.g. 100 stays 100, 101 becomes
        // 0 and 150 becomes 48.
        progress.setValue( percent % 101 );
    }

    public void completed()
    {
        progress.setIndeterminate( false );
        progress.setValue( 100 );
        progress.setStringPainted( true );
        // Shows Failed if error was reported at any point during the run.
        progress.setString( success ? "Complete" : "Failed" );
        cancelCloseButton.setText( "Close" );

        isRunning = false;
    }

    public void error( String filename, int line, int column, String message, ScriptException ex )
    {
        success = false;

        try
        {
            StyledDocument doc = textPane.getStyledDocument();
            // Appends at the current end so errors interleave with output in arrival order; no
            // line separator is added after the message.
            doc.insertString( doc.getLength(), message, redTextStyle );
        }
        catch ( Exception ex2 )
        {
            ex2.printStackTrace();
        }
    }

    private void start()
    {
        // The worker gets the document rather than the pane, and passes this dialog to the script
        // as its callback.
        new ExecuteScriptWorker( scriptFile, textPane.getDocument(), this ).execute();
    }



    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {

        cancelCloseButton = new JButton();
        progress = new JProgressBar();
        textScrollPane = new JScrollPane();
        textPane = new JTextPane();

        // Closing the window disposes it but does not stop the script; only the button calls
        // stopExecution.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        cancelCloseButton.setText("Cancel");
        cancelCloseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelCloseButtonActionPerformed(evt);
            }
        });

        textPane.setEditable(false);
        textPane.setFont(new Font("Courier New", Font.PLAIN, 12));
        textScrollPane.setViewportView(textPane);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The text area and progress bar stretch with the window, while the button stays
        // right-aligned.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(progress, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 516, Short.MAX_VALUE)
                    .addComponent(textScrollPane, GroupLayout.DEFAULT_SIZE, 516, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(cancelCloseButton)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(22, 22, 22)
                .addComponent(textScrollPane, GroupLayout.DEFAULT_SIZE, 255, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(progress, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cancelCloseButton)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void cancelCloseButtonActionPerformed( ActionEvent evt )//GEN-FIRST:event_cancelCloseButtonActionPerformed
    {//GEN-HEADEREND:event_cancelCloseButtonActionPerformed
        // While running, asks the script to stop rather than killing it; the dialog stays open
        // until completed relabels the button Close.
        if ( isRunning )
        {
            scriptFile.stopExecution();
        }
        else
        {
            setVisible( false );
            dispose();
        }
    }//GEN-LAST:event_cancelCloseButtonActionPerformed


    // Variables declaration//GEN-BEGIN:variables
    private JButton cancelCloseButton;
    private JScrollPane textScrollPane;
    private JProgressBar progress;
    private JTextPane textPane;
    // End of variables declaration//GEN-END:variables






    private static class ExecuteScriptWorker extends SwingWorker<Void, String>
    {
        private final Document document;
        private final ScriptFile scriptFile;
        private final ScriptCallback callback;

        public ExecuteScriptWorker( ScriptFile scriptFile, Document document, ScriptCallback callback )
        {
            this.scriptFile = scriptFile;
            this.document = document;
            this.callback = callback;
        }

        /**
         * Runs on a background thread; execute returns the script's output as a reader, which this
         * method drains until end of stream and closes in finally.
         */
        @Override
        protected Void doInBackground() throws Exception
        {
            BufferedReader reader = new BufferedReader( scriptFile.execute( callback ) );
            try
            {
                String line;
                while ( ( line = reader.readLine() ) != null )
                {
                    // readLine strips line endings, so each published chunk gets the platform
                    // separator back.
                    publish( line + System.getProperty( "line.separator" ) );
                }
            }
            finally
            {
                reader.close();
            }

            return null;
        }

        @Override
        protected void process( List<String> chunks )
        {
            // Runs on the event thread with batched chunks, appended at the document end in
            // publish order.
            for ( String chunk : chunks )
            {
                try
                {
                    // A null attribute set inserts plain text, unlike the red style used for
                    // errors.
                    document.insertString( document.getLength(), chunk, null );
                }
                catch ( BadLocationException ex )
                {
                    Logger.getLogger( ExecuteScriptWorker.class.getName() ).log( Level.SEVERE, null, ex );
                }
            }
        }

        /**
         * get rethrows any exception from doInBackground; an execution failure is rethrown
         * unchecked on the event thread, while an interrupt is only logged.
         */
        @Override
        protected void done()
        {
            try
            {
                get();
            }
            catch ( ExecutionException ex )
            {
                throw new RuntimeException( ex );
            }
            catch ( InterruptedException ex )
            {
                Logger.getLogger( ExecuteScriptWorker.class.getName() ).log( Level.INFO, null, ex );
            }
        }
    }
}
