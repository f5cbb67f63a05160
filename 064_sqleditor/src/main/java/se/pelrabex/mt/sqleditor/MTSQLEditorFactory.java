/*
 * Opens SQL editor windows as a component with an injected store and shell. show opens an optional
 * database connection on a background worker, then builds and displays an editor on the event
 * thread. Every open editor is tracked, so selection changes reach it and deactivation disposes
 * it. Each editor's close callback removes it from the tracked set and closes its connection and
 * data source.
 */
package se.pelrabex.mt.sqleditor;

import java.awt.Dialog;
import java.sql.Connection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.SwingWorker;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.SQLEditor;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.extensions.ui.modeling.SelectionListener;

public class MTSQLEditorFactory implements SQLEditor, SelectionListener {
    
    private final Set<MTSQLEditor> editors = new HashSet<>();
    private final AtomicReference<Shell> shell = new AtomicReference<>();
    private final AtomicReference<MTStore> store = new AtomicReference<>();
    /**
     * Latest selection; each new editor receives it so that it starts in step with the editors
     * already open.
     */
    private Selection selection;
    
    protected void activate(ComponentContext ctx) {
    }
    
    protected void deactivate(ComponentContext ctx) {
        // Disposes every open editor and then clears the set, so the factory holds no reference to
        // them afterwards.
        editors.forEach(MTSQLEditor::dispose);
        editors.clear();
    }
    
    protected void setStore(MTStore store) {
        this.store.set(store);
    }
    
    protected void setShell(Shell shell) {
        this.shell.set(shell);
    }
    
    @Override
    public void show(JFrame parent, boolean modal, LocalDataSource dataSource) {
        // The busy indicator is used only when a connection has to be opened.
        if (dataSource != null) {
            shell.get().setBusy(true);
        }
        new SwingWorker<Connection, Void>() {
            @Override
            protected Connection doInBackground() throws Exception {
                // The connection is opened off the event thread; with no data source, the editor
                // gets a null connection.
                return dataSource == null ? null : dataSource.createConnection();
            }
            
            @Override
            protected void done() {
                try {
                    if (dataSource != null) {
                        shell.get().setBusy(false);
                    }
                    // get rethrows any failure from opening the connection as an
                    // ExecutionException, which is handled below.
                    Connection connection = get();
                    // The close callback releases the connection and then its data source; with a
                    // null connection, nothing is closed.
                    MTSQLEditor editor = new MTSQLEditor(shell.get().getShellFrame(), modal, store.get(), connection, e -> {
                        editors.remove(e);
                        try {
                            if (connection != null) {
                                connection.close();
                                dataSource.close();
                            }
                        } catch (Exception ex) {
                            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to close DB connection", ex);
                        }
                    });
                    editors.add(editor);
                    editor.setSelection(selection);
                    // APPLICATION_EXCLUDE keeps the editor usable while other modal dialogs of the
                    // application are open.
                    editor.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
                    editor.setLocationRelativeTo(shell.get().getShellFrame());
                    editor.setVisible(true);
                } catch (ExecutionException | InterruptedException ex) {
                    // If the connection could not be opened, no editor is shown and the data source is closed.
                    if (dataSource != null) {
                        try {
                            dataSource.close();
                        } catch (Exception closeEx) {
                            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to close data source", closeEx);
                        }
                    }
                    // Rethrown unchecked after cleanup, because done cannot throw checked
                    // exceptions.
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }
    
    @Override
    public void selectionChanged(Selection newSelection) {
        // Stored for later editors and pushed to every open one.
        this.selection = newSelection;
        editors.forEach(editor -> editor.setSelection(newSelection));
    }
    
}
