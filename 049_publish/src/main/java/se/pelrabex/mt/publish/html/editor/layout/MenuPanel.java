/*
 * Edits a Menu's title key. The current key is kept in titleKey and shown as its translation in a
 * clickable label. Pressing the label opens a TranslationPopup, whose callback replaces the key
 * and refreshes the label. Nothing reaches the Menu until save, so cancelling the dialog discards
 * a key chosen in the popup.
 */
package se.pelrabex.mt.publish.html.editor.layout;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.editor.TranslationPopup;
import se.pelrabex.mt.publish.html.profile.TranslationsPart;
import se.pelrabex.mt.publish.html.profile.layout.Menu;
import se.pelrabex.mt.publish.html.profile.layout.MenuItem;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class MenuPanel extends MenuItemPanel {

    private TranslationsPart translations;
    /**
     * Working copy of the menu's title key. It is set by load and by the popup callback, and
     * written back only by save.
     */
    private String titleKey;

    public MenuPanel(MenuItemDialog dialog, TranslationsPart translations) {
        super(dialog);
        this.translations = translations;
        // The components must exist before the localized caption and the mouse listener below are
        // applied.
        this.initComponents();

        lblTitle.setText(Babel.getInstance().getString("MenuPanel.title"));

        this.lblKey.setForeground(UIColorScheme.MAIN_COLOR_MEDIUM);
        this.lblKey.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        this.lblKey.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                // The cast holds when the panel sits inside a JDialog window, as it does inside
                // MenuItemDialog.
                JDialog parent = (JDialog) SwingUtilities.getWindowAncestor(
                        MenuPanel.this);
                TranslationPopup popup = new TranslationPopup(parent,
                        translations, new HashSet<>(),
                        (String newKey) -> {
                            titleKey = newKey;
                            lblKey.setText(translations
                                    .getTranslation(titleKey));
                        });
                // Opens the popup just below the title label, at its left edge.
                popup.show(lblTitle, 0, lblTitle.getHeight());
            }

        });
    }

    @Override
    public void load(MenuItem item) {
        Menu menu = (Menu) item;
        this.titleKey = menu.getTitleKey();
        // The label shows the key's translation, not the raw key.
        lblKey.setText(translations.getTranslation(titleKey));
    }

    @Override
    public void save(MenuItem item) {
        Menu menu = (Menu) item;
        // Writes the key last picked in the popup, or the loaded key if none was picked.
        menu.setTitleKey(titleKey);
    }

    /**
     * Creates the form components and lays them out.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        lblTitle = new JLabel();
        lblKey = new JLabel();

        lblTitle.setText("Title:");

        lblKey.setText("jLabel2");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // After the title label, the key label stretches to fill the rest of the row (preferred
        // 182).
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout
                                .createSequentialGroup()
                                .addContainerGap()
                                .addComponent(lblTitle)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(lblKey, GroupLayout.DEFAULT_SIZE,
                                        182, Short.MAX_VALUE)
                                .addContainerGap()));
        // Both labels share a baseline. The gap below them is at least 41 and takes any extra
        // height.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout
                                .createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout
                                        .createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(lblTitle)
                                        .addComponent(lblKey))
                                .addContainerGap(41, Short.MAX_VALUE)));
    }


    // Variables declaration
    private javax.swing.JLabel lblKey;
    private javax.swing.JLabel lblTitle;
    // End of variables declaration
}
