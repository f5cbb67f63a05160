package se.pelrabex.extensions.ui;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * A group of modelling actions. A group with a title is shown as a sub-menu, one without as a
 * section of the menu it is in.
 */
public class ModelingActionGroup extends ModelingAction {

    private final List<ModelingAction> actions = new ArrayList<>();
    private final boolean separated;

    /**
     * @param separated whether the group is set apart from the items around it
     */
    public ModelingActionGroup(boolean separated) {
        this(null, null, separated);
    }

    public ModelingActionGroup(String title, Icon icon, boolean separated) {
        super(new AbstractAction(title, icon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A group only holds its actions.
            }
        });
        this.separated = separated;
    }

    public void addModelingAction(ModelingAction action) {
        actions.add(action);
    }

    public List<ModelingAction> getModelingActions() {
        return Collections.unmodifiableList(actions);
    }

    public boolean isSeparated() {
        return separated;
    }
}
