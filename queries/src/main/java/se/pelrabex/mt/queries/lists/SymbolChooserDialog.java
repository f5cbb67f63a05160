package se.pelrabex.mt.queries.lists;

import java.awt.Window;

import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.queries.ui.Babel;

/**
 * Modal dialog for choosing one object, as input of a list.
 */
public class SymbolChooserDialog extends ChooserDialog<MTSymbolHeader> {

    /**
     * @param type the type of the objects offered, or null for objects of every type
     */
    public SymbolChooserDialog(Window parent, ContentSelectorFactory contentSelector, SymbolType type) {
        super(parent, Babel.getInstance().getString("SymbolChooserDialog.title"),
                contentSelector.createSingleSymbolSelector(type, false));
    }

    /**
     * @return the object chosen, or null when the dialog was cancelled
     */
    public MTSymbolHeader getSelectedSymbol() {
        return getSelected().orElse(null);
    }
}
