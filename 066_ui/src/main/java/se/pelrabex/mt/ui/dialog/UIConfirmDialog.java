/*
 * Modal-capable yes/no confirmation dialog with a "do not ask again" checkbox, built on UIDialog.
 * The constructors pass the parent to UIDialog and then run init, which builds the components,
 * replaces their placeholder texts with localized strings, picks the default button and focuses
 * it. The button handlers store the choice in result and dispose the dialog, while the checkbox
 * handler keeps doNotAskAgain in step with the box. Callers read getResult and isDoNotAskAgain
 * after the dialog has closed.
 */
package se.pelrabex.mt.ui.dialog;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.internal.UIBabel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class UIConfirmDialog extends UIDialog {

    /**
     * These values are both what result holds and how the constructors choose the default button;
     * any defaultOption other than YES_OPTION makes No the default.
     */
    public final static int YES_OPTION = 0;
    public final static int NO_OPTION = 1;
    /**
     * Starts from the constructor argument and follows every toggle of the checkbox, whichever
     * button later closes the dialog.
     */
    private boolean doNotAskAgain;
    /**
     * Starts as defaultOption and is overwritten only by the Yes or No handler, so a dialog closed
     * any other way reports the default.
     */
    private int result;
    private JButton btnNo;
    private JButton btnYes;
    private JCheckBox chkDoNotAsk;
    private JPanel pnlButtons;
    private JLabel lblMessage;

    /**
     * Creates new form confirm
     *
     * @param parent
     * @param modal
     * @param title
     * @param message
     * @param doNotAskAgain
     * @param defaultOption
     */
    public UIConfirmDialog(JDialog parent, boolean modal, String title, String message, boolean doNotAskAgain, int defaultOption) {
        super(parent, modal);
        init(parent, title, message, doNotAskAgain, defaultOption);
    }

    public UIConfirmDialog(JFrame parent, boolean modal, String title, String message, boolean doNotAskAgain, int defaultOption) {
        super(parent, modal);
        init(parent, title, message, doNotAskAgain, defaultOption);
    }

    private void init(Component parent, String title, String message, boolean doNotAskAgain, int defaultOption) {
        setUndecorated(false);
        // Must run before the lines below, because it creates the label, buttons and checkbox that
        // they configure; the hard-coded texts it sets are replaced right after.
        initComponents();

        setLocationRelativeTo(parent);
        setTitle(title);
        lblMessage.setText(message);
        lblMessage.setIcon(new HiDpiIcon(URLS.createURL("icon:t32/question.png")));
        btnYes.setText(UIBabel.getInstance().getString("text.yes"));
        btnNo.setText(UIBabel.getInstance().getString("text.no"));
        chkDoNotAsk.setText(UIBabel.getInstance().getString("ConfirmDialog.doNotAskAgain"));
        chkDoNotAsk.setSelected(doNotAskAgain);
        // The default button is the one Enter triggers, so Enter answers with defaultOption.
        getRootPane().setDefaultButton(defaultOption == YES_OPTION ? btnYes : btnNo);
        this.doNotAskAgain = doNotAskAgain;
        result = defaultOption;
        // Packed again because the localized texts and the icon change the preferred sizes
        // computed by the first pack in initComponents.
        pack();
        chkDoNotAsk.setFocusPainted(false);
        // The focus request is posted to the event queue instead of being made here, because
        // requestFocusInWindow can only succeed once the window is displayable and showing.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (defaultOption == YES_OPTION) {
                    btnYes.requestFocusInWindow();
                } else {
                    btnNo.requestFocusInWindow();
                }

            }

        });

    }

    public boolean isDoNotAskAgain() {
        return doNotAskAgain;
    }

    public int getResult() {
        return result;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lblMessage = new JLabel();
        pnlButtons = new JPanel();
        btnYes = new JButton();
        btnNo = new JButton();
        chkDoNotAsk = new JCheckBox();

        // With DO_NOTHING_ON_CLOSE the title-bar close button does not close the dialog, and
        // UIDialog's Escape binding only dispatches WINDOW_CLOSING in this mode. The Yes and No
        // handlers are what dispose it here.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);

        lblMessage.setHorizontalAlignment(SwingConstants.CENTER);
        lblMessage.setText("Do you want to use this action for all similar errors?");

        btnYes.setText("Yes");
        btnYes.setMargin(new Insets(0, 5, 0, 5));
        btnYes.setPreferredSize(new Dimension(75, 20));
        btnYes.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnYesActionPerformed(evt);
            }
        });
        pnlButtons.add(btnYes);

        btnNo.setText("No");
        btnNo.setMargin(new Insets(0, 5, 0, 5));
        btnNo.setPreferredSize(new Dimension(75, 20));
        btnNo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnNoActionPerformed(evt);
            }
        });
        pnlButtons.add(btnNo);

        chkDoNotAsk.setText("Do not ask me again");
        chkDoNotAsk.setHorizontalAlignment(SwingConstants.CENTER);
        chkDoNotAsk.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                chkDoNotAskActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The three rows share one column that starts at 365 pixels and may stretch to the full
        // width; vertically the message takes any spare height, and the button panel is fixed at
        // 36 pixels.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(pnlButtons, GroupLayout.DEFAULT_SIZE, 365, Short.MAX_VALUE)
                                .addComponent(lblMessage, GroupLayout.DEFAULT_SIZE, 365, Short.MAX_VALUE)
                                .addComponent(chkDoNotAsk, GroupLayout.DEFAULT_SIZE, 365, Short.MAX_VALUE))
                        .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(lblMessage, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(chkDoNotAsk)
                        .addGap(15, 15, 15)
                        .addComponent(pnlButtons, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void btnYesActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnYesActionPerformed
        // result is set before dispose, so a caller that resumes when a modal setVisible returns
        // already sees the choice.
        result = YES_OPTION;
        dispose();
    }//GEN-LAST:event_btnYesActionPerformed

    private void btnNoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnNoActionPerformed
        result = NO_OPTION;
        dispose();
    }//GEN-LAST:event_btnNoActionPerformed

    private void chkDoNotAskActionPerformed(ActionEvent evt) {
        doNotAskAgain = chkDoNotAsk.isSelected();
    }

}
