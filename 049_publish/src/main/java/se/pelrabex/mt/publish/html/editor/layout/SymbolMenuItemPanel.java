/*
 * Edits a menu item that points to one symbol, with an optional alternative title taken from the
 * profile's translations. The user picks an object type in the combo box, then clicks the
 * link-styled symbol label to open a selector popup for that type. A chosen symbol is kept in
 * selectedSymbol and enables the dialog's OK button. Clicking the title label opens a translation
 * popup that sets titleKey. load fills these fields from the item, and save writes them back,
 * storing the title key only while the other-title checkbox is ticked.
 */
package se.pelrabex.mt.publish.html.editor.layout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.selectors.SingleSelector;
import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.HTMLProfileHelper;
import se.pelrabex.mt.publish.html.editor.TranslationPopup;
import se.pelrabex.mt.publish.html.profile.HTMLProfile;
import se.pelrabex.mt.publish.html.profile.TranslationsPart;
import se.pelrabex.mt.publish.html.profile.layout.MenuItem;
import se.pelrabex.mt.publish.html.profile.layout.SymbolMenuItem;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class SymbolMenuItemPanel extends MenuItemPanel {

    private HTMLProfile profile;
    private MTStore store;
    /**
     * Symbol currently chosen. It is null until load or the selector supplies one, and OK is
     * enabled only once it is non-null.
     */
    private MTSymbolHeader selectedSymbol;
    /**
     * Translation key for the alternative title. Null means none is set. It is changed by load and
     * by the translation popup.
     */
    private String titleKey;
    private TranslationsPart translations;
    private HTMLProfileHelper helper;

    public SymbolMenuItemPanel(MenuItemDialog dialog, HTMLProfile profile, HTMLProfileHelper helper) {
        super(dialog);
        this.helper = helper;
        this.profile = profile;
        store = profile.getContext().getStore();
        translations = profile.getPart(TranslationsPart.class);
        initComponents();
        lblObjectType.setText(Babel.getInstance().getString("SymbolMenuItemPanel.objectType"));
        lblTitle.setText(Babel.getInstance().getString("SymbolMenuItemPanel.title"));
        cbOtherTitle.setText(Babel.getInstance().getString("ModelMenuItemPanel.otherTitle"));
        lblSymbol.setForeground(UIColorScheme.MAIN_COLOR_MEDIUM);
        lblSymbol.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Pressing the label opens the selector for whatever type is selected in the combo box at
        // that moment. A chosen symbol replaces the current one and refreshes the label.
        lblSymbol.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                SymbolType type = (SymbolType) cbObjectType.getSelectedItem();
                selectSymbol(type, symbol -> {
                    selectedSymbol = symbol;
                    getDialog().setOkButtonEnabled(true);
                    updateSymbolLabel();
                });
            }
        });
        List<SymbolType> types = profile.getAllSymbolTypes();
        // Sorts by name with case ignored, so "beta" comes before "Gamma". The sort reorders the
        // list object the profile returned.
        Collections.sort(types, new Comparator<SymbolType>() {
            @Override
            public int compare(SymbolType o1, SymbolType o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        // Replaces the placeholder strings from initComponents, so the combo box then holds
        // SymbolType objects. Both the renderer and the cast in the mouse handler depend on that.
        cbObjectType.setModel(new DefaultComboBoxModel(types.toArray()));
        cbObjectType.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                SymbolType type = (SymbolType) value;
                label.setText(type.getName());
                // The icon comes from the type's first variant at 16 pixels, so each listed type
                // needs at least one variant.
                label.setIcon(profile.getIcon(type.getVariants().get(0), 16));
                return label;
            }

        });
        lblTitleKey.setForeground(UIColorScheme.MAIN_COLOR_MEDIUM);
        lblTitleKey.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lblTitleKey.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                chooseTranslation();
            }
        });
    }

    @Override
    public void load(MenuItem item) {
        SymbolMenuItem symbolitem = (SymbolMenuItem) item;
        selectedSymbol = symbolitem.getSymbol();
        // OK stays disabled for an item without a symbol until the user picks one.
        getDialog().setOkButtonEnabled(selectedSymbol != null);
        if (selectedSymbol != null) {
            cbObjectType.setSelectedItem(selectedSymbol.getType());
        }
        updateSymbolLabel();
        titleKey = symbolitem.getTitleKey();
        // Must follow the assignment of titleKey, because it reads that field to set both the
        // checkbox and the label.
        updateTitleKey();
    }

    @Override
    public void save(MenuItem item) {
        SymbolMenuItem symbolItem = (SymbolMenuItem) item;
        symbolItem.setSymbol(selectedSymbol);
        // An unticked checkbox discards any chosen key, so the item is then saved with no
        // alternative title.
        symbolItem.setTitleKey(cbOtherTitle.isSelected() ? titleKey : null);
    }

    private void updateSymbolLabel() {
        if (selectedSymbol == null) {
            lblSymbol.setText(Babel.getInstance().getString("SymbolMenuItemPanel.selectSymbol"));
            lblSymbol.setIcon(null);
        } else {
            lblSymbol.setText(selectedSymbol.getTitle());
            lblSymbol.setIcon(profile.getIcon(selectedSymbol.getVariant(), 16));
        }
    }

    private void updateTitleKey() {
        // A null or empty key leaves the box unticked. When titleKey is null, the label shows the
        // translation of the literal key "NEW_KEY".
        cbOtherTitle.setSelected(titleKey != null && !titleKey.isEmpty());
        lblTitleKey.setText(translations.getTranslation(titleKey == null ? "NEW_KEY" : titleKey));
    }

    private void chooseTranslation() {
        // The cast requires the panel to sit inside a JDialog.
        JDialog frame = (JDialog) SwingUtilities.getWindowAncestor(this);
        // The callback updates titleKey and the label only when the returned key differs. It does
        // not tick cbOtherTitle, so save keeps the key only if the user also ticks the box.
        TranslationPopup popup = new TranslationPopup(frame, translations, new HashSet<>(), newKey -> {
            if (!newKey.equals(titleKey)) {
                titleKey = newKey;
                lblTitleKey.setText(translations.getTranslation(titleKey));
            }
        });
        // The popup opens just below the title label, in this panel's coordinates.
        popup.show(this, lblTitleKey.getX(), lblTitleKey.getY() + lblTitleKey.getHeight());
    }

    private void selectSymbol(SymbolType type, Consumer<MTSymbolHeader> onSelection) {
        ContentSelectorFactory factory = profile.getContext().getSelectorFactory();
        // With no selector factory in the context, pressing the symbol label does nothing.
        if (factory != null) {
            Window parent = SwingUtilities.getWindowAncestor(this);
            SingleSelector<MTSymbolHeader> selector = factory.createSingleSymbolSelector(type, false);
            // Confirming and hiding both hand over the selection if there is one, so a symbol
            // chosen before the popup is hidden still applies. Cancel applies nothing.
            UIPopup popup = new UIPopup(parent, true, true) {
                @Override
                protected void onCancel() {
                }

                @Override
                protected void onConfirm() {
                    selector.getSingleSelectedContent().ifPresent(onSelection::accept);
                }

                @Override
                protected void onHide() {
                    selector.getSingleSelectedContent().ifPresent(onSelection::accept);
                }

            };
            popup.setLayout(new BorderLayout());
            popup.add(selector.getSelectorUI(), BorderLayout.CENTER);
            // Closes the popup with true as soon as the selector reports a chosen content, so a
            // single pick completes the choice.
            selector.addChangeListener(evt -> {
                if (selector.isContentChosen()) {
                    popup.close(true);
                }
            });
            // The popup is shown at the symbol label's top-left corner, in this panel's
            // coordinates.
            Point location = lblSymbol.getLocation();
            popup.show(this, location.x, location.y);
        }
    }

    /**
     * Builds the controls and the GroupLayout rows for type, symbol and other title. Its texts and
     * combo items are placeholders that the constructor replaces.
     */
    private void initComponents() {

        lblSymbol = new javax.swing.JLabel();
        lblTitle = new javax.swing.JLabel();
        lblObjectType = new javax.swing.JLabel();
        cbObjectType = new javax.swing.JComboBox<>();
        cbOtherTitle = new javax.swing.JCheckBox();
        lblTitleKey = new javax.swing.JLabel();

        lblSymbol.setText("Select symbol");

        lblTitle.setText("Symbol:");

        lblObjectType.setText("Object type:");

        cbObjectType.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        cbOtherTitle.setText("Other title");

        lblTitleKey.setText("Model title");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(lblObjectType)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cbObjectType, 0, 228, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(lblTitle)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblSymbol, javax.swing.GroupLayout.DEFAULT_SIZE, 256, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(cbOtherTitle)
                        .addGap(11, 11, 11)
                        .addComponent(lblTitleKey, javax.swing.GroupLayout.DEFAULT_SIZE, 216, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblObjectType)
                    .addComponent(cbObjectType, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblTitle)
                    .addComponent(lblSymbol))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cbOtherTitle)
                    .addComponent(lblTitleKey))
                .addContainerGap(25, Short.MAX_VALUE))
        );
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JComboBox cbObjectType;
    private javax.swing.JCheckBox cbOtherTitle;
    private javax.swing.JLabel lblObjectType;
    private javax.swing.JLabel lblSymbol;
    private javax.swing.JLabel lblTitle;
    private javax.swing.JLabel lblTitleKey;
    // End of variables declaration//GEN-END:variables
}
