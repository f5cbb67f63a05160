/*
 * Edits a ModelMenuItem: the model the menu entry points to, and an optional title key used in
 * place of the model's own title. The model is picked through the helper's chooseModel from one
 * clickable label. The title key is picked through a TranslationPopup from a second clickable
 * label, and a checkbox decides whether that key is kept. Both choices live in selectedModel and
 * titleKey until save copies them into the item. OK is enabled only while a model is selected:
 * load disables it for an item without one, and picking a model enables it.
 */
package se.pelrabex.mt.publish.html.editor.layout;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.HTMLProfileHelper;
import se.pelrabex.mt.publish.html.editor.TranslationPopup;
import se.pelrabex.mt.publish.html.profile.HTMLProfile;
import se.pelrabex.mt.publish.html.profile.TranslationsPart;
import se.pelrabex.mt.publish.html.profile.layout.MenuItem;
import se.pelrabex.mt.publish.html.profile.layout.ModelMenuItem;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class ModelMenuItemPanel extends MenuItemPanel {

    private MTStore store;
    private HTMLProfile profile;
    /**
     * The model shown and saved. It is null until one is loaded or picked, and while it is null OK
     * stays disabled.
     */
    private MTModelHeader selectedModel;
    /**
     * Candidate title key. save stores it only when cbOtherTitle is ticked.
     */
    private String titleKey;
    private TranslationsPart translations;
    private HTMLProfileHelper helper;

    public ModelMenuItemPanel(MenuItemDialog dialog, MTStore store,
            HTMLProfile profile, HTMLProfileHelper helper) {
        super(dialog);
        this.store = store;
        this.profile = profile;
        this.helper = helper;
        // The translations part is fetched once and used for every key lookup in this panel.
        translations = profile.getPart(TranslationsPart.class);
        this.initComponents();

        lblTitle.setText(
                Babel.getInstance().getString("ModelMenuItemPanel.title"));
        cbOtherTitle.setText(
                Babel.getInstance().getString("ModelMenuItemPanel.otherTitle"));

        this.lblModel.setForeground(UIColorScheme.MAIN_COLOR_MEDIUM);
        this.lblModel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        this.lblModel.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                // A null result leaves the current model and the OK state as they were.
                MTModelHeader newModel = ModelMenuItemPanel.this.helper
                        .chooseModel("");
                if (newModel != null) {
                    selectedModel = newModel;
                    // Picking any model is enough to allow OK.
                    getDialog().setOkButtonEnabled(true);
                    updateModelLabel();
                }
            }

        });

        this.lblTitleKey.setForeground(UIColorScheme.MAIN_COLOR_MEDIUM);
        this.lblTitleKey.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        this.lblTitleKey.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                chooseTranslation();
            }
        });

    }

    @Override
    public void load(MenuItem item) {
        ModelMenuItem modelItem = (ModelMenuItem) item;

        selectedModel = modelItem.getModel();
        // An item without a model cannot be confirmed until a model is picked.
        getDialog().setOkButtonEnabled(selectedModel != null);
        updateModelLabel();

        // The checkbox state is not stored separately; updateTitleKey derives it from the loaded
        // key.
        titleKey = modelItem.getTitleKey();
        updateTitleKey();
    }

    @Override
    public void save(MenuItem item) {
        ModelMenuItem modelItem = (ModelMenuItem) item;

        modelItem.setModel(selectedModel);
        // With the checkbox unticked, the key is saved as null even if one was loaded or picked;
        // e.g. a loaded key whose box the user unticks saves as null.
        modelItem.setTitleKey(this.cbOtherTitle.isSelected() ? titleKey : null);
    }

    private void updateModelLabel() {
        // Without a model, the label prompts for one and drops any icon left from an earlier
        // model.
        if (selectedModel == null) {
            this.lblModel.setText(
                    Babel.getInstance().getString("ModelMenuItemPanel.selectModel"));
            this.lblModel.setIcon(null);
        }
        else {
            this.lblModel.setText(selectedModel.getTitle());
            // The icon comes from the profile for the model's type, with 16 passed as the size.
            this.lblModel.setIcon(profile.getIcon(selectedModel.getType(), 16));
        }
    }

    private void updateTitleKey() {
        // Ticked only for a non-null, non-empty key. For example, an empty key leaves the box
        // unticked, so save would store null.
        this.cbOtherTitle.setSelected(titleKey != null && !titleKey.isEmpty());
        // When the key is null, the label text comes from looking up the key NEW_KEY.
        this.lblTitleKey.setText(translations
                .getTranslation(titleKey == null ? "NEW_KEY" : titleKey));
    }

    private void chooseTranslation() {
        // The cast holds when the panel is hosted in a JDialog window, such as MenuItemDialog.
        JDialog frame = (JDialog) SwingUtilities.getWindowAncestor(
                this);

        TranslationPopup popup = new TranslationPopup(frame, translations,
                new HashSet<String>(), (String newKey) -> {
                    // Picking the current key again changes nothing. The checkbox is not changed
                    // here, so the new key is saved only if the box is ticked.
                    if (!newKey.equals(titleKey)) {
                        titleKey = newKey;
                        lblTitleKey.setText(translations
                                .getTranslation(titleKey));
                    }
                });
        // Places the popup at the key label's left edge, just below it, in this panel's
        // coordinates.
        popup.show(ModelMenuItemPanel.this,
                this.lblTitleKey.getX(),
                this.lblTitleKey.getY() + this.lblTitleKey.getHeight());
    }

    /**
     * Creates the form components and lays them out.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        lblTitle = new JLabel();
        lblModel = new JLabel();
        cbOtherTitle = new JCheckBox();
        lblTitleKey = new JLabel();

        lblTitle.setText("Model:");

        lblModel.setText("Select model");

        cbOtherTitle.setText("Other title");

        lblTitleKey.setText("Model title");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Two rows: in each, a label stretches after its caption, the model label (preferred 242)
        // and the title-key label (preferred 192).
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout
                                .createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout
                                        .createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(layout
                                                .createSequentialGroup()
                                                .addComponent(lblTitle)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(lblModel,
                                                        GroupLayout.DEFAULT_SIZE,
                                                        242, Short.MAX_VALUE))
                                        .addGroup(layout
                                                .createSequentialGroup()
                                                .addComponent(cbOtherTitle)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(lblTitleKey,
                                                        GroupLayout.DEFAULT_SIZE,
                                                        192, Short.MAX_VALUE)))
                                .addContainerGap()));
        // Each row is baseline-aligned. The gap below the rows is at least 81 and takes any extra
        // height.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout
                                .createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout
                                        .createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(lblTitle)
                                        .addComponent(lblModel))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout
                                        .createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(cbOtherTitle)
                                        .addComponent(lblTitleKey))
                                .addContainerGap(81, Short.MAX_VALUE)));
    }


    // Variables declaration
    private javax.swing.JCheckBox cbOtherTitle;
    private javax.swing.JLabel lblModel;
    private javax.swing.JLabel lblTitle;
    private javax.swing.JLabel lblTitleKey;
    // End of variables declaration
}
