/*
 * A small dialog for entering one new translation text. OK is enabled only while the trimmed text
 * is not empty. Pressing OK asks the translations part for a unique key, adds the text under that
 * key, records OK_OPTION and disposes the dialog. Callers read getResult and getKey after it
 * closes; the key stays null unless OK was pressed.
 */
package se.pelrabex.mt.publish.html.editor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;

import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.profile.TranslationsPart;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.text.UIDocumentAdapter;

public class NewTranslationDialog extends UIDialog {

    public static final int CANCEL_OPTION = 0;

    public static final int OK_OPTION = 1;

    private String key;

    private TranslationsPart translations;

    /**
     * Starts at 0, which equals CANCEL_OPTION, so closing the window without pressing a button
     * also reads as cancel.
     */
    private int result;

    public NewTranslationDialog(JDialog parent, boolean modal, TranslationsPart translations) {
        super(parent, modal);
        init(translations);
    }

    public NewTranslationDialog(JFrame parent, boolean modal, TranslationsPart translations) {
        super(parent, modal);
        init(translations);
    }

    private void init(TranslationsPart translations) {
        this.translations = translations;
        initComponents();
        setTitle(Babel.getInstance().getString("NewTranslationDialog.title"));
        btnCancel.setText(Babel.getInstance().getString("cancelButton.text"));
        btnOk.setText(Babel.getInstance().getString("okButton.text"));
        // Enter triggers OK through the root pane's default button; OK stays disabled while the
        // field is blank.
        getRootPane().setDefaultButton(btnOk);
        tfTranslation.getDocument().addDocumentListener(new UIDocumentAdapter() {
            @Override
            protected void onChange(DocumentEvent e) {
                // Whitespace alone counts as empty: for example "  " trims to "" and keeps OK
                // disabled.
                String text = tfTranslation.getText().trim();
                btnOk.setEnabled(!text.isEmpty());
            }
        });
    }

    public int getResult() {
        return result;
    }

    public String getKey() {
        return key;
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        tfTranslation = new JTextField();
        btnCancel = new JButton();
        btnOk = new JButton();

        // Closing through the window frame disposes the dialog without changing result.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        btnOk.setText("Ok");
        // Disabled until the document listener sees text that isn't blank.
        btnOk.setEnabled(false);
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnOkActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(tfTranslation, GroupLayout.DEFAULT_SIZE, 240, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(btnOk, GroupLayout.PREFERRED_SIZE, 73, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnCancel, GroupLayout.PREFERRED_SIZE, 74, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );

        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {btnCancel, btnOk});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(tfTranslation, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnCancel)
                    .addComponent(btnOk))
                .addContainerGap())
        );

        pack();
    }

    private void btnCancelActionPerformed(ActionEvent evt) {
        // Sets cancel explicitly, though it is also the starting value.
        result = CANCEL_OPTION;
        dispose();
    }

    private void btnOkActionPerformed(ActionEvent evt) {
        // The text is stored untrimmed, so leading and trailing spaces are kept.
        String translation = tfTranslation.getText();
        // The generated key is kept so the caller can read it through getKey.
        key = translations.generateUniqueKey();
        translations.addTranslation(key, translation);
        result = OK_OPTION;
        dispose();
    }

    private JButton btnCancel;
    private JButton btnOk;
    private JTextField tfTranslation;
}
