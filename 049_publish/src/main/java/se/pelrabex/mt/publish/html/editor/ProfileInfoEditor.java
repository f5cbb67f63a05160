/*
 * A Swing editor panel that edits a ProfileInfoPart's title, description and start model. The two
 * text fields push every edit straight into the part through document listeners, so there is no
 * separate apply step. The start model is shown as an underlined label that works like a link:
 * pressing it opens the helper's model chooser, stores the pick and redraws the label.
 * initComponents builds the widgets and layout first; the constructor then replaces its
 * placeholder texts with localized ones, fills in the part's values and attaches the listeners.
 */
package se.pelrabex.mt.publish.html.editor;

import java.awt.Cursor;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.HTMLProfileHelper;
import se.pelrabex.mt.publish.html.profile.ProfileInfoPart;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.text.UIDocumentAdapter;

public class ProfileInfoEditor extends EditorPanel {

    /**
     * Shared model object; the listeners below write each change into it at once, so it always
     * matches the fields.
     */
    private ProfileInfoPart             profileInfo;
    /**
     * Supplies the model chooser used by chooseStartModel.
     */
    private HTMLProfileHelper           helper;
    private JLabel                      lblBrowsers;
    private JLabel                      lblDescription;
    private JLabel                      lblStartModel;
    private JLabel                      lblStartModelTitle;
    private JLabel                      lblTitle;
    private JTextField                  tfDescription;
    private JTextField                  tfTitle;

