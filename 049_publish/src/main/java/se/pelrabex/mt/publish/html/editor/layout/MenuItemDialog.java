/*
 * Dialog that edits one MenuItem in place by hosting a MenuItemPanel chosen from the item's
 * runtime type. The constructor builds the buttons, picks the editor, lets it load the item and
 * sizes the window to fit. Editors call back through setOkButtonEnabled while loading or editing
 * to allow or block OK. OK makes the editor save into the same item object and records OK_OPTION.
 * Cancel or closing the window disposes the dialog with CANCEL_OPTION and leaves the item
 * untouched, so callers read getResult once the dialog has closed.
 */
package se.pelrabex.mt.publish.html.editor.layout;

import java.awt.BorderLayout;
import java.util.Objects;

import javax.swing.JDialog;

import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.HTMLProfileHelper;
import se.pelrabex.mt.publish.html.profile.HTMLProfile;
import se.pelrabex.mt.publish.html.profile.TranslationsPart;
import se.pelrabex.mt.publish.html.profile.layout.DocumentMenuItem;
import se.pelrabex.mt.publish.html.profile.layout.LatestChangesMenuItem;
import se.pelrabex.mt.publish.html.profile.layout.ListMenuItem;
import se.pelrabex.mt.publish.html.profile.layout.Menu;
import se.pelrabex.mt.publish.html.profile.layout.MenuItem;
import se.pelrabex.mt.publish.html.profile.layout.ModelMenuItem;
import se.pelrabex.mt.publish.html.profile.layout.NewRevisionsMenuItem;
import se.pelrabex.mt.publish.html.profile.layout.ProvidedMenuItem;
import se.pelrabex.mt.publish.html.profile.layout.SymbolMenuItem;

public class MenuItemDialog extends JDialog {

    /**
     * The item being edited. On OK the editor writes into this same instance, so no new item is
     * produced.
     */
    private final MenuItem item;

    /**
     * Values returned by getResult. CANCEL_OPTION is also the starting value of result, so any
     * close without OK counts as cancel.
     */
    public static final int CANCEL_OPTION = 0;
    public static final int OK_OPTION = 1;

    /**
     * Chosen once in the constructor and never replaced. The OK handler delegates saving to it.
     */
    private MenuItemPanel editor;
    private int result = CANCEL_OPTION;

    public MenuItemDialog(JDialog parent, boolean modal, HTMLProfile profile,
            MenuItem item, HTMLProfileHelper helper) {
        super(parent, modal);
        // A null item is rejected before any component is built.
        Objects.requireNonNull(item, "item can not be null");

        this.item = item;
        // Must run before any editor is created, because an editor's load calls
        // setOkButtonEnabled, which needs btnOk to exist.
        this.initComponents();

        // The types are checked in this order, and the first match decides the editor. Each editor
        // receives only the profile parts it uses; e.g. a ListMenuItem gets the profile's static
        // lists.
        if (item instanceof Menu) {
            editor = new MenuPanel(this, profile.getPart(TranslationsPart.class));
        }
        else if (item instanceof ListMenuItem) {
            editor = new ListMenuItemPanel(this, profile.getStaticLists());
        }
        else if (item instanceof ModelMenuItem) {
            editor = new ModelMenuItemPanel(this, profile.getContext().getStore(),
                    profile, helper);
        }
        else if (item instanceof SymbolMenuItem) {
            editor = new SymbolMenuItemPanel(this, profile, helper);
        }
        else if (item instanceof DocumentMenuItem) {
            editor = new DocumentMenuItemPanel(this, profile,
                    profile.getPart(TranslationsPart.class));
        }
        else if (item instanceof LatestChangesMenuItem) {
            editor = new LatestChangesMenuItemPanel(profile, this);
        }
        else if (item instanceof NewRevisionsMenuItem) {
            editor = new NewRevisionsMenuItemPanel(profile, this);
        }
        else if (item instanceof ProvidedMenuItem) {
            editor = new ProvidedMenuItemPanel(this);
        }
        else {
            // An unknown item type fails here, so the constructor never returns a dialog without
            // an editor.
            throw new RuntimeException("No editor for menu item: "
                    + item.getClass());
        }

        // Replaces the default button captions from initComponents with localized text.
        btnOk.setText(Babel.getInstance().getString("okButton.text"));
        btnCancel.setText(Babel.getInstance().getString("cancelButton.text"));

        // Fills the editor from the item. Editors may disable OK at this point, e.g. a list editor
        // with no lists or a model editor with no model.
        editor.load(item);

        pnlEditor.add(editor, BorderLayout.CENTER);
        this.setTitle(Babel.getInstance().getString("MenuItemDialog.title"));

        // Packs again now that the editor is inside, so the window grows to the editor's preferred
        // size.
        this.pack();
    }

    /**
     * Returns OK_OPTION only after OK was pressed. Cancel, the window's close button, or a dialog
     * that has not yet closed all yield CANCEL_OPTION.
     */
    public int getResult() {
        return result;
    }

    /**
     * Package-private hook for editors; e.g. the model editor enables OK once a model is picked.
     */
    void setOkButtonEnabled(boolean enabled) {
        this.btnOk.setEnabled(enabled);
    }

    /**
     * Creates the dialog components and lays them out.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        btnCancel = new javax.swing.JButton();
        btnOk = new javax.swing.JButton();
        jSeparator1 = new javax.swing.JSeparator();
        pnlEditor = new javax.swing.JPanel();

        // Closing through the window frame disposes the dialog without touching result, which
        // therefore stays CANCEL_OPTION.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        btnOk.setText("Ok");
        btnOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOkActionPerformed(evt);
            }
        });

        pnlEditor.setLayout(new java.awt.BorderLayout());

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, the editor panel and the separator share the width (preferred 388), and
        // the two buttons sit together at the right edge.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout
                                .createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout
                                        .createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                        .addComponent(pnlEditor,
                                                javax.swing.GroupLayout.Alignment.LEADING,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                388, Short.MAX_VALUE)
                                        .addComponent(jSeparator1,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                388, Short.MAX_VALUE)
                                        .addGroup(layout
                                                .createSequentialGroup()
                                                .addComponent(btnOk,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                                        75,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(btnCancel)))
                                .addContainerGap()));

        // Gives OK and Cancel the same width, that of the wider button.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL,
                new java.awt.Component[]{ btnCancel, btnOk });

        // Vertically, the editor takes any extra height (preferred 229). Below it come the
        // separator, a fixed 10-pixel gap and the baseline-aligned buttons.
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout
                                .createSequentialGroup()
                                .addContainerGap()
                                .addComponent(pnlEditor,
                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                        229, Short.MAX_VALUE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jSeparator1,
                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(10, 10, 10)
                                .addGroup(layout
                                        .createParallelGroup(
                                                javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(btnCancel)
                                        .addComponent(btnOk))
                                .addContainerGap()));

        // This first pack sizes the dialog before any editor is added. The constructor packs again
        // afterwards.
        pack();
    }

    private void btnCancelActionPerformed(
            java.awt.event.ActionEvent evt) {
        result = CANCEL_OPTION;
        this.dispose();
    }

    private void btnOkActionPerformed(
            java.awt.event.ActionEvent evt) {
        // The result is set before saving, and dispose runs only after save returns, so the item
        // is written before the dialog closes.
        result = OK_OPTION;
        editor.save(item);
        this.dispose();
    }


    // Variables declaration
    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnOk;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JPanel pnlEditor;
    // End of variables declaration
}
