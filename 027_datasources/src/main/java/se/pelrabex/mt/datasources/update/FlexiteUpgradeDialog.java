/*
 * Dialog that tells the user a data source cannot be updated, modal or not as the caller chooses.
 * The constructor builds the components through initComponents and then overwrites their
 * placeholder texts with localized strings from Babel. Pressing OK, or Enter, disposes the dialog.
 */
package se.pelrabex.mt.datasources.update;

import se.pelrabex.mt.datasources.Babel;

/**
 * This dialog will be shown if the DataSource cannot be updated.
 */
public class FlexiteUpgradeDialog extends javax.swing.JDialog {

    /**
     * Creates new form FlexiteUpgradeDialog
     */
    public FlexiteUpgradeDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // Makes Enter activate OK while the dialog has focus.
        this.getRootPane().setDefaultButton(btnOk);

        btnOk.setText(Babel.getInstance().getString("OK"));
        // Wrapping the message in HTML center tags centers the text within the label.
        label.setText("<html><center>" +
                Babel.getInstance().getString("DatabaseUpdater.cannotUpdateMsg") +
                "</center></html>");
        this.setTitle(Babel.getInstance().getString("DatabaseUpdater.cannotUpdateTitle"));
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        label = new javax.swing.JLabel();
        btnOk = new javax.swing.JButton();

        // Closing the window disposes the dialog, the same as pressing OK.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        label.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // This placeholder text, like the button text below, is replaced in the constructor.
        label.setText("jLabel1");

        btnOk.setText("OK");
        btnOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOkActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The label prefers a width of 431 pixels. The OK button is fixed at 100 pixels wide and
        // placed 174 pixels from the left edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(label, javax.swing.GroupLayout.DEFAULT_SIZE, 431, Short.MAX_VALUE)
                .addContainerGap())
            .addGroup(layout.createSequentialGroup()
                .addGap(174, 174, 174)
                .addComponent(btnOk, javax.swing.GroupLayout.PREFERRED_SIZE, 100, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // The label is held at 64 pixels high, with a gap of at least 34 pixels before the button.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(label, javax.swing.GroupLayout.PREFERRED_SIZE, 64, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 34, Short.MAX_VALUE)
                .addComponent(btnOk)
                .addContainerGap())
        );

        // Sizes the dialog to the preferred sizes set above, which then stays fixed because
        // resizing is turned off.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void btnOkActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnOkActionPerformed
        // Releases the dialog's window resources, which lets a modal setVisible call in the caller
        // return.
        this.dispose();
    }//GEN-LAST:event_btnOkActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnOk;
    private javax.swing.JLabel label;
    // End of variables declaration//GEN-END:variables
}