    public ProfileInfoEditor(HTMLProfileEditor profileEditor, ProfileInfoPart profileInfo, HTMLProfileHelper helper) {
        super(profileEditor);
        // Must run first because it creates every label and field used below; the placeholder
        // texts it sets are overwritten by the localized ones that follow.
        this.initComponents();
        this.helper = helper;
        this.profileInfo = profileInfo;
        lblTitle.setText(Babel.getInstance().getString("ProfileInfoPanel.titleLabel"));
        // The fields are filled before their document listeners are attached, so loading the
        // initial values does not write them back into profileInfo.
        tfTitle.setText(profileInfo.getTitle());
        lblDescription.setText(Babel.getInstance().getString("ProfileInfoPanel.descriptionLabel"));
        tfDescription.setText(profileInfo.getDescription());
        lblBrowsers.setForeground(UIColorScheme.PELRABEX_GRAY_MEDIUM);
        lblBrowsers.setText(Babel.getInstance().getString("ProfileInfoEditor.browsers"));
        // On each document change, the field's whole current text is copied into the part rather
        // than applying the single edit.
        tfTitle.getDocument().addDocumentListener(new UIDocumentAdapter() {

            @Override
            protected void onChange(DocumentEvent e) {
                ProfileInfoEditor.this.profileInfo.setTitle(tfTitle.getText());
            }
        });
        tfDescription.getDocument().addDocumentListener(new UIDocumentAdapter() {

            @Override
            protected void onChange(DocumentEvent e) {
                ProfileInfoEditor.this.profileInfo.setDescription(tfDescription.getText());
            }
        });
        lblStartModelTitle.setText(Babel.getInstance().getString("ProfileInfoEditor.startModel"));
        lblStartModel.setForeground(UIColorScheme.MAIN_COLOR_MEDIUM);
        lblStartModel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Pressing the label, rather than a full click, opens the chooser, so the label works like
        // a hyperlink.
        lblStartModel.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                chooseStartModel();
            }
        });
        // Draws the current start model, or the select prompt, before the panel is first shown.
        updateStartModel();
        // One listener is shared by both fields; it uses the event source to find which field
        // gained focus, and selects all of its text so that typing replaces the old value.
        FocusListener fl = new FocusAdapter() {

            @Override
            public void focusGained(FocusEvent e) {
                ((JTextField)e.getSource()).selectAll();
            }
        };
        tfTitle.addFocusListener(fl);
        tfDescription.addFocusListener(fl);
        // Deferred so the focus request runs after the panel has been placed in a window;
        // requestFocusInWindow fails while a component is not yet displayable.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                tfTitle.requestFocusInWindow();
            }
        });
    }

    @Override
    public String getIconName() {
        return "newspaper.png";
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getString("ProfileInfoPanel.title");
    }

    /**
     * The chooser is called with an empty string; a null result, as on cancel, leaves the current
     * start model and label unchanged.
     */
    public void chooseStartModel() {
        MTModelHeader model = helper.chooseModel("");
            if (model != null) {
                profileInfo.setStartModel(model);
                updateStartModel();
            }
    }

    /**
     * Wraps the text in HTML underline tags so it looks like a link. With no start model it shows
     * the localized prompt and clears the icon; otherwise it shows the model title and a 16-pixel
     * icon for the model type, taken from the part's HTML profile.
     */
    private void updateStartModel() {
        if (profileInfo.getStartModel() == null) {
            lblStartModel.setText("<html><u>" + Babel.getInstance().getString("ProfileInfoPanel.selectStartModel")
                    + "</u></html>");
            lblStartModel.setIcon(null);
        } else {
            lblStartModel.setText("<html><u>" + profileInfo.getStartModel().getTitle() + "</u></html>");
            lblStartModel.setIcon(profileInfo.getHTMLProfile().getIcon(profileInfo.getStartModel().getType(), 16));
        }
    }

    /**
     * The texts set here are only placeholders; the constructor replaces each of them except the
     * start-model label, which updateStartModel fills.
     */
    private void initComponents() {
        lblTitle = new JLabel();
        tfTitle = new JTextField();
        lblDescription = new JLabel();
        lblStartModelTitle = new JLabel();
        lblStartModel = new JLabel();
        tfDescription = new JTextField();
        lblBrowsers = new JLabel();
        lblTitle.setText("Title:");
        lblDescription.setText("Description:");
        lblStartModelTitle.setText("Start model:");
        lblStartModel.setText("  ");
        lblBrowsers.setHorizontalAlignment(SwingConstants.CENTER);
        lblBrowsers.setText("jLabel1");
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // All components share one leading column that runs from the container gap to the right
        // edge with no trailing gap. The start-model caption and link sit in a sequence inside it,
        // and the link takes up the extra width.
        layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(
                layout.createSequentialGroup().addContainerGap().addGroup(
                        layout.createParallelGroup(Alignment.LEADING)
                                .addComponent(lblBrowsers, GroupLayout.DEFAULT_SIZE, 432, Short.MAX_VALUE)
                                .addComponent(tfDescription, GroupLayout.DEFAULT_SIZE, 432, Short.MAX_VALUE)
                                .addComponent(lblTitle).addComponent(tfTitle, GroupLayout.DEFAULT_SIZE, 432,
                                        Short.MAX_VALUE)
                                .addComponent(lblDescription).addGroup(
                                        Alignment.TRAILING,
                                        layout.createSequentialGroup().addComponent(lblStartModelTitle).addPreferredGap(
                                                ComponentPlacement.RELATED).addComponent(lblStartModel,
                                                GroupLayout.DEFAULT_SIZE, 367, Short.MAX_VALUE))).addGap(0, 0, 0)));
        // Components stack top to bottom. The gap before lblBrowsers is at least 135 and may grow
        // without limit, so the browsers note stays at the bottom of the panel.
        layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(
                layout.createSequentialGroup().addContainerGap().addComponent(lblTitle).addPreferredGap(
                        ComponentPlacement.RELATED).addComponent(tfTitle, GroupLayout.PREFERRED_SIZE,
                        GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(
                        ComponentPlacement.UNRELATED).addComponent(lblDescription).addPreferredGap(
                        ComponentPlacement.RELATED).addComponent(tfDescription, GroupLayout.PREFERRED_SIZE,
                        GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addGroup(
                        layout.createParallelGroup(Alignment.BASELINE).addComponent(lblStartModelTitle).addComponent(
                                lblStartModel)).addPreferredGap(ComponentPlacement.RELATED, 135, Short.MAX_VALUE)
                        .addComponent(lblBrowsers).addGap(0, 0, 0)));
    }
}
