/*
 * Builds a Swing panel for editing URL metadata: a bold title, an optional prefix combo box, a
 * text field, and shortcut buttons that browse for a file, insert a mailto or http scheme, or open
 * the URL. The constructor reads the type's input descriptor to fill the prefix list and decide
 * which buttons exist, then init lays out the components and wires the listeners. Each text change
 * requests validation and pushes the new value, through descriptor-supplied transforms, to the
 * editors of connected metadata. setValidationResult swaps the field's border between the default
 * one and a WarningBorder. The stored value joins the selected prefix's key with the text, while
 * testing and browsing join its value to form a real URL.
 */
package se.pelrabex.mt.documenteditor.generic;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.text.DefaultEditorKit;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.InputDescriptor;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.documents.ValidationResult;
import se.pelrabex.extensions.documents.Validator;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.functional.Switch;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIComboBoxRenderer;
import se.pelrabex.mt.ui.text.UIDocumentAdapter;

/**
 * Editor for URL meta data.
 */
public class UrlEditor extends MetaDataEditor<String>
{
    /**
     * Static, so it is shared by every editor instance; it starts at the user's home directory and
     * is replaced by the parent of each file chosen in the browse dialog.
     */
    private static File LAST_DIRECTORY = new File(System.getProperty("user.home"));

    /**
     * Sentinel placed at index 0 of the combo when real prefixes exist; it is compared by identity
     * in getCurrentValue and getURLWithSubstitutedRoot, so this exact instance must be the one in
     * the model.
     */
    private static final InputDescriptor.UrlPrefix NO_PREFIX = new InputDescriptor.UrlPrefix(
            "empty", "", "---");

    /**
     * Null when the metadata type has no input descriptor; callConnectedChange returns early in
     * that case.
     */
    private final InputDescriptor.UrlDescriptor descriptor;
    private final JTextField textField;
    private final JLabel label;
    private final JComboBox<InputDescriptor.UrlPrefix> comboPrefix;
    private final Window mainWindow;
    private final Validator<MetaData.UrlValue> validator;
    private final AtomicLong lastChange = new AtomicLong(-1);
    /**
     * Captured before any WarningBorder can be installed, so setValidationResult can restore the
     * field's original look.
     */
    private final Border defaultBorder;
    private final ResourceBundle i18n;
    /**
     * Each supports flag combines document editability with the descriptor's schema support, so a
     * read-only document gets no shortcut buttons; all four are false without a descriptor.
     */
    private final boolean supportsFile;
    private final boolean supportsMailto;
    private final boolean supportsHttp;
    private final boolean supportsHttps;

    /**
     * Creates the editor.
     *
     * @param document The document to which the MetaData belongs.
     * @param metaData The MetaData to edit.
     * @param mainWindow The main window component. Needed for the "browse..." dialog.
     * @param invalidator A call-back for invalidation.
     * @param editorLookup A call-back to a lookup mechanism for MetaData editors.
     */
    public UrlEditor(Document document, MetaData.UrlValue metaData, Window mainWindow,
            BiConsumer<MetaDataEditor, Boolean> invalidator, Function<MetaData, MetaDataEditor> editorLookup)
    {
        super(document, metaData, invalidator, editorLookup);

        i18n = ResourceBundle.getBundle("DocumentEditorStrings");

        label = new JLabel(data.getType().getTitle());
        this.mainWindow = mainWindow;
        textField = new JTextField(40);
        // Read before any validation runs, while the border is still the look-and-feel default.
        defaultBorder = textField.getBorder();
        comboPrefix = new JComboBox<>();

        Optional<InputDescriptor> descriptorOptional = data.getType().getInputDescriptor();
        if (descriptorOptional.isPresent()) {
            // Editability is evaluated for this document; a false value disables the prefix combo
            // and turns off every shortcut button below.
            boolean editable = data.getType().isEditable(document);
            // The cast assumes a URL type always carries a UrlDescriptor; any other descriptor
            // kind throws ClassCastException here.
            InputDescriptor.UrlDescriptor descriptor = (InputDescriptor.UrlDescriptor) descriptorOptional.get();
            this.descriptor = descriptor;
            // Copied so that inserting the sentinel does not alter the descriptor's own list.
            List<InputDescriptor.UrlPrefix> prefixes = new ArrayList<>(descriptor.getPrefixes());
            // The sentinel is only added when real prefixes exist, e.g. [A, B] becomes [---, A,
            // B]; with no prefixes the combo model stays empty and init leaves the combo out of
            // the layout.
            if (!prefixes.isEmpty()) {
                prefixes.add(0, NO_PREFIX);
            }
            comboPrefix.setModel(new DefaultComboBoxModel<>(prefixes.toArray(new InputDescriptor.UrlPrefix[0])));
            comboPrefix.setEnabled(editable);
            supportsFile = editable && descriptor.supportsSchema("file");
            supportsMailto = editable && descriptor.supportsSchema("mailto");
            supportsHttp = editable && descriptor.supportsSchema("http");
            supportsHttps = editable && descriptor.supportsSchema("https");
            validator = descriptor.getValidator();
        }
        else {
            this.descriptor = null;
            supportsFile = false;
            supportsMailto = false;
            supportsHttp = false;
            supportsHttps = false;
            validator = null;
        }
        // Called last because init reads the supports flags and the combo's item count, which are
        // only final after both branches above.
        init(metaData);
    }

