/*
 * Modal popup with two checkboxes that control whether a ConceptModel shows object types and
 * whether it shows definitions. Each checkbox starts from the model's current flag, and an item
 * listener writes every toggle straight into the model, so the model carries unsaved edits while
 * the popup is open. Cancelling reverts the model in a background SwingWorker, while hiding or
 * confirming saves it in the background. A background failure is rethrown from done() as a
 * RuntimeException on the event thread.
 */
package se.pelrabex.mt.infomodeling.ui;

import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import se.pelrabex.mt.infomodeling.Babel;
import se.pelrabex.mt.infomodeling.storage.ConceptModel;
import se.pelrabex.mt.ui.dialog.UIPopup;

public class ConceptModelEditor extends UIPopup {

    private final ConceptModel model;

    /**
     * Creates new form ConceptModelEditor
     */
    public ConceptModelEditor(Frame parent, boolean modal, ConceptModel model) {
        // The modal argument is not passed on; the superclass always receives true, true here.
        super(parent, true, true);
        this.model = model;
        initComponents();

        // The title is set after initComponents, which sets no title of its own.
        setTitle(Babel.getInstance().getString("InfoModelSettingsUI.title"));

        // Populate according to settings
        cbShowObjectTypes.setSelected(model.isShowObjectType());
        // The listener is attached only after the initial setSelected, so loading the stored value
        // does not fire a change back into the model.
        cbShowObjectTypes.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // SELECTED gives true and DESELECTED gives false. The model changes at once, not
                // when the user confirms.
                model.setShowObjectType(e.getStateChange() == ItemEvent.SELECTED);
            }
        });
        cbShowDefinition.setSelected(model.isShowDefinition());
        // Same order as for object types: set the stored value first, then listen, so only user
        // toggles reach the model.
        cbShowDefinition.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                model.setShowDefinition(e.getStateChange() == ItemEvent.SELECTED);
            }
        });
    }

    /**
     * Because the checkboxes already changed the model live, reverting here is what undoes those
     * toggles. The checkbox states themselves are left as they are.
     */
    protected void onCancel() {
        SwingWorker worker = new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                model.revertChanges();
                return null;
            }

            @Override
            protected void done() {
                // get() rethrows a doInBackground failure wrapped in an ExecutionException, and
                // the RuntimeException raises it on the event thread.
                try {
                    get();
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        };
        worker.execute();
    }

    /**
     * Hiding saves like confirming, so dismissing the popup any way other than cancelling keeps
     * the toggles.
     */
    protected void onHide() {
        saveChanges();
    }

    protected void onConfirm() {
        saveChanges();
    }

    /**
     * Only saves and never reads the checkboxes, since their listeners have already copied every
     * change into the model.
     */
    private void saveChanges() {
        SwingWorker worker = new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                model.save();
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        };
        worker.execute();
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        cbShowDefinition = new JCheckBox();
        cbShowObjectTypes = new JCheckBox();

        // Disposing on close leaves the model's state to whichever hook, cancel or save, runs.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        cbShowDefinition.setText(Babel.getInstance().getString("ConceptModelEditor.showDefinition")); // NOI18N

        cbShowObjectTypes.setText(Babel.getInstance().getString("InfoModelEditor.showObjectTypes")); // NOI18N

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(cbShowObjectTypes, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(cbShowDefinition, GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(cbShowObjectTypes)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cbShowDefinition)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JCheckBox cbShowDefinition;
    private JCheckBox cbShowObjectTypes;
    // End of variables declaration//GEN-END:variables
}
