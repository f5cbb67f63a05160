/*
 * Edits one document menu item: the user picks a document and can optionally give the item a
 * translated title instead of the document's own. load copies the item's document and title key
 * into fields and refreshes both labels. Clicking the document label opens a selector popup, and
 * clicking the title label opens a translation chooser; both write back into those same fields.
 * save copies the fields back into the item. The dialog's OK button is kept enabled only while a
 * document is chosen.
 */
package se.pelrabex.mt.publish.html.editor.layout;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.function.Consumer;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.selectors.SingleSelector;
import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.editor.TranslationPopup;
import se.pelrabex.mt.publish.html.profile.HTMLProfile;
import se.pelrabex.mt.publish.html.profile.TranslationsPart;
import se.pelrabex.mt.publish.html.profile.layout.DocumentMenuItem;
import se.pelrabex.mt.publish.html.profile.layout.MenuItem;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class DocumentMenuItemPanel extends MenuItemPanel {
 
    /**
     * Null until a document is loaded or picked; while null, the label shows a prompt and OK stays
     * disabled.
     */
    private Document          selectedDocument;
    /**
     * Translation key for the custom title; may be null, which stands for no custom title.
     */
    private String            titleKey;
    private TranslationsPart  translations;
    /**
     * Supplies, through its context, the selector factory used to pick documents.
     */
    private final HTMLProfile profile;
    
    public DocumentMenuItemPanel(MenuItemDialog dialog, HTMLProfile profile, TranslationsPart translations) {
        super(dialog);
        this.profile = profile;
        this.translations = translations;
        // The generated placeholder texts set in initComponents are overwritten right after with
        // localized strings.
        initComponents();
        lblTitle.setText(Babel.getInstance().getString("DocumentMenuItemPanel.title"));
        cbOtherTitle.setText(Babel.getInstance().getString("ModelMenuItemPanel.otherTitle"));
        
        lblDocument.setForeground(UIColorScheme.MAIN_COLOR_MEDIUM);
        lblDocument.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lblDocument.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Picking a document is what turns OK on, because a new item starts with no
                // document.
                selectDocument(doc -> {
                    selectedDocument = doc;
                    getDialog().setOkButtonEnabled(true);
                    updateDocumentLabel();
                });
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
        DocumentMenuItem docItem = (DocumentMenuItem) item;
        selectedDocument = docItem.getDocument();
        // An item loaded without a document leaves OK disabled until one is picked.
        getDialog().setOkButtonEnabled(selectedDocument != null);
        updateDocumentLabel();
        // The key is read before updateTitleKey, because that call derives both the checkbox state
        // and the label from it.
        this.titleKey = docItem.getTitleKey();
        updateTitleKey();
    }

    @Override
    public void save(MenuItem item) {
        DocumentMenuItem docItem = (DocumentMenuItem) item;
        docItem.setDocument(selectedDocument);
        // An unticked checkbox saves null, so a key chosen earlier is dropped rather than kept.
        docItem.setTitleKey(cbOtherTitle.isSelected() ? titleKey : null);
    }

    private void updateDocumentLabel() {
        if (selectedDocument == null) {
            lblDocument.setText(Babel.getInstance().getString("DocumentMenuItemPanel.selectDocument"));
            lblDocument.setIcon(null);
        } else {
            String title = selectedDocument.getTitle();
            // Long titles are cut to keep the label narrow; a 60-character title shows as its
            // first 50 characters plus "...", 53 in all.
            if (title.length() > 50) {
                title = title.substring(0, 50) + "...";
            }
            lblDocument.setText(title);
            lblDocument.setIcon(new HiDpiIcon(selectedDocument.getIcon()));
        }
    }

    private void updateTitleKey() {
        // Ticked only for a real key: both null and the empty string leave it cleared.
        cbOtherTitle.setSelected((titleKey != null) && !titleKey.isEmpty());
        // With no key yet, the label shows the translation looked up for "NEW_KEY".
        lblTitleKey.setText(translations.getTranslation((titleKey == null) ? "NEW_KEY" : titleKey));
    }

    private void chooseTranslation() {
        // The cast requires the panel to sit inside a JDialog; any other window ancestor throws
        // ClassCastException here.
        JDialog frame = (JDialog) SwingUtilities.getWindowAncestor(this);
        TranslationPopup popup = new TranslationPopup(
            frame,
            translations,
            new HashSet<>(),
            (String newKey) -> {
                // Choosing the key that is already set changes nothing, so the label is not
                // refreshed.
                if (!newKey.equals(titleKey)) {
                    titleKey = newKey;
                    lblTitleKey.setText(translations.getTranslation(titleKey));
                }
            }
        );
        // The chooser opens just below the title label, at its left edge.
        popup.show(this, lblTitleKey.getX(), lblTitleKey.getY() + lblTitleKey.getHeight());
    }
    
    private void selectDocument(Consumer<Document> onSelection) {
        ContentSelectorFactory factory = profile.getContext().getSelectorFactory();
        // Without a selector factory in the profile's context, clicking the label does nothing.
        if (factory != null) {
            Window parent = SwingUtilities.getWindowAncestor(this);
            SingleSelector<Document> selector = factory.createSingleDocumentSourceSelector(false);
            UIPopup popup = new UIPopup(parent, true, false) {
                protected void onCancel() {}
                // Both confirm and hide pass on the current selection, so the consumer can run
                // twice; the consumer set in the constructor just assigns the same document again.
                protected void onConfirm() { selector.getSingleSelectedContent().ifPresent(onSelection::accept); }
                @Override protected void onHide() { selector.getSingleSelectedContent().ifPresent(onSelection::accept); }
            };
            popup.setLayout(new BorderLayout());
            popup.add(selector.getSelectorUI(), BorderLayout.CENTER);
            // Closes the popup as soon as a document is chosen, which in turn sends the choice
            // through the hide or confirm handler.
            selector.addChangeListener(evt -> { if (selector.isContentChosen()) popup.close(true); });
            // The label's location is relative to this panel, so the popup appears over the label
            // itself.
            Point location = lblDocument.getLocation();
            popup.show(this, location.x, location.y);
        }
    }
    
    @SuppressWarnings("unchecked")
    private void initComponents() {
        lblDocument = new JLabel();
        lblTitle = new JLabel();
        cbOtherTitle = new JCheckBox();
        lblTitleKey = new JLabel();
        lblDocument.setText("Select document");
        lblTitle.setText("Document:");
        cbOtherTitle.setText("Other title");
        lblTitleKey.setText("Document title");
        // The horizontal layout lets the document label and title label stretch to fill the width,
        // the title label starting at 294 pixels wide.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(lblTitle)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblDocument, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(cbOtherTitle)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblTitleKey, GroupLayout.DEFAULT_SIZE, 294, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblTitle)
                    .addComponent(lblDocument))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(cbOtherTitle)
                    .addComponent(lblTitleKey))
                .addContainerGap(45, Short.MAX_VALUE))
            );
    }
    
    private JCheckBox cbOtherTitle;
    private JLabel    lblDocument;
    private JLabel    lblTitle;
    private JLabel    lblTitleKey;
}
