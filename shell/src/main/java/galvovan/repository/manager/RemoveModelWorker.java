package galvovan.repository.manager;

import galvovan.language.Babel;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;

/**
 * Removes a model in the background, and with it, when asked, the symbols of the model that no
 * other model uses. The result tells whether the model was removed.
 */
public class RemoveModelWorker extends SwingWorker<Boolean, Void> {

    private static final Logger LOG = Logger.getLogger(RemoveModelWorker.class.getName());

    private final MTModelHeader model;
    private final boolean removeUnusedObjects;
    private final Runnable onDone;
    private final Component invoker;

    /**
     * @param onDone run on the event thread when the work is over, whatever the result
     * @param invoker the component that error messages are shown over
     */
    public RemoveModelWorker(MTModelHeader model, boolean removeUnusedObjects, Runnable onDone, Component invoker) {
        this.model = model;
        this.removeUnusedObjects = removeUnusedObjects;
        this.onDone = onDone;
        this.invoker = invoker;
    }

    @Override
    protected Boolean doInBackground() throws Exception {
        List<MTSymbolHeader> symbols = new ArrayList<>();
        if (removeUnusedObjects) {
            MTModel expanded = model.expand();
            symbols.addAll(expanded.findSymbolHeaders());
        }
        if (!model.remove()) {
            return false;
        }
        for (MTSymbolHeader symbol : symbols) {
            Map<Long, Boolean> usedIn = new HashMap<>(symbol.findParticipatesInModelIDs());
            usedIn.remove(model.getID());
            if (usedIn.isEmpty()) {
                symbol.remove();
            }
        }
        return true;
    }

    @Override
    protected void done() {
        try {
            get();
        } catch (InterruptedException | ExecutionException ex) {
            LOG.log(Level.SEVERE, "Failed to remove the model", ex);
            Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
            JOptionPane.showMessageDialog(invoker, cause.getLocalizedMessage(),
                    Babel.getInstance().getLanguageBundle().getString("RemoveModelWorker.failed"),
                    JOptionPane.ERROR_MESSAGE);
        } finally {
            onDone.run();
        }
    }
}
