/*
 * A dialog that shows an existing entity's title and icon and asks whether to create a new
 * revision of it or skip it. The choice is stored in createNewRevision, and the dialog is disposed
 * when either button is pressed. Callers read the choice through isCreateNewRevision once the
 * dialog has closed, and with a modal dialog that is after it returns. Closing the window any
 * other way leaves the flag false, which means skip.
 */
package se.pelrabex.mt.imp.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import se.pelrabex.mt.imp.Babel;
import se.pelrabex.mt.imp.Context;
import se.pelrabex.mt.imp.EntityResources;

public class CreateRevisionDialog<T> extends JDialog {

    /**
     * Stays false unless the create button is pressed, so a dismissed dialog counts as skipping
     * the entity.
     */
    private boolean createNewRevision = false;

    private JButton btnCreateRevision;

    private JButton btnSkipEntity;

    private JPanel pnlButtons;

    private JLabel lblTitle;

    /**
     * Creates new form CreateRevisionDialog
     */
    public CreateRevisionDialog(
        final Context ctx,
        final JDialog parent,
        final boolean modal,
        final Class<T> type,
        final T existingEntity)
    {
        super(
            parent,
            modal);
        // Must run before the label is used below, because lblTitle is null until initComponents
        // creates it.
        initComponents();
        final EntityResources res = new EntityResources(ctx);
        setTitle(Babel.getInstance().getString(
            "CreateRevisionDialog.title"));
        // Replaces the placeholder text set in initComponents with the entity's localized title.
        lblTitle.setText(res.getTitle(existingEntity));
        lblTitle.setIcon(res.getIcon(
            type,
            existingEntity,
            false));
    }

    /**
     * Only meaningful after the dialog has been disposed by one of its buttons or its close
     * control.
     */
    public boolean isCreateNewRevision() {
        return createNewRevision;
    }

    private void initComponents() {

        lblTitle = new JLabel();
        pnlButtons = new JPanel();
        btnCreateRevision = new JButton();
        btnSkipEntity = new JButton();

        // Disposing on close ends the dialog without touching createNewRevision, so it keeps its
        // default of false.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        lblTitle.setHorizontalAlignment(SwingConstants.CENTER);
        // Placeholder only; the constructor overwrites it right after initComponents returns.
        lblTitle.setText("jLabel1");

        btnCreateRevision.setText(Babel.getInstance().getString(
            "CreateRevisionDialog.createRevision"));
        btnCreateRevision.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent evt) {
                btnCreateRevisionActionPerformed(evt);
            }
        });
        pnlButtons.add(btnCreateRevision);

        btnSkipEntity.setText(Babel.getInstance().getString(
            "CreateRevisionDialog.skipEntity"));
        btnSkipEntity.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent evt) {
                btnSkipEntityActionPerformed(evt);
            }
        });
        pnlButtons.add(btnSkipEntity);

        final GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally the label and button panel share one column between container gaps, each
        // preferring 351 pixels and able to stretch to Short.MAX_VALUE, so both widen with the
        // dialog.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING,
                      layout.createSequentialGroup()
                      .addContainerGap()
                      .addGroup(layout
                          .createParallelGroup(GroupLayout.Alignment.TRAILING)
                          .addComponent(pnlButtons,
                                        GroupLayout.Alignment.LEADING,
                                        GroupLayout.DEFAULT_SIZE,
                                        351,
                                        Short.MAX_VALUE)
                          .addComponent(
                              lblTitle,
                              GroupLayout.Alignment.LEADING,
                              GroupLayout.DEFAULT_SIZE,
                              351,
                              Short.MAX_VALUE))
                      .addContainerGap()));
        // Vertically the label sits above the buttons with a related gap, and the final container
        // gap may grow without limit so that extra height goes below the buttons.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                      .addContainerGap()
                      .addComponent(lblTitle)
                      .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                      .addComponent(pnlButtons,
                                    GroupLayout.PREFERRED_SIZE,
                                    GroupLayout.DEFAULT_SIZE,
                                    GroupLayout.PREFERRED_SIZE)
                      .addContainerGap(GroupLayout.DEFAULT_SIZE,
                                       Short.MAX_VALUE)));
        // Sizes the dialog to the preferred sizes from the layout before the constructor sets the
        // real title text.
        pack();
    }

    private void btnCreateRevisionActionPerformed(final ActionEvent evt) {
        // Record the choice before dispose so the caller sees it once the dialog is gone.
        createNewRevision = true;
        dispose();
    }

    private void btnSkipEntityActionPerformed(final ActionEvent evt) {
        // Explicitly false so the result reflects the button actually pressed.
        createNewRevision = false;
        dispose();
    }
}
