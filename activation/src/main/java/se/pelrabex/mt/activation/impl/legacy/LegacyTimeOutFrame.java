/*
 * Shows a fixed-size window whose message is the "legacy_timeout" text filled in with the
 * licence's name and company. Its one button queues the activate callback on the Swing event queue
 * and then hides and disposes the frame, so the callback runs after the click handler has
 * returned. The constructor must build the components before it sets the label text and calls
 * pack.
 */
package se.pelrabex.mt.activation.impl.legacy;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JFrame;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import se.pelrabex.mt.activation.impl.IconHelper;

/**
 * Tells the user that the grace period of a legacy licence is over. The product can only go on
 * after an activation, which the single button starts.
 */
public class LegacyTimeOutFrame extends JFrame {

    /**
     * Each instance loads the "i18n" bundle; getString throws MissingResourceException when a key
     * is absent, so every key used here must exist in it.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("i18n");

    /**
     * The frame never runs this itself; it only hands it to the event queue when the button is
     * clicked.
     */
    private final Runnable activate;

    private JLabel lblMessage;
    private JButton activateButton;

    public LegacyTimeOutFrame(LegacyLicense lic, Runnable activate) {
        this.activate = activate;

        // Must come first: lblMessage is null until initComponents creates it.
        initComponents();
        IconHelper.setIcons(this);

        // MessageFormat puts the name in {0} and the company in {1}, and treats single quotes in
        // the pattern as quoting. The "<html>" wrapper makes the label render HTML and wrap long
        // text within its width.
        lblMessage.setText("<html>" + MessageFormat.format(bundle.getString("legacy_timeout"),
                lic.getName(), lic.getCompany()) + "</html>");
        // Sizes the window from the layout now that the label holds its text.
        pack();
    }

    private void initComponents() {
        lblMessage = new JLabel();
        activateButton = new JButton();

        // Closing the window only disposes it; activate does not run.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(bundle.getString("Activation_title"));
        setResizable(false);

        activateButton.setText(bundle.getString("enter_license"));
        activateButton.addActionListener(this::activateButtonActionPerformed);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The label has a fixed width of 317 pixels, and the button lines up with the label's
        // right edge (TRAILING). The trailing gap may grow.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(lblMessage, GroupLayout.PREFERRED_SIZE, 317, GroupLayout.PREFERRED_SIZE)
                    .addComponent(activateButton))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // The label has a fixed height of 136 pixels, with the button under it after a related
        // gap.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblMessage, GroupLayout.PREFERRED_SIZE, 136, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(activateButton)
                .addContainerGap())
        );
    }

    private void activateButtonActionPerformed(ActionEvent evt) {
        // invokeLater runs the callback after this handler returns, by which time the frame is
        // already disposed.
        SwingUtilities.invokeLater(activate);

        setVisible(false);
        dispose();
    }
}
