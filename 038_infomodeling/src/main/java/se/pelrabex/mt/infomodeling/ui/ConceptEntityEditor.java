/*
 * Modal popup that lets the user edit the definition text of one InfoEntity. The constructor
 * builds the widgets and copies the entity's current definition into the text area. Cancelling
 * reverts the entity in a background SwingWorker. Hiding or confirming reads the text on the event
 * thread, then sets and saves the definition in the background. A failure in any background task
 * is rethrown from done() on the event thread as a RuntimeException.
 */
package se.pelrabex.mt.infomodeling.ui;

import java.awt.Frame;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import se.pelrabex.mt.infomodeling.Babel;
import se.pelrabex.mt.infomodeling.storage.InfoEntity;
import se.pelrabex.mt.ui.dialog.UIPopup;

public class ConceptEntityEditor extends UIPopup {

    private final InfoEntity entity;

    public ConceptEntityEditor(Frame parent, InfoEntity entity) {
        super(parent, true, true);
        this.entity = entity;
        initComponents();
        // Must come after initComponents, because taDefinition is only created there.
        taDefinition.setText(entity.getDefinition());
    }

    /**
     * Reverts the entity off the event thread. The text area is never read here, so text the user
     * typed never reaches the entity.
     */
    protected void onCancel() {
        SwingWorker worker = new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                entity.revertChanges();
                return null;
            }

            @Override
            protected void done() {
                // get() rethrows a doInBackground failure wrapped in an ExecutionException.
                // Wrapping it again makes the error surface on the event thread instead of
                // vanishing with the worker.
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
     * Hiding saves exactly as confirming does, so closing the popup without cancelling keeps the
     * edits.
     */
    protected void onHide() {
        saveChanges();
    }

    protected void onConfirm() {
        saveChanges();
    }

    private void saveChanges() {
        // Read here on the event thread before the worker starts, because Swing components should
        // be touched only from that thread. The final local carries the text into doInBackground.
        final String definition = taDefinition.getText();

        SwingWorker worker = new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                // The definition is set before save() so that the stored entity includes the new
                // text.
                entity.setDefinition(definition);
                entity.save();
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

        lblDefinition = new JLabel();
        spDefinition = new JScrollPane();
        taDefinition = new JTextArea();

        // Closing the window disposes it; saving happens only through the onHide and onConfirm
        // hooks.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        lblDefinition.setText(Babel.getInstance().getString("InfoEntityEditor.definition")); // NOI18N

        taDefinition.setColumns(20);
        // Word-wrapped lines let long definitions fit the fixed column width without horizontal
        // scrolling.
        taDefinition.setLineWrap(true);
        taDefinition.setRows(5);
        taDefinition.setWrapStyleWord(true);
        spDefinition.setViewportView(taDefinition);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(spDefinition, GroupLayout.DEFAULT_SIZE, 377, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(lblDefinition)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblDefinition)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(spDefinition, GroupLayout.DEFAULT_SIZE, 155, Short.MAX_VALUE)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel lblDefinition;
    private JScrollPane spDefinition;
    private JTextArea taDefinition;
    // End of variables declaration//GEN-END:variables
}
