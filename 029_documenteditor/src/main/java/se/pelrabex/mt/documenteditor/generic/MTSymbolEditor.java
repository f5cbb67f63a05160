/*
 * Lets the user pick a document symbol for a metadata entry, showing its title in a read-only text
 * field. A select button opens a symbol chooser popup, and a clear button empties the value. Every
 * path that changes the value goes through setSymbol, which updates currentValue, the text and the
 * clear button's enabled state, then starts validation. Text changes also start validation through
 * a document listener, and setValidationResult gives the field a warning border or restores its
 * original one. The buttons are enabled only when the type is editable for the document.
 */
package se.pelrabex.mt.documenteditor.generic;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentSymbol;
import se.pelrabex.extensions.documents.InputDescriptor;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.ValidationResult;
import se.pelrabex.extensions.documents.Validator;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.selectors.SingleSelector;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.functional.Switch;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.text.UIDocumentAdapter;

public class MTSymbolEditor extends MetaDataEditor<DocumentSymbol> {
    private final ResourceBundle i18n = ResourceBundle.getBundle("DocumentEditorStrings");
    private final Window mainWindow;
    private final ContentSelectorFactory selectors;
    private final JLabel label;
    private final JTextField tf;
    private JButton selectButton;
    private JButton clearButton;
    /**
     * Taken from the symbol input descriptor when one exists; null when the type has none.
     */
    private final Validator<MetaData.MTSymbolValue> validator;
    /**
     * Saved so that success, null or unknown results can put the field's normal border back after
     * a warning border.
     */
    private final Border defaultBorder;
    private final boolean editable;
    private DocumentSymbol currentValue;

    public MTSymbolEditor(Document document,
                          MetaData.MTSymbolValue metaData, ContentSelectorFactory selectors,
                          Window mainWindow, BiConsumer<MetaDataEditor, Boolean> invalidator,
                          Function<MetaData, MetaDataEditor> editorLookup) {
        super(document, metaData, invalidator, editorLookup);
        this.selectors = selectors;
        this.mainWindow = mainWindow;
        this.label = new JLabel(data.getType().getTitle());
        this.tf = new JTextField(40);
        this.defaultBorder = tf.getBorder();
        Optional<InputDescriptor> descriptorOpt = data.getType().getInputDescriptor();
        this.editable = data.getType().isEditable(document);
        if (descriptorOpt.isPresent()) {
            // The descriptor is cast without a check, so a type carrying any other kind of
            // descriptor throws ClassCastException here.
            InputDescriptor.MTSymbolDescriptor descriptor = (InputDescriptor.MTSymbolDescriptor) descriptorOpt.get();
            this.validator = descriptor.getValidator();
        } else {
            this.validator = null;
        }
        this.currentValue = data.getData();
        init(metaData);
    }

    @Override
    void updateCurrentValue(DocumentSymbol data) {

    }

    @Override
    protected DocumentSymbol getCurrentValue() {
        return currentValue;
    }

    private void init(MetaData.MTSymbolValue metaData) {
        setLayout(new MigLayout("ins 0", "[grow][][]", "[]"));
        this.label.setText(data.getType().getTitle());
        this.label.setFont(label.getFont().deriveFont(Font.BOLD));
        tf.setEditable(false);
        tf.setText(metaData.stringPresentation());
        add(this.label, "cell 0 0, spanx 2, grow");
        add(this.tf, "cell 0 1, grow, h pref!");
        // The button fields are assigned here, and selectSymbol and setSymbol read them, so init
        // must run before either can be triggered.
        add(this.selectButton = selectSymbolButton(), "cell 1 1, align right, w 32!, h 32!");
        add(this.clearButton = clearButton(), "cell 2 1, align right, w 32!, h 32!");
        // Runs after pending events are processed and puts the caret at the end, so a long title
        // shows its end in the field.
        SwingUtilities.invokeLater(() -> tf.setCaretPosition(tf.getText().length()));
        tf.getDocument().addDocumentListener(new UIDocumentAdapter() {
            @Override
            protected void onChange(DocumentEvent e) {
                // Any text change, including those made by setSymbol, asks for validation with a
                // one-second argument.
                initiateValidation(1, TimeUnit.SECONDS);
            }
        });
        initiateValidation(1, TimeUnit.SECONDS);
    }

    @Override
    protected void setValidationResult(ValidationResult vr) {
        // A null result, or any type not listed, falls through to the default border; errors and
        // warnings both get a WarningBorder carrying the message and differ only in the flag.
        Switch.on(vr).caseIsNull()
                .caseIs(ValidationResult.ErrorValidation.class, err -> tf.setBorder(new WarningBorder(tf, err.getValidationMessage(), true)))
                .caseIs(ValidationResult.WarningValidation.class, warn -> tf.setBorder(new WarningBorder(tf, warn.getValidationMessage(), false)))
                .caseIs(ValidationResult.SuccessValidation.class, valid -> tf.setBorder(defaultBorder))
                .runOrElse(any -> tf.setBorder(defaultBorder));
    }

    private JButton selectSymbolButton() {
        JButton button = createButton(new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/objects.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                selectSymbol();
            }
        });
        button.setEnabled(editable);
        return button;
    }

    private JButton clearButton() {
        JButton button = createButton(new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/trash.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                setSymbol(null);
            }
        });
        // The clear button starts disabled when there is no symbol yet: an editable type with a
        // null value gives true && false, so the button is disabled.
        button.setEnabled(editable && currentValue != null);
        return button;
    }

    private JButton createButton(Action a) {
        final JButton result = new JButton(a);
        result.setBorderPainted(false);
        return result;
    }

    private void setSymbol(DocumentSymbol symbol) {
        currentValue = symbol;
        // Clearing passes null, which empties the text instead of showing a title.
        tf.setText(symbol == null ? "" : symbol.getTitle());
        clearButton.setEnabled(editable && currentValue != null);
        initiateValidation(1, TimeUnit.SECONDS);
    }

    private void selectSymbol() {
        // A fresh single-symbol selector and popup are built on each click.
        final SingleSelector<MTSymbolHeader> selector = selectors.createSingleSymbolSelector(null, false);

        final UIPopup popup = new UIPopup(mainWindow, true, false) {
            @Override
            protected void onCancel() {
                // Cancelling keeps the previous symbol.
                setSymbol(currentValue);
            }

            // Confirming or hiding takes whatever the selector currently holds, which is null when
            // nothing is selected, so the field is cleared in that case.
            @Override
            protected void onConfirm() {
                setSymbol((DocumentSymbol) selector.getSingleSelectedContent().orElse(null));
            }

            @Override
            protected void onHide() {
                setSymbol((DocumentSymbol) selector.getSingleSelectedContent().orElse(null));
            }
        };

        popup.setLayout(new BorderLayout());
        popup.add(selector.getSelectorUI(), BorderLayout.CENTER);

        // As soon as the selector reports chosen content, the popup closes itself with true, so a
        // single pick closes it.
        selector.addChangeListener(evt -> {
            if (selector.isContentChosen()) {
                popup.close(true);
            }
        });

        // The text field's position inside this panel is passed as the offset relative to the
        // select button.
        final Point location = tf.getLocation();
        popup.show(selectButton, location.x, location.y);
    }

    @Override
    public int getPreferredLabelWidth() {
        return 0;
    }

    @Override
    public void setLabelWidth(int labelWidth) {
    }
}