    /**
     * Retrieves the current value of the editor. In the case of the URL editor, this includes
     * the key of the selected prefix, if any.
     *
     * @return the current value of the editor.
     */
    @Override
    protected String getCurrentValue()
    {
        // The item-count check covers an empty model, where the selected item is null rather than
        // the sentinel; with prefix key "k" and text "a/b" the result is "ka/b".
        if (comboPrefix.getSelectedItem() == NO_PREFIX || comboPrefix.getItemCount() == 0) {
            return textField.getText();
        }
        else {
            return ((InputDescriptor.UrlPrefix) comboPrefix.getSelectedItem()).getKey() + textField.getText();
        }
    }

    /**
     * Initializes the editor panel.
     *
     * @param metaData The MetaData to edit.
     */
    private void init(MetaData.UrlValue metaData)
    {
        final boolean showCombo;
        // An empty combo means no prefixes, so the layout drops the combo column and the label
        // spans two columns instead of three.
        showCombo = comboPrefix.getItemCount() != 0;
        if (showCombo) {
            // Columns are the fixed-width combo, the growing text field and the right-hand column
            // that holds the browse button.
            setLayout(new MigLayout("fill, ins 0", "[][grow][]", "[]"));
        }
        else {
            setLayout(new MigLayout("fill, ins 0", "[grow][]", "[]"));
        }

        label.setText(data.getType().getTitle());
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        // The renderer shows each prefix's title, so the sentinel appears as its placeholder
        // title.
        comboPrefix.setRenderer(new UIComboBoxRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value)
            {
                InputDescriptor.UrlPrefix prefix = (InputDescriptor.UrlPrefix) value;
                label.setText(prefix.getTitle());
            }
        });
        comboPrefix.addItemListener((ItemEvent e) -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
            }
        });
        // A stored prefix that is not in the model leaves the selection unchanged, since a
        // non-editable JComboBox ignores setSelectedItem for items outside its list.
        metaData.getPrefix().or(() -> Optional.of(NO_PREFIX))
                .ifPresent(prefix -> comboPrefix.setSelectedItem(prefix));
        // A relative path is shown when present, so with a prefix selected the field holds only
        // the part after the prefix's root.
        textField.setText(metaData.getRelativePath().orElse(metaData.getData()));

        // DefaultEditorKit actions work on the focused text component, which is the field when its
        // popup is opened from a click on it.
        Action copy = new DefaultEditorKit.CopyAction();
        copy.putValue(Action.NAME, i18n.getString("url.editor.copy"));
        copy.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/copy.png")));
        Action cut = new DefaultEditorKit.CutAction();
        cut.putValue(Action.NAME, i18n.getString("url.editor.cut"));
        cut.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/cut.png")));
        Action paste = new DefaultEditorKit.PasteAction();
        paste.putValue(Action.NAME, i18n.getString("url.editor.paste"));
        paste.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/clipboard_paste.png")));

        JPopupMenu menu = new JPopupMenu();
        menu.add(copy);
        menu.add(cut);
        menu.add(paste);

        textField.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e)
            {
                // The popup trigger is checked on both press and release because platforms differ
                // in which of the two events carries it.
                if (e.isPopupTrigger()) {
                    showPopup(e);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                if (e.isPopupTrigger()) {
                    showPopup(e);
                }
            }

            private void showPopup(MouseEvent e)
            {
                menu.show(e.getComponent(), e.getX(), e.getY());
            }
        });
        // The title occupies the whole first row, spanning every column of the chosen layout.
        add(label, "cell 0 0, spanx " + (showCombo ? 3 : 2) + ", grow");
        // The last column index: 2 with the combo, 1 without it; the browse button goes there in
        // the text field's row.
        int column = showCombo ? 2 : 1;
        if (supportsFile) {
            add(file(), String.format("cell %d 1, align right", column));
        }
        if (supportsMailto) {
            // The mailto, http and test buttons all share cell 0 2, so they sit together in a row
            // below the field.
            add(mailto(), "cell 0 2, w 32!, h 32!");
        }
        if (supportsHttp || supportsHttps) {
            add(httpButton(supportsHttps), "cell 0 2, w 32!, h 32!");
        }
        // The test button appears whenever at least one scheme is supported, even if only file
        // URLs are allowed.
        if (supportsFile || supportsMailto || supportsHttps || supportsHttp) {
            add(testButton(), "cell 0 2, w 32!, h 32!");
        }
        if (showCombo) {
            // The combo gets a fixed 150-pixel width so the text field alone absorbs extra space.
            add(comboPrefix, "cell 0 1, w 150!, h pref!");
            add(textField, "cell 1 1, grow, h pref!");
        }
        else {
            add(textField, "cell 0 1, grow, h pref!");
        }

        /*
         * Make sure the text end is visible (so that the relevant info is shown),
         * if the textfield can't display the entire string.
         * This must be called after adding the text field via add,
         * so that it is already visible.
         */
        SwingUtilities.invokeLater(() -> {
            textField.setCaretPosition(textField.getText().length());
        });
        textField.getDocument().addDocumentListener(new UIDocumentAdapter() {
            @Override
            protected void onChange(DocumentEvent e)
            {
                // Every document change both requests validation with a one-second argument and
                // propagates the value to connected editors, so connected fields follow each
                // keystroke.
                initiateValidation(1, TimeUnit.SECONDS);
                callConnectedChange();
            }
        });
        // The initial value is validated as well, so a stored bad URL shows its warning border
        // right away.
        initiateValidation(1, TimeUnit.SECONDS);
        // Editability is applied only to the field here; the combo and buttons were already
        // restricted in the constructor.
        textField.setEditable(data.getType().isEditable(document));
    }

    /**
     * Initiates the visual feedback for validation.
     * In this implementation, we only set/remove the custom border indicating a problem
     * or not.
     *
     * @param vr the validation result to show
     */
    @Override
    protected void setValidationResult(ValidationResult vr)
    {
        // Errors and warnings install a new WarningBorder with the message, differing only in its
        // error flag; success and unmatched results restore the default border, and installing a
        // new border makes the previous WarningBorder remove its own listeners.
        Switch.on(vr)
                .caseIsNull()
                .caseIs(ValidationResult.ErrorValidation.class,
                        err -> {
                            textField.setBorder(new WarningBorder(textField,
                                    err.getValidationMessage(), true));
                        }
                )
                .caseIs(ValidationResult.WarningValidation.class,
                        warn -> {
                            textField.setBorder(new WarningBorder(textField,
                                    warn.getValidationMessage(), false));
                        }
                )
                .caseIs(ValidationResult.SuccessValidation.class,
                        success -> {
                            textField.setBorder(defaultBorder);
                        }
                ).runOrElse(any -> {
                    textField.setBorder(defaultBorder);
                });
    }

    /**
     * Retrieves the preferred width of the label. In this implementation we always
     * return the value 0.
     *
     * @return the preferred width of the label.
     */
    @Override
    public int getPreferredLabelWidth()
    {
        return 0;
    }

    @Override
    public void setLabelWidth(int value)
    {
        // This implementation ignores the value
    }

    @Override
    void updateCurrentValue(String data)
    {
        // This implementation ignores the value
    }

    /**
     * Propagates the current value to the editors of any connected MetaData.
     */
    private void callConnectedChange()
    {
        // Without a descriptor there are no connected types and nothing to update.
        if (descriptor == null) {
            return;
        }
        Set<MetaDataType<?>> types = descriptor.getConnectedTypes();
        if (types == null || types.isEmpty()) {
            return;
        }

        // Only connected types that already have metadata in this document are updated; the others
        // are skipped silently.
        types.forEach(type -> {
            Optional<MetaData> dataOp = document.getMetaData(type);
            if (dataOp.isPresent()) {
                MetaData connectedData = dataOp.get();
                MetaDataEditor editor = editorLookup.apply(connectedData);
                // setData is called once per connected type with the same current value, and the
                // result is passed to the type's onChange transform together with the connected
                // metadata.
                MetaData<String> ifChanged = data.setData(getCurrentValue());
                MetaData<?> transformed = descriptor.getOnChange(type).apply(ifChanged, connectedData);
                // The connected image editor receives the transformed data only while
                // getIconSelected() returns false; the cast assumes that editor is an ImageEditor.
                if (type instanceof MetaDataType.ImageMetaDataType) {
                    if (!((ImageEditor) editor).getIconSelected()) {
                        editor.setDataFrom(transformed);
                    }
                }
                else {
                    // For the type with this ID, the transformed value is read as a Boolean that
                    // enables or disables the connected editor rather than being copied into it;
                    // disabling also clears its selection.
                    if (type.getID().equals("mt.copyOnPublish")) {
                        boolean enabled = ((MetaData<Boolean>) transformed).getData();
                        editor.setEnabled(enabled);
                        if (!enabled) {
                            ((BooleanEditor) editor).setSelected(false);
                        }
                    }
                    else {
                        editor.setDataFrom(transformed);
                    }
                }
            }
        });
    }

    /**
     * Generate the actual URL.
     *
     * @return the text with the value of the selected prefix in front, if any.
     */
    private String getURLWithSubstitutedRoot()
    {
        // Unlike getCurrentValue, this joins the prefix's value, not its key; value "file:/r/"
        // with text "a.pdf" gives "file:/r/a.pdf".
        if (comboPrefix.getSelectedItem() == NO_PREFIX || comboPrefix.getItemCount() == 0) {
            return textField.getText();
        }
        else {
            StringBuilder url = new StringBuilder();
            url.append(((InputDescriptor.UrlPrefix) comboPrefix.getSelectedItem()).getValue()).append(textField.getText());
            return url.toString();
        }
    }

    /**
     * Icon-only button that opens the composed URL in the desktop browser, or opens a file URL
     * after checking that it can be read.
     */
    private JComponent testButton()
    {
        final String tooltip = i18n.getString("url.editor.test.button.tooltip");
        return createButton(new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/earth_link.png"))) {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Braces and square brackets are percent-encoded because URL.toURI rejects them;
                // "a{1}.html" becomes "a%7B1%7D.html".
                String urlString = getURLWithSubstitutedRoot();
                urlString = urlString.replace("{", "%7B");
                urlString = urlString.replace("}", "%7D");
                urlString = urlString.replace("[", "%5B");
                urlString = urlString.replace("]", "%5D");
                try {
                    URL url = new URL(urlString);
                    // A file URL is opened and its stream closed first, so a missing or unreadable
                    // file fails with an IOException and reaches the outer error dialog instead of
                    // the desktop call.
                    if (urlString.startsWith("file:")) {
                        URLConnection connection = url.openConnection();
                        connection.connect();
                        connection.getInputStream().close();
                        try {
                            Desktop.getDesktop().browse(url.toURI());
                        }
                        catch (UnsupportedOperationException | IOException ex) {
                            JOptionPane.showMessageDialog(null, i18n.getString("openFileException"),
                                    i18n.getString("openFileExceptionTitle"), JOptionPane.ERROR_MESSAGE);
                        }
                    }
                    else {
                        try {
                            Desktop.getDesktop().browse(url.toURI());
                        }
                        catch (UnsupportedOperationException | IOException ex) {
                            JOptionPane.showMessageDialog(null, i18n.getString("openBrowserException"),
                                    i18n.getString("openBrowserExceptionTitle"), JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
                catch (IOException | URISyntaxException ex) {
                    System.out.println();
                    JOptionPane.showMessageDialog(null, i18n.getString("IOException"),
                            i18n.getString("invalidFormat"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }, tooltip);
    }

    /**
     * Text button that opens a file chooser, starting in the selected prefix's directory when it
     * is a file root, and stores the choice relative to that root when possible.
     */
    private JComponent file()
    {
        final String buttonTitle = i18n.getString("url.editor.browse.button.title");
        final String buttonToolTip = i18n.getString("url.editor.browse.button.tooltip");
        return createButton(new AbstractAction(buttonTitle) {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                File directory = null;
                String rootString = null;
                try {
                    // Index 0 is the sentinel and -1 means nothing selected, so only a real prefix
                    // qualifies as a starting root.
                    if (comboPrefix.getSelectedIndex() > 0) {
                        String possibleRoot = ((InputDescriptor.UrlPrefix) comboPrefix.getSelectedItem()).getValue();
                        if (possibleRoot.startsWith("file:/")) {
                            // new File(URI) throws IllegalArgumentException for a URI it cannot
                            // map to a file, such as one with an authority part; that is caught
                            // below.
                            directory = new File(new URL(possibleRoot).toURI());
                            // A root that is not an existing directory is dropped, so the chooser
                            // falls back to LAST_DIRECTORY and the chosen file is stored as a full
                            // URL.
                            if (directory.isDirectory()) {
                                rootString = possibleRoot;
                            }
                            else {
                                directory = null;
                            }
                        }
                    }
                }
                catch (MalformedURLException | URISyntaxException | IllegalArgumentException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                    JOptionPane.showMessageDialog(null,
                            i18n.getString("DocumentPanel.invalidDocumentRoot"),
                            i18n.getString("DocumentPanel.error"), JOptionPane.ERROR_MESSAGE);
                    // An unusable root aborts before the chooser opens.
                    return;
                }

                JFileChooser chooser = new JFileChooser();
                chooser.setMultiSelectionEnabled(false);
                chooser.setCurrentDirectory(directory == null ? LAST_DIRECTORY : directory);
                chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                chooser.setDialogTitle(i18n.getString("DocumentPanel.browseTitle"));
                chooser.setApproveButtonText(i18n.getString("DocumentPanel.select"));

                int result = chooser.showOpenDialog(mainWindow);
                if (result == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
                    File file = chooser.getSelectedFile().getAbsoluteFile();
                    try {
                        // File.toURI yields single-slash forms such as "file:/C:/a.txt", which
                        // fixJavaURL rewrites before comparing with the root.
                        URL url = file.toURI().toURL();
                        String urlString = fixJavaURL(url.toString());
                        if (rootString != null && urlString.startsWith(rootString)) {
                            textField.setText(urlString.substring(rootString.length()));
                        }
                        else {
                            // Outside the root the combo is reset to the sentinel at index 0, so
                            // the full URL in the field is not joined with a prefix.
                            if (comboPrefix.getModel().getSize() > 0) {
                                comboPrefix.setSelectedIndex(0);
                            }
                            textField.setText(urlString);
                        }
                        // A file at a filesystem root has no parent, leaving null;
                        // setCurrentDirectory(null) then opens the chooser in its default
                        // directory next time.
                        LAST_DIRECTORY = file.getParentFile();
                    }
                    catch (MalformedURLException ex) {
                        Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                    }
                }
            }
        }, buttonToolTip);
    }

    private String fixJavaURL(String urlString)
    {
        if (urlString.startsWith("file:/") && urlString.length() > 6
                && urlString.charAt(6) != '/') {
            return "file:///" + urlString.substring(6);
        }
        else if (urlString.startsWith("file:////") && urlString.length() > 9
                && urlString.charAt(9) != '/') {
            return "file://///" + urlString.substring(9);
        }
        else {
            return urlString;
        }
    }

    /**
     * Icon-only button that fills the field with a mailto template.
     */
    private JComponent mailto()
    {
        final String tooltip = i18n.getString("url.editor.mailto.button.tooltip");
        return createButton(new AbstractAction("",
                new HiDpiIcon(URLS.createURL("icon:t24/mail.png"))) {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                textField.setText("mailto:name@domain.com");
                textField.requestFocusInWindow();
                // Selecting everything after "mailto:" lets the next keystroke replace the
                // placeholder address while the scheme stays.
                textField.select("mailto:".length(), textField.getText().length());
            }
        }, tooltip);
    }

    /**
     * Icon-only button that replaces the field's content with a bare scheme ready for typing.
     */
    private JComponent httpButton(boolean supportsHttps)
    {
        final String tooltip = i18n.getString("url.editor.http.button.tooltip");
        return createButton(new AbstractAction("",
                new HiDpiIcon(URLS.createURL("icon:t24/web.png"))) {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                textField.setText(supportsHttps && !supportsHttp ? "https://" : "http://");
                textField.requestFocusInWindow();
            }
        }, tooltip);
    }

    private JButton createButton(Action action, String tooltip)
    {
        action.putValue(Action.SHORT_DESCRIPTION, tooltip);
        JButton result = new JButton(action);
        // Buttons whose action name is empty, which are the icon-only ones, are drawn without a
        // border; the browse button has a title and keeps its border.
        boolean isCircular = ((String) action.getValue(Action.NAME)).isEmpty();
        result.setBorderPainted(!isCircular);
        return result;
    }
}
