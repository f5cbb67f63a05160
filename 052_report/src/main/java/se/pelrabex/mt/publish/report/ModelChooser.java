/*
 * Lets the user pick one model header from a chooser dialog and returns it, or null. The
 * one-element array lets the anonymous callback write the pick into a local. The method returns
 * whatever the callback stored by the time setVisible returns. Null results when no chooser widget
 * exists for model headers, when no dialog is created, or when the user cancels.
 */
package se.pelrabex.mt.publish.report;

import java.awt.Window;
import java.util.List;

import javax.swing.JDialog;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.ui.widgets.ChooserDialogCallback;
import se.pelrabex.extensions.ui.widgets.ChooserWidget;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;

/**
 * <strong>Internal use only!</strong> provides common functionality for publish engines.
 */
public class ModelChooser {
    
    public static MTModelHeader chooseModel(WidgetFactory widgets, String title, Window parent) {

        // Anonymous classes can only capture effectively final locals, so the result lives in an
        // array slot rather than a plain variable.
        final MTModelHeader[] model = new MTModelHeader[] {null};

        ChooserWidget<MTModelHeader> modelChooser = widgets.getChooserWidget(MTModelHeader.class);
        
        // Without a chooser widget for model headers, no dialog is shown and the method returns
        // null.
        if (modelChooser != null) {
            JDialog dialog = widgets.createChooserDialog(MTModelHeader.class, false, null, 
                    new ChooserDialogCallback<MTModelHeader>() {

                        @Override
                        public void cancelled() {
                            model[0] = null;
                        }
                        
                        @Override
                        public void done(List<MTModelHeader> chosenValue) {
                            //Since single is chosen, we can do this
                            MTModelHeader m = chosenValue.get(0);
                            model[0] = m;
                        }

                    },parent, true, true); 

            // A null dialog is skipped, so the method then returns the initial null.
            if (dialog != null) {
                dialog.setTitle(title);
                dialog.setVisible(true); 
            }

        }
        return model[0];
    }
}
