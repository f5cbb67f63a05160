/*
 * Shows the contact page of the wizard, with fields for first and last name, email and phone,
 * prefilled from the previous activation when the activator has one. init takes over the wizard's
 * header, content and buttons and shows only Next. It must be called once after construction. A
 * document listener rechecks the required fields after each edit, so Next is enabled only while
 * both names are non-blank and the email matches the pattern. Next passes the trimmed values on to
 * Details1Panel, which then takes over the wizard; this page stores nothing on the activator.
 */
package se.pelrabex.mt.activation.impl.gui.panels;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;

import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.mt.activation.impl.gui.Wizard;
import se.pelrabex.mt.ui.text.UIDocumentSizeFilter;

/**
 * Wizard step that collects the name, email and phone of the user. They pass on to
 * {@link Details1Panel}, which asks for the department and country and commits.
 */
public class Details2Panel extends JPanel {

    /**
     * Something, an at sign, and something, all without blanks.
     */
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+");

    /**
     * Every label and button text comes from this bundle, so a missing key throws
     * MissingResourceException while the panel is being built.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("i18n");
    /**
     * Set by init. updateNext and the Next action read it, and the listener that calls updateNext
     * is only added in init.
     */
    private Wizard wizard;
    private JLabel firstNameLabel;
    private JTextField firstNameField;
    private JLabel lastNameLabel;
    private JTextField lastNameField;
    private JLabel emailLabel;
    private JTextField emailField;
    private JLabel phoneLabel;
    private JTextField phoneField;

    public Details2Panel() {
        initComponents();
    }

    public void init(Wizard wizard) {
        this.wizard = wizard;

        wizard.setHeaderTitle(bundle.getString("Contact_details"));
        wizard.setHeaderDescription("<html>" + bundle.getString("Contact_details_description") + "</html>");
        wizard.setContent(this);
        // This page sets all four buttons, because the wizard keeps whatever state the previous
        // page left on them.
        wizard.getPreviousButton().setVisible(false);
        wizard.getNextButton().setVisible(true);
        // setAction takes the button text from the action's NAME and its enabled state from the
        // action, which is always enabled. updateNext corrects the enabled state at the end of
        // init.
        wizard.getNextButton().setAction(createNextAction());
        wizard.getAux1Button().setVisible(false);
        wizard.getAux2Button().setVisible(false);

        // The limits are installed before the previous values are set, so the stored values pass
        // through the same filter as typed text.
        limit(firstNameField, 50);
        limit(lastNameField, 50);
        limit(emailField, 100);
        limit(phoneField, 30);

        // With no previous activation the fields stay empty, and Next starts disabled.
        Activation prev = wizard.getActivator().getPreviousActivation();
        if (prev != null) {
            firstNameField.setText(prev.getFirstName());
            lastNameField.setText(prev.getLastName());
            emailField.setText(prev.getEmail());
            phoneField.setText(prev.getPhone());
        }

        DocumentListener listener = new DocumentListener() {

            @Override
            public void insertUpdate(DocumentEvent e) {
                updateNext();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateNext();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateNext();
            }
        };
        // The phone field gets no listener because the phone does not affect whether Next is
        // enabled.
        firstNameField.getDocument().addDocumentListener(listener);
        lastNameField.getDocument().addDocumentListener(listener);
        emailField.getDocument().addDocumentListener(listener);
        // Called once by hand because the setText calls above happened before the listener was
        // attached.
        updateNext();
    }

    private static void limit(JTextField field, int length) {
        ((AbstractDocument) field.getDocument()).setDocumentFilter(new UIDocumentSizeFilter(length));
    }

    /**
     * Names and email are required; the phone is not.
     */
    private void updateNext() {
        // Example: first name "Ann", last name "Lee" and email " ann@host " (trimmed to
        // "ann@host") enable Next. "ann@" or "a b@host" do not match the pattern, so Next stays
        // disabled.
        wizard.getNextButton().setEnabled(!firstNameField.getText().isBlank()
                && !lastNameField.getText().isBlank()
                && EMAIL.matcher(emailField.getText().trim()).matches());
    }

    private Action createNextAction() {
        Action action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                Details1Panel panel = new Details1Panel();
                // The values are trimmed again here, so spaces around the entries do not reach the
                // next page.
                panel.init(wizard, firstNameField.getText().trim(), lastNameField.getText().trim(),
                        emailField.getText().trim(), phoneField.getText().trim());
            }
        };
        action.putValue(Action.NAME, bundle.getString("Next"));
        return action;
    }

    private void initComponents() {
        firstNameLabel = new JLabel(bundle.getString("First_name"));
        firstNameField = new JTextField();
        lastNameLabel = new JLabel(bundle.getString("Last_name"));
        lastNameField = new JTextField();
        emailLabel = new JLabel(bundle.getString("Email"));
        emailField = new JTextField();
        phoneLabel = new JLabel(bundle.getString("Phone"));
        phoneField = new JTextField();

        Font labelFont = new Font("SansSerif", Font.BOLD, 11);
        firstNameLabel.setFont(labelFont);
        lastNameLabel.setFont(labelFont);
        emailLabel.setFont(labelFont);
        phoneLabel.setFont(labelFont);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(firstNameLabel)
                                .addComponent(firstNameField, GroupLayout.DEFAULT_SIZE, 318, Short.MAX_VALUE)
                                .addComponent(lastNameLabel)
                                .addComponent(lastNameField)
                                .addComponent(emailLabel)
                                .addComponent(emailField)
                                .addComponent(phoneLabel)
                                .addComponent(phoneField))
                        .addContainerGap()));
        // The last gap grows without limit, so extra height goes below the phone field and the
        // fields stay at the top.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(firstNameLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(firstNameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(lastNameLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lastNameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(emailLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(emailField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(phoneLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(phoneField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
    }
}
