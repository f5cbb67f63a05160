/*
 * Shows a dialog that wraps a model selector from the given factory, with the selector's UI on top
 * and Validate and Cancel buttons below. The result starts as CANCEL_OPTION, so closing the window
 * any other way reads as a cancel. Validate copies the selector's current content into models
 * before disposing. Callers therefore read getResult and getModels once the dialog has closed.
 */
package se.pelrabex.validator.ui;

import java.awt.Component;
import java.awt.Frame;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.selectors.ContentSelector;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.validator.Babel;

/**
 * A basic model selection dialog built around a model {@link ContentSelector}, letting the user pick the models
 * to validate.
 */
public class ModelSelectionDialog extends UIDialog {

    /** The validate option of the dialog */
    public static final int OK_OPTION = 0;
    /** The cancel option of the dialog */
    public static final int CANCEL_OPTION = 1;
    private final Component selectorLayout;
    private ContentSelector<MTQuery> selector;
    private MTQuery models;
    /** The default width of the dialog */
    public static final int DIALOG_WIDTH = 700;
    /** The default height of the dialog */
    public static final int DIALOG_HEIGHT = 700;
    private int result = CANCEL_OPTION;

    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnValidate;
    private javax.swing.JScrollPane spSelector;

    public ModelSelectionDialog(Frame parent, boolean modal, ContentSelectorFactory selectorFactory) {
        super(parent, modal);
        selector = selectorFactory.createModelSelector(true, models);
        // This may be null, in which case initComponents lays out only the two buttons.
        selectorLayout = selector.getSelectorUI();
        initComponents();
        // This runs after the pack inside initComponents, so the fixed 700 by 700 size replaces
        // the packed size.
        setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
        setTitle(Babel.getInstance().getString("ModelSelectionDialog.title"));
    }

    @Override
    public void dispose() {
        super.dispose();
        // getModels still works after this, because it reads the models field captured by Validate
        // and not the selector.
        selector = null;
    }

    /** @return whether the user chose to validate or cancel */
    public int getResult() {
        return result;
    }

    public MTQuery getModels() {
        return models;
    }
    
    

    private void initComponents() {

        btnValidate = new javax.swing.JButton();
        btnCancel = new javax.swing.JButton();

        btnValidate.setText(Babel.getInstance().getString("ModelSelectionDialog.validate"));
        btnValidate.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnValidateActionPerformed(evt);
            }
        });
        //Re-use the "Cancel" localization string.
        btnCancel.setText(Babel.getInstance().getString("text.cancel"));
        btnCancel.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        // One growing column, a growing first row for the selector and a second row at preferred
        // height for the buttons, with a minimum of 500 wide (700 preferred) and 400 high.
        getContentPane().setLayout(new MigLayout("insets 15 14 15 14, width 500:700:,height 400::,fillx", "[grow]", "[grow][]"));

        if (selectorLayout != null) {
            add(selectorLayout, "growx,growy,wrap");
        }
        // The push gap moves the button pair to the right, and split 2 puts Cancel in the same
        // cell as Validate.
        add(btnValidate, "gapbefore push, split 2");
        add(btnCancel);
        
        // Pressing Enter in the dialog triggers Validate.
        getRootPane().setDefaultButton(btnValidate);
        pack();
    }

    private void btnValidateActionPerformed(java.awt.event.ActionEvent evt) {
        result = OK_OPTION;
        // This must run before dispose, which sets selector to null.
        models = selector.getSelectedContent();
        dispose();
    }

    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {
        result = CANCEL_OPTION;
        dispose();
    }

}
