package se.pelrabex.mt.queries.lists;

import java.awt.Window;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.queries.ui.Babel;

/**
 * Modal dialog for choosing one model, as input of a list.
 */
public class ModelChooserDialog extends ChooserDialog<MTModelHeader> {

    /**
     * @param type the type of the models offered, or null for models of every type
     */
    public ModelChooserDialog(Window parent, ContentSelectorFactory contentSelector, ModelType type) {
        super(parent, Babel.getInstance().getString("ModelChooserDialog.title"),
                contentSelector.createSingleModelSelector(type, false));
    }

    /**
     * @return the model chosen, or null when the dialog was cancelled
     */
    public MTModelHeader getSelectedModel() {
        return getSelected().orElse(null);
    }
}
