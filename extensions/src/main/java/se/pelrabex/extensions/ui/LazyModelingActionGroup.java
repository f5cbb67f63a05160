/*
 * Builds the action list of a menu group the first time it is asked for. Actions added directly
 * through addModelingAction come first, then those from loadChildren, and the combined read-only
 * list is kept from then on.
 */
package se.pelrabex.extensions.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;

/**
 * A group whose actions are loaded the first time they are asked for.
 */
public abstract class LazyModelingActionGroup extends ModelingActionGroup {

    private List<ModelingAction> loaded;

    public LazyModelingActionGroup(String title, Icon icon, boolean separated) {
        super(title, icon, separated);
    }

    /**
     * @return the actions of the group
     */
    protected abstract List<ModelingAction> loadChildren() throws Exception;

    @Override
    public synchronized List<ModelingAction> getModelingActions() {
        // The method is synchronized, so concurrent callers load the children only once. A null
        // result or a thrown Exception still gets cached, so loadChildren is not retried, and
        // actions added to the group afterwards never appear.
        if (loaded == null) {
            List<ModelingAction> result = new ArrayList<>(super.getModelingActions());
            try {
                List<ModelingAction> children = loadChildren();
                if (children != null) {
                    result.addAll(children);
                }
            } catch (Exception ex) {
                Logger.getLogger(LazyModelingActionGroup.class.getName()).log(Level.WARNING,
                        "Could not load the actions of the group", ex);
            }
            loaded = Collections.unmodifiableList(result);
        }
        return loaded;
    }
}
