/*
 * Provides a Swing form that edits one MTAttributeType: a per-language title and summary, an icon,
 * a data type, an input type (the chosen AttributeEditor) and, for data types that have one, a
 * refinement shown in a RefinementPanel. Listeners attached in rebind write each edit straight
 * into the edited object through reflective "set" + property calls. typeMap pairs each offered
 * data type with the editors that support it, and editors that fit none wait in unboundEditors.
 * setActiveLanguage must run before setAttributeType, which copies repositoryLanguage into
 * language and reads its locale at once. syncRefinement copies refinement changes made in one
 * language to the others according to the data type's localization hint, and newElementRows
 * records rows that some languages have not edited yet.
 */
package se.pelrabex.mt.attributeeditor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.Refinement;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.attributeeditor.refinement.ObservableRefinement;
import se.pelrabex.mt.attributeeditor.refinement.ObservableRefinementElement;
import se.pelrabex.mt.ui.images.UIImageChooser;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIComboBoxRenderer;

public class EditorPanel extends JPanel {

    /**
     * Cause codes passed to handleRefinementPanel; each one builds the refinement model in a
     * different way, and any other value throws IllegalArgumentException.
     */
    private final int REFINEMENT_PANEL_INIT = 0;
    private final int REFINEMENT_PANEL_DATA_TYPE_CHANGE = 1;
    private final int REFINEMENT_PANEL_LANGUAGE_CHANGE = 2;
    /**
     * Bundle named "i18n", resolved for the default locale, that supplies the label texts and the
     * data type warning texts.
     */
    private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    private final MTStore store;
    /**
     * The attribute type being edited, assigned in setAttributeType; every reflective set and
     * every refinement sync writes into it, so it must be assigned before the user edits anything.
     */
    private MTAttributeType editing;
    /**
     * Language currently shown; title and summary edits and the refinement of the current language
     * are stored under it, and the language popup switches it.
     */
    private MTLanguage language;
    /**
     * Language that each call to setAttributeType starts from; set only through setActiveLanguage.
     */
    private MTLanguage repositoryLanguage;
    /**
     * Recomputed by resetComponents; the input type label and combo are visible only while more
     * than one editor is offered.
     */
    private boolean hasMutlipleInputTypes = false;
    /**
     * True while setAttributeType fills the controls, so that the DataType item listener ignores
     * the selection events this fires and does not reset the stored refinements to their defaults.
     */
    private boolean initializing = false;
    private final JComboBox<AttributeDataType> dataTypeCombo;
    private final JLabel inputTypeLabel;
    /**
     * Raw combo whose items are AttributeEditor instances; the listeners and the renderer cast
     * them.
     */
    private final JComboBox inputTypeCombo;
    private final JLabel dataTypeLabel;
    private final JScrollPane summaryScroll;
    private final RefinementPanel refinementPanel;
    private final JTextArea summaryArea;
    private final JLabel summaryLabel;
    private final JTextField titleField;
    private final JLabel titleLabel;
    private JButton languageButton;
    private JButton iconButton;
    private JPanel warningPane;
    /**
     * Every language of the repository; its size decides whether the language button is shown, and
     * refinements are copied across it.
     */
    private final List<MTLanguage> languages;
    /**
     * Editors that support none of the current data types; setAttributeDataTypes offers them again
     * whenever the set of data types changes.
     */
    private final Set<AttributeEditor> unboundEditors = new HashSet<>();
    /**
     * Maps each offered data type to the editors that support it; its key set is what the data
     * type combo lists.
     */
    private final Map<AttributeDataType, Set<AttributeEditor>> typeMap;
    /**
     * Forwards every change event of the shown refinement model to syncRefinement with the same
     * arguments.
     */
    private final ObservableRefinement.RefinementListener refinementListener = 
            (source, action, elementID, row, col, val)
            -> syncRefinement(source, action, elementID, row, col, val);
    /**
     * Registered on the refinement panel's "model" property; it moves refinementListener from the
     * replaced model to the new one, so only the model on screen feeds syncRefinement.
     */
    private final PropertyChangeListener propertyChangeListener = evt -> {
        ObservableRefinement oldModel = (ObservableRefinement) evt.getOldValue();
        ObservableRefinement newModel = (ObservableRefinement) evt.getNewValue();
        if (oldModel != null) {
            oldModel.removeRefinementListener(refinementListener);
        }
        if (newModel != null) {
            newModel.addRefinementListener(refinementListener);
        }
        revalidate();
    };
    /**
     * Maps an element row to the languages in which that row has not been edited yet; a SET on the
     * row copies the value into those languages.
     */
    private final Map<NewElementRow, List<MTLanguage>> newElementRows = new HashMap<>();
    /**
     * Optional callback, given false before the icon chooser is shown and true once show returns.
     */
    private Consumer<Boolean> hideable;

    public EditorPanel(MTStore store,
            List<MTLanguage> languages) {
        this.store = store;
        this.languages = languages;
        this.typeMap = new HashMap<>();

        this.titleLabel = new JLabel();
        this.summaryLabel = new JLabel();
        this.titleField = new JTextField();
        this.summaryScroll = new JScrollPane();
        this.summaryArea = new JTextArea();
        this.dataTypeLabel = new JLabel();
        this.inputTypeCombo = new JComboBox();
        this.inputTypeLabel = new JLabel();
        this.dataTypeCombo = new JComboBox<>();
        // language is still null at this point, because only setAttributeType and the language
        // popup assign it.
        this.refinementPanel = new RefinementPanel(this.language);

        // Runs after every final component exists, because it wires listeners to them and places
        // them in the layout.
        initComponents();
    }

    public void setHideable(Consumer<Boolean> hideable) {
        this.hideable = hideable;
    }

    /**
     * Makes typeMap's keys equal to the given data types, keeping the editor sets of types that
     * stay, then passes every known editor, bound or unbound, to setAttributeEditors so each is
     * filed under the types it supports. Example: editor E supports A and B and the types were {A,
     * B}; calling with {B} drops A and leaves E under B.
     */
    public void setAttributeDataTypes(Collection<AttributeDataType> dataTypes) {
        // Keys are collected first and removed afterwards, because removing from typeMap while
        // iterating its key set would throw ConcurrentModificationException.
        Set<AttributeDataType> removed = new HashSet<>();
        for (AttributeDataType key : typeMap.keySet()) {
            if (!dataTypes.contains(key)) {
                removed.add(key);
            }
        }
        for (AttributeDataType key : removed) {
            typeMap.remove(key);
        }
        for (AttributeDataType dataType : dataTypes) {
            if (!typeMap.containsKey(dataType)) {
                typeMap.put(dataType, new HashSet<>());
            }
        }
        // With no editors and no data types there is nothing to bind.
        if (!unboundEditors.isEmpty() || !typeMap.isEmpty()) {
            Set<AttributeEditor> tryAddUnboundEditors = new HashSet<>();
            tryAddUnboundEditors.addAll(unboundEditors);
            for (Set<AttributeEditor> bound : typeMap.values()) {
                tryAddUnboundEditors.addAll(bound);
            }

            setAttributeEditors(tryAddUnboundEditors);
        }
    }

    /**
     * Files each given editor under every data type whose isSupported check passes, and moves it
     * out of unboundEditors. An editor that matches none goes into unboundEditors. The second pass
     * then drops, from every type's set, each editor that is not in the given collection or no
     * longer supports that type, so the bound editors afterwards come only from this call.
     * Example: types {Text, Number}, X supports Text only and Y supports neither; the result is
     * Text:{X}, Number:{} and Y unbound.
     */
    public void setAttributeEditors(Collection<AttributeEditor> attributeEditors) {
        for (AttributeEditor editor : attributeEditors) {
            boolean wasAdded = false;
            for (AttributeDataType dataType : typeMap.keySet()) {
                if (editor.isSupported(dataType)) {
                    typeMap.get(dataType).add(editor);
                    unboundEditors.remove(editor);
                    wasAdded = true;
                }
            }
            if (!wasAdded) {
                unboundEditors.add(editor);
            }
        }

        for (Map.Entry<AttributeDataType, Set<AttributeEditor>> entry : typeMap.entrySet()) {
            // Removals are collected and applied after the inner loop, because removing from the
            // set while iterating it would throw ConcurrentModificationException.
            Set<AttributeEditor> removed = new HashSet<>();
            AttributeDataType dataType = entry.getKey();
            Set<AttributeEditor> editors = entry.getValue();
            for (AttributeEditor editor : editors) {
                if (!attributeEditors.contains(editor)
                        || !editor.isSupported(dataType)) {
                    removed.add(editor);
                }
            }

            editors.removeAll(removed);
        }
    }

    /**
     * Loads the given attribute type into every control, always starting in repositoryLanguage.
     * The initializing flag suppresses the DataType listener while the combos are refilled, and
     * showDataWarning decides whether resetComponents lays the warning overlay over the type
     * controls.
     */
    public void setAttributeType(MTAttributeType toEdit, boolean showDataWarning) {
        this.initializing = true;
        this.language = this.repositoryLanguage;
        this.editing = toEdit;

        this.languageButton.setText("");
        // Replaces the "Lang" placeholder text with the flag icon of the language's locale.
        this.languageButton.setIcon(new HiDpiIcon(this.language.getLocale().getIconURL()));

        this.titleField.setText(this.editing.getTitle(this.language));
        this.summaryArea.setText(this.editing.getSummary(this.language));

        this.iconButton.setIcon(new HiDpiIcon(this.editing.getIconURL()));

        // A stored data type ID that matches no known type comes back as an UnknownDataType; it is
        // appended to the model so the stored type can still be shown as selected.
        AttributeDataType dataType = getDataType(toEdit.getDataType());
        DefaultComboBoxModel dataTypeModel = createDataTypeModel();
        this.dataTypeCombo.setModel(dataTypeModel);
        boolean found = false;
        for (int i = 0; i < dataTypeModel.getSize(); i++) {
            if (dataTypeModel.getElementAt(i).equals(dataType)) {
                found = true;
                break;
            }
        }
        if (!found) {
            dataTypeModel.addElement(dataType);
        }
        this.dataTypeCombo.setSelectedItem(dataType);
        // Shows each data type by its name in the default locale; a new renderer is installed on
        // every call.
        this.dataTypeCombo.setRenderer(new UIComboBoxRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                label.setText(((AttributeDataType) value).getName(Locale.getDefault()));
            }
        }
        );

        // The refinement panel is loaded from the stored refinements before the input type model
        // is built, and only when the selected type offers a refinement.
        if (hasRefinement()) {
            handleRefinementPanel(REFINEMENT_PANEL_INIT);
        }

        // Built after the data type is selected. Replacing the model also stores the model's
        // selected editor, the first after sorting, as InputType through the "model" listener from
        // rebind, so the stored input type is selected back when the model lists it.
        String inputType = toEdit.getInputType();
        DefaultComboBoxModel inputTypeModel = createInputTypeModel();
        this.inputTypeCombo.setModel(inputTypeModel);
        // The loop does not stop at a match, so if several editors share the stored ID the last
        // one is selected; with no match, the editor that the new model selected by itself stays.
        for (int i = 0; i < inputTypeModel.getSize(); i++) {
            if (((AttributeEditor) inputTypeModel.getElementAt(i)).getID().equals(inputType)) {
                this.inputTypeCombo.setSelectedIndex(i);
            }
        }
        this.inputTypeCombo.setRenderer(new UIComboBoxRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                label.setText(((AttributeEditor) value).getName());
            }
        }
        );
        // Focuses the title field and selects its text so typing replaces the title at once.
        titleField.requestFocusInWindow();
        titleField.selectAll();

        // Cleared before resetComponents so that later user selections of a data type are handled
        // again.
        initializing = false;
        resetComponents(showDataWarning);
    }

    /**
     * The form counts as valid exactly when the refinement panel reports that it is valid.
     */
    public boolean isValidated() {
        return this.refinementPanel.isValidated();
    }

    /**
     * Removes the key, item and model listeners that rebind attached, so the controls stop writing
     * into the edited object.
     */
    void dispose() {
        unbindAll();
    }

    /**
     * Only stores the language; it takes effect on the next setAttributeType.
     */
    void setActiveLanguage(MTLanguage lang) {
        this.repositoryLanguage = lang;
    }

    private void initComponents() {
        this.setBorder(BorderFactory.createEmptyBorder());

        // When the refinement panel changes size, for instance as rows are added, this panel lays
        // itself out again and resizes to its preferred size so the new rows are not cut off.
        refinementPanel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                revalidate();
                setSize(getPreferredSize());
            }
        });

        this.languageButton = new JButton();
        this.iconButton = new JButton();

        titleLabel.setText(langBundle.getString("editor.panel.title"));
        summaryLabel.setText(langBundle.getString("editor.panel.summary"));
        summaryArea.setColumns(30);
        summaryArea.setRows(3);
        summaryScroll.setViewportView(summaryArea);
        summaryScroll.setMinimumSize(summaryScroll.getPreferredSize());
        dataTypeLabel.setText(langBundle.getString("editor.panel.datatype"));
        inputTypeLabel.setText(langBundle.getString("editor.panel.inputtype"));

        languageButton.setText("Lang");
        languageButton.addActionListener((java.awt.event.ActionEvent evt) -> {
            languageButtonActionPerformed(evt);
        }
        );
        languageButton.setBorderPainted(false);
        languageButton.setContentAreaFilled(false);
        // Equal minimum and maximum sizes keep the flag button exactly 16 by 16 pixels, the size
        // of the icon.
        languageButton.setMaximumSize(new Dimension(16, 16));
        languageButton.setMinimumSize(new Dimension(16, 16));
        languageButton.setFocusable(false);

        iconButton.addActionListener(e -> {
            iconButtonActionPerformed(e);
        }
        );
        iconButton.setBorderPainted(false);
        iconButton.setContentAreaFilled(false);
        iconButton.setMaximumSize(new Dimension(16, 16));
        iconButton.setMinimumSize(new Dimension(16, 16));
        iconButton.setFocusable(false);

        String layoutConstraints;
        String columnConstraints;
        if (languages.size() <= 1) {
            layoutConstraints = "hidemode 3";
            columnConstraints = "[200::500][]";
        } else {
            layoutConstraints = "hidemode 3";
            columnConstraints = "[200::500][]";
        }
        MigLayout layout = new MigLayout(layoutConstraints, columnConstraints);
        setLayout(layout);

        // Title and summary are language controlled and so go to setter methods that take a
        // language and a string, while the two combos use string-only setters.
        // rebind(refinementPanel) registers the model listener before any model is set, so the
        // first model installed already reports to syncRefinement.
        rebind(titleField, "Title", true);
        rebind(summaryArea, "Summary", true);
        rebind(dataTypeCombo, "DataType");
        rebind(inputTypeCombo, "InputType");
        rebind(refinementPanel);

        // Overlay painted as a translucent fill with a border; a mouse press anywhere on it
        // removes it.
        warningPane = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                // Fills the whole pane with a translucent colour, so the controls beneath stay
                // faintly visible.
                g.setColor(new Color(248, 250, 240, 210));
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        warningPane.setBorder(BorderFactory.createLineBorder(new Color(150, 150, 150, 210)));
        warningPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                EditorPanel.this.remove(warningPane);
                EditorPanel.this.repaint();
            }
        });
        JLabel warningLabel = new JLabel(langBundle.getString("change.data.type.warning"));
        warningLabel.setForeground(new Color(147, 159, 30));
        warningLabel.setFont(warningLabel.getFont().deriveFont(Font.BOLD | Font.ITALIC, 13f));
        JLabel clickToRemoveLabel = new JLabel(langBundle.getString("change.data.type.click.to.remove"));
        warningPane.setLayout(new MigLayout("align center, fill"));
        clickToRemoveLabel.setHorizontalAlignment(SwingConstants.CENTER);
        clickToRemoveLabel.setForeground(new Color(147, 159, 30));
        clickToRemoveLabel.setFont(clickToRemoveLabel.getFont().deriveFont(Font.BOLD | Font.ITALIC, 11f));
        warningPane.add(warningLabel, "cell 0 0");
        warningPane.add(clickToRemoveLabel, "cell 0 1, growx");

        // Row 0 holds the title label and, with more than one language, the language button; row 1
        // splits the icon and the title field in one cell; rows 2 to 5 hold the type labels and
        // combos; row 6 holds the refinement panel with a minimum height of 75. The "typelabel" id
        // is the anchor for the warning overlay's position.
        this.add(titleLabel, "cell 0 0, gpx 94");
        if (languages.size() > 1) {
            this.add(languageButton, "cell 1 0, gpx 1, align right");
        }
        this.add(iconButton, "cell 0 1, gpx 6, align left, w 16!, split 2, spanx 2");
        this.add(titleField, "cell 0 1, gpx 94, growx");
        this.add(dataTypeLabel, "cell 0 2, growx, spanx 2, id typelabel");
        this.add(dataTypeCombo, "cell 0 3, growx, spanx 2");
        this.add(inputTypeLabel, "cell 0 4, growx, spanx 2");
        this.add(inputTypeCombo, "cell 0 5, growx, spanx 2");
        this.add(refinementPanel, "cell 0 6, h 75::, growx, spanx 2, id refinementpanel");

        // The combos are still empty here, so the input type controls start hidden, and so does
        // the refinement panel, which has no selected data type.
        resetComponents(false);
    }

    /**
     * Updates visibility from the current combos and then the warning overlay. Example: a data
     * type with exactly one editor hides the input type controls, because there is nothing to
     * choose between.
     */
    private void resetComponents(boolean showWarning) {
        boolean hasRefinement = hasRefinement();
        hasMutlipleInputTypes = inputTypeCombo.getModel().getSize() > 1;
        inputTypeLabel.setVisible(hasMutlipleInputTypes);
        inputTypeCombo.setVisible(hasMutlipleInputTypes);
        refinementPanel.setVisible(hasRefinement);

        if (showWarning) {
            // Added at index 0 so it paints above the other children; the position spans from two
            // pixels above and left of the data type label to two pixels beyond the visual bottom
            // right of the container.
            add(warningPane, "pos visual.x-2 typelabel.y-2 visual.x2+2 visual.y2+2", 0);
            revalidate();
        } else {
            // Removing a component that is not a child of this container leaves the container
            // unchanged, so this is harmless when no warning is shown.
            remove(warningPane);
        }

        revalidate();

        // Resizing to the preferred size lets the panel shrink or grow as controls are hidden or
        // shown.
        setSize(getPreferredSize());
    }

    /**
     * Opens an image chooser over the current repository's images at 16 pixels; confirming stores
     * the chosen URL on the edited type and on the button, while cancelling or hiding changes
     * nothing.
     */
    private void iconButtonActionPerformed(java.awt.event.ActionEvent e) {
        UIImageChooser popup = new UIImageChooser(store.getCurrentRepository(),
                16, null, UIImageChooser.ImageTag.INFORMATION, new UIImageChooser.ImageTag[0]) {
            @Override
            protected void onConfirm() {
                getImageURL().ifPresent(url -> {
                    EditorPanel.this.editing.setIconURL(url);
                    EditorPanel.this.iconButton.setIcon(new HiDpiIcon(url));
                });
            }

            @Override
            protected void onCancel() {
            }

            @Override
            protected void onHide() {
            }
        };

        // The chooser opens just below the button, at its horizontal middle.
        int w = iconButton.getWidth() / 2;
        int h = iconButton.getHeight();

        if (hideable != null) {
            hideable.accept(false);
        }
        popup.show(null, iconButton.getLocationOnScreen().x + w, iconButton.getLocationOnScreen().y + h);
        if (hideable != null) {
            hideable.accept(true);
        }

    }

    /**
     * Builds one menu item per language, each showing the language title and flag; choosing one
     * switches language and reloads the language-dependent fields. The key "SmallIcon" is the
     * value of Action.SMALL_ICON.
     */
    private void languageButtonActionPerformed(java.awt.event.ActionEvent evt) {
        JPopupMenu popup = new JPopupMenu();
        List<JMenuItem> langs = new ArrayList<>();
        for (MTLanguage lang : languages) {
            AbstractAction action = new AbstractAction(lang.getTitle()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    EditorPanel.this.language = lang;
                    refreshLanguages();
                }
            };
            action.putValue("SmallIcon", new HiDpiIcon(lang.getLocale().getIconURL()));
            langs.add(new JMenuItem(action));
        }

        for (JMenuItem item : langs) {
            popup.add(item);
        }

        // Shows the popup two pixels below the language button, in this panel's coordinates.
        popup.show(this, languageButton.getX(), languageButton.getY() + languageButton.getHeight() + 2);
    }

    /**
     * Reloads the title, refinement and summary for the newly chosen language. The refinement
     * model is rebuilt for that language, while newElementRows is kept so that the tracking of
     * untouched rows survives switching languages.
     */
    private void refreshLanguages() {
        this.languageButton.setText("");
        this.languageButton.setIcon(new HiDpiIcon(this.language.getLocale().getIconURL()));
        this.titleField.setText(this.editing.getTitle(this.language));

        if (hasRefinement()) {
            handleRefinementPanel(REFINEMENT_PANEL_LANGUAGE_CHANGE);
        }

        this.summaryArea.setText(this.editing.getSummary(this.language));
    }

    /**
     * Removes only the listeners that rebind attached; listeners of other types on these
     * components stay.
     */
    private void unbindAll() {
        unbind(titleField);
        unbind(refinementPanel);
        unbind(summaryArea);
        unbind(this.dataTypeCombo);
        unbind(this.inputTypeCombo);
    }

    /**
     * Only RemovableKeyAdapter instances are removed, and they are collected first so that the
     * listener array is not changed while it is read.
     */
    private void unbind(JTextComponent c) {
        List<KeyListener> remove = new ArrayList<>();
        for (KeyListener l : c.getListeners(KeyListener.class)) {
            if (l instanceof RemovableKeyAdapter) {
                remove.add(l);
            }
        }
        for (KeyListener l : remove) {
            c.removeKeyListener(l);
        }
    }

    /**
     * Detaches the listener that keeps refinementListener registered on the current model.
     */
    private void unbind(RefinementPanel panel) {
        panel.removePropertyChangeListener("model", propertyChangeListener);
    }

    /**
     * Same approach as for text components, but for the RemovableItemListener instances on a
     * combo.
     */
    private void unbind(JComboBox c) {
        List<ItemListener> itemRemove = new ArrayList<>();
        for (ItemListener l : c.getListeners(ItemListener.class)) {
            if (l instanceof RemovableItemListener) {
                itemRemove.add(l);
            }
        }
        for (ItemListener l : itemRemove) {
            c.removeItemListener(l);
        }
    }

    /**
     * Calls unbind first, so rebinding never stacks a second listener. On every key release the
     * whole text is stored; a language-controlled property is stored under the language active at
     * that moment.
     */
    private void rebind(JTextComponent c, String property, boolean isLanguageControlled) {
        unbind(c);
        // RemovableKeyAdapter marks the listener so that unbind can find it again.
        c.addKeyListener(new RemovableKeyAdapter(property) {
            @Override
            public void keyReleased(KeyEvent e) {
                set(property, c.getText(), isLanguageControlled);
            }
        }
        );
    }

    /**
     * Calls unbind first, so the model listener is never registered twice.
     */
    private void rebind(RefinementPanel panel) {
        unbind(panel);
        panel.addPropertyChangeListener("model", propertyChangeListener);
    }

    /**
     * Attaches the write-back listener for the given combo property; only "DataType" and
     * "InputType" get one, and any other name adds nothing.
     */
    private void rebind(JComboBox c, String property) {
        unbind(c);
        RemovableItemListener ril = null;
        if (property.equals("DataType")) {
            ril = new RemovableItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // Ignores selections fired by setAttributeType's setSelectedItem, which would
                    // otherwise overwrite the stored input type and refinements with defaults.
                    if (initializing) {
                        return;
                    }
                    // Each selection change fires a DESELECTED and a SELECTED event, and only the
                    // SELECTED one is acted on.
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        AttributeDataType selected = (AttributeDataType) e.getItem();
                        set(property, selected.getID(), false);
                        // Installing the new model fires the InputType "model" listener, which
                        // stores the first editor by name as the input type.
                        inputTypeCombo.setModel(createInputTypeModel());

                        // An empty model has no selected item, so the model listener stores
                        // nothing, and the stored input type must be cleared here.
                        if (inputTypeCombo.getModel().getSize() == 0) {
                            /*
                             * If the input types are empty for this datatype, we
                             * must clear out the editor in the repository since
                             * there are no interface id's in the inputtypes.
                             */
                            set("InputType", "", false);
                        }

                        if (hasRefinement()) {
                            // The new type's default refinement replaces the refinement of every
                            // language, and every row of it is tracked as untouched in every
                            // language.
                            ObservableRefinement model = handleRefinementPanel(REFINEMENT_PANEL_DATA_TYPE_CHANGE);
                            String defaultString = model.getRefinementString();
                            for (MTLanguage lang : languages) {
                                editing.setRefinement(lang, defaultString);
                            }
                        } else {
                            // A data type without a refinement leaves an empty refinement string
                            // in each language.
                            for (MTLanguage lang : languages) {
                                editing.setRefinement(lang, "");
                            }
                        }
                        // The input type and refinement controls follow the new data type, and any
                        // warning overlay is removed.
                        resetComponents(false);
                    }
                }
            };
        } else if (property.equals("InputType")) {
            ril = new RemovableItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // Stores the ID of the editor the user picked.
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        set(property, ((AttributeEditor) e.getItem()).getID(), false);
                    }
                }
            };
            // Replacing the combo's model fires this, and it stores the ID of the model's selected
            // editor, so the stored input type follows each model rebuild; an empty model stores
            // nothing.
            c.addPropertyChangeListener("model", evt -> {
                if (c.getSelectedItem() != null) {
                    set(property, ((AttributeEditor) c.getSelectedItem()).getID(), false);
                }
            });
        }
        if (ril != null) {
            c.addItemListener(ril);
        }
    }

    /**
     * Looks up the public method "set" + property on the edited object's runtime class and calls
     * it. A language-controlled property passes the current language as an MTLanguageHeader before
     * the value. Example: "Title" calls setTitle(language, text), while "DataType" calls
     * setDataType(id).
     */
    private void set(String property, String value, boolean isLanguageControlled) {
        try {
            if (isLanguageControlled) {
                Method m = editing.getClass().getMethod("set" + property, MTLanguageHeader.class, String.class);
                m.invoke(editing, this.language, value);
            } else {
                Method m = editing.getClass().getMethod("set" + property, String.class);
                m.invoke(editing, value);
            }
        } catch (IllegalAccessException
                | IllegalArgumentException
                | InvocationTargetException
                | NoSuchMethodException
                | SecurityException ex) {
            // A missing or failing setter is only logged, so the edit is lost and no exception
            // reaches the listener.
            Logger.getLogger(EditorPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns null when the combo is empty or nothing is selected.
     */
    private AttributeDataType getSelectedDataType() {
        return (AttributeDataType) this.dataTypeCombo.getSelectedItem();
    }

    /**
     * Matches on ID against the known data types; an unknown ID is wrapped in UnknownDataType so
     * that the stored value can still be shown.
     */
    private AttributeDataType getDataType(String dataType) {
        for (AttributeDataType known : typeMap.keySet()) {
            if (known.getID().equals(dataType)) {
                return known;
            }
        }

        return new UnknownDataType(dataType);
    }

    /**
     * Sorts by name in the default locale, ignoring case, so "date", "Number" and "text" are
     * listed in that order.
     */
    private DefaultComboBoxModel createDataTypeModel() {
        DefaultComboBoxModel result = new DefaultComboBoxModel();
        List<AttributeDataType> dataTypes = new ArrayList<>(typeMap.keySet());
        Collections.sort(dataTypes, (o1, o2) -> {
            return o1.getName(Locale.getDefault()).compareToIgnoreCase(o2.getName(Locale.getDefault()));
        });
        for (AttributeDataType dataType : dataTypes) {
            result.addElement(dataType);
        }
        return result;
    }

    /**
     * Lists the editors filed under the selected data type, sorted by name ignoring case; no
     * selection, or a type missing from typeMap such as an UnknownDataType, gives an empty model.
     */
    private DefaultComboBoxModel createInputTypeModel() {
        DefaultComboBoxModel result = new DefaultComboBoxModel();
        Set<AttributeEditor> editorSet
                = typeMap.get((AttributeDataType) dataTypeCombo.getSelectedItem());
        if (editorSet != null) {
            List<AttributeEditor> editors = new ArrayList<>(editorSet);
            Collections.sort(editors, (o1, o2) -> {
                return o1.getName().compareToIgnoreCase(o2.getName());
            });
            for (AttributeEditor editor : editors) {
                result.addElement(editor);
            }
        }
        return result;
    }

    /**
     * A data type offers a refinement when its createDefaultRefinement returns a non-null value;
     * with no selected data type the result is false.
     */
    private boolean hasRefinement() {
        return (getSelectedDataType() != null
                && getSelectedDataType().createDefaultRefinement() != null);
    }

    /**
     * Builds a new refinement model for the selected data type according to cause, installs it in
     * the panel and returns it. Callers check hasRefinement first. Installing the model fires the
     * "model" property change, which moves refinementListener onto the new model.
     */
    private ObservableRefinement handleRefinementPanel(int cause) {
        final AttributeDataType dataType = getSelectedDataType();
        final ObservableRefinement model;
        /*
         * Each language may hold its own refinement; rows that are still new
         * are tracked per language in 'newElementRows'.
         */
        switch (cause) {
            case REFINEMENT_PANEL_INIT:
                // Tracking of untouched rows starts afresh for the loaded type.
                newElementRows.clear();

                // True only when every element in every language has exactly one row and every
                // column of that row is empty. Example: two languages whose single element holds
                // one row of two empty strings gives true, while a row count of zero or two, or
                // any filled cell, gives false. With no elements at all, allMatch on an empty
                // stream gives true.
                boolean allLanguagesHasSingleRowThatIsEmptyInAllColumns = languages
                        .stream()
                        .map(lang -> dataType.createRefinement(editing.getRefinement(lang)))
                        .flatMap(refinement -> refinement.getElements().stream())
                        .allMatch(element -> {
                            if (element.getRowSize() == 1) {
                                for (int i = 0; i < element.getColumnSize(); i++) {
                                    if (!element.getValueAt(0, i).isEmpty()) {
                                        return false;
                                    }
                                }
                                return true;
                            }
                            return false;
                        });

                // Built from the stored refinement read without a language argument; the flag
                // computed above is passed along.
                model = new ObservableRefinement(
                        dataType.createRefinement(editing.getRefinement()),
                        allLanguagesHasSingleRowThatIsEmptyInAllColumns);

                /*
                 * Init singular rows in all languages.
                 * We want all singular rows where all columns are empty to be
                 * initiated and synchronized into all languages, so that a
                 * change from repository language results in a synchronized
                 * update everywhere.
                 */
                if (allLanguagesHasSingleRowThatIsEmptyInAllColumns) {
                    // Row 0 of every element is tracked as untouched in every language, so the
                    // first values typed in that row are copied everywhere.
                    model.getElements().forEach(element -> {
                        newElementRows.put(new NewElementRow(element.getID(), 0), new ArrayList<>(languages));
                    });
                }
                break;
            case REFINEMENT_PANEL_DATA_TYPE_CHANGE:
                // The model starts from the type's default refinement, and every row of every
                // element is tracked as untouched in all languages.
                model = new ObservableRefinement(dataType.createDefaultRefinement(), true);

                newElementRows.clear();
                model.getElements().forEach(elem -> {
                    for (int row = 0; row < elem.getRowSize(); row++) {
                        newElementRows.put(new NewElementRow(elem.getID(), row), new ArrayList<>(languages));
                    }
                });
                break;
            case REFINEMENT_PANEL_LANGUAGE_CHANGE:
                // The new model combines the model on screen with the new language's stored
                // refinement.
                ObservableRefinement oldModel = refinementPanel.getModel();
                model = new ObservableRefinement(
                        oldModel,
                        dataType.createRefinement(editing.getRefinement(language)));
                // Called with no action: a data type with no localization copies the refinement
                // into every language, a fully localized one stores it for the current language,
                // and any other hint stores nothing.
                syncRefinement(model, null, null, 0, null, null);
                break;

            default:
                throw new IllegalArgumentException("Not a recognized cause: " + cause);
        }

        // Setting the model is what triggers the listener swap in propertyChangeListener.
        refinementPanel.setModel(model);

        return model;
    }

    /**
     * Identifies one row of one refinement element; equal element ID and equal row index give
     * equal keys, and the hash is row + 109 times the hash of the ID.
     */
    private static final class NewElementRow {

        private final String elementID;
        private final int row;

        public NewElementRow(String elementID, int row) {
            this.elementID = elementID;
            this.row = row;
        }

        @Override
        public int hashCode() {
            return row + 109 * (elementID.hashCode());
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof NewElementRow) {
                NewElementRow other = (NewElementRow) obj;
                return other.elementID.equals(elementID)
                        && other.row == row;
            }
            return false;
        }
    }

    /**
     * Stores the refinement after a change according to the selected type's localization hint.
     * With no localization the same string goes to every language, and a fully localized type
     * stores only the current language. Any other hint acts only on real changes, which carry an
     * action: the current language is stored first, then the same structural change or value is
     * carried into the other languages' parsed refinements, and each of them is written back.
     */
    private void syncRefinement(ObservableRefinement source, ObservableRefinement.ChangeAction action,
            String elementID, int row, Integer col, String val) {

        /*
         * If there is no localization on the attribute type, it is common to
         * all languages, so the refinement is stored for every language.
         */
        AttributeDataType.LocalizationHint localeHint = getSelectedDataType().getLocalizationHint();
        // Every language gets the same refinement string, whether or not an action is given.
        if (AttributeDataType.LocalizationHint.NONE == localeHint) {

            for (MTLanguage lang : languages) {
                editing.setRefinement(lang, source.getRefinementString());
            }

        } else if (AttributeDataType.LocalizationHint.FULLY == localeHint) {

            // Only the current language changes; the other languages keep their own refinements.
            editing.setRefinement(language, source.getRefinementString());

        } else if (action != null) {

            // From here on the hint is neither NONE nor FULLY.
            AttributeDataType dataType = getSelectedDataType();

            // Store the current language first, then propagate to the others
            editing.setRefinement(language, source.getRefinementString());

            // Each case parses every other language's stored refinement, changes the element with
            // the same ID in the same way, and writes that language back.
            switch (action) {
                // Appends a row to the matching element in each other language, and tracks the
                // given row as untouched in every language, the current one included.
                case ADD:
                    languages
                            .stream()
                            .filter(lang -> {
                                // Languages are compared by UUID, so the current language is
                                // skipped even when its object differs.
                                return !lang.getUUID().equals(this.language.getUUID());
                            })
                            .map(lang -> tuple(lang, dataType.createRefinement(editing.getRefinement(lang))))
                            .forEach(tuple -> {
                                tuple.getValue().getElements()
                                        .stream()
                                        .filter(elem -> {
                                            return elem.getID().equals(elementID);
                                        })
                                        .findAny()
                                        .ifPresent(elem -> {
                                            elem.add();
                                        });

                                editing.setRefinement(tuple.getKey(), tuple.getValue().getRefinementString());
                            });

                    newElementRows.put(new NewElementRow(elementID, row), new ArrayList<>(languages));
                    break;
                // Removes the same row index from the matching element in each other language.
                case REMOVE:
                    languages
                            .stream()
                            .filter(lang -> {
                                return !lang.getUUID().equals(this.language.getUUID());
                            })
                            .map(lang -> tuple(lang, dataType.createRefinement(editing.getRefinement(lang))))
                            .forEach(tuple -> {
                                tuple
                                        .getValue()
                                        .getElements()
                                        .stream()
                                        .filter(elem -> {
                                            return elem.getID().equals(elementID);
                                        })
                                        .findAny()
                                        .ifPresent(elem -> {
                                            elem.remove(row);
                                        });

                                editing.setRefinement(tuple.getKey(), tuple.getValue().getRefinementString());
                            });
                    // Other languages drop the same row index, the row is no longer tracked as
                    // new, and the tracking of later rows shifts up by one.
                    newElementRows.remove(new NewElementRow(elementID, row));
                    // Example: rows 1 and 3 of element e are tracked and row 1 is removed, so key
                    // (e, 1) is dropped and key (e, 3) becomes (e, 2). Shifted keys are collected
                    // apart and added afterwards, so the map is not written to while removeIf
                    // iterates it.
                    Map<NewElementRow, List<MTLanguage>> shifted = new HashMap<>();
                    newElementRows.entrySet().removeIf(entry -> {
                        NewElementRow key = entry.getKey();
                        if (key.elementID.equals(elementID) && key.row > row) {
                            shifted.put(new NewElementRow(elementID, key.row - 1), entry.getValue());
                            return true;
                        }
                        return false;
                    });
                    newElementRows.putAll(shifted);
                    break;
                // Handles a cell edit. The value is copied into languages where the row is still
                // untouched, and a hidden column that depends on the edited one may be recomputed
                // in all languages.
                case SET:
                    Optional<ObservableRefinementElement> elementOP = source
                            .getElements()
                            .stream()
                            .filter(elem -> {
                                return elem.getID().equals(elementID);
                            })
                            .findAny();

                    // True when the edited column has a hidden dependent column; an element ID
                    // missing from the source gives false.
                    boolean hasDependent = elementOP.map(elem -> {
                        return elem.hasDependent(elem.getColumnID(col)).isPresent();
                    }).orElse(false);

                    // Languages in which this row is still untouched, or null when the row is not
                    // tracked.
                    List<MTLanguage> untouched = newElementRows
                            .get(new NewElementRow(elementID, row));

                    // Requires that one of languages reports isDefaultLanguage; otherwise get()
                    // throws NoSuchElementException.
                    MTLanguage defaultLanguage = this
                            .languages
                            .stream()
                            .filter(lang -> {
                                return lang.isDefaultLanguage();
                            })
                            .findAny()
                            .get();

                    // Requires that the source holds an element with this ID; otherwise get()
                    // throws NoSuchElementException.
                    ObservableRefinementElement element = elementOP.get();
                    boolean newRow = element.isRowNew(row);
                    // && binds tighter than ||, so the mapping runs for a new row with a dependent
                    // column when the default language is still untouched for the row, or when the
                    // edit is made in the default language.
                    if (hasDependent && newRow
                            && (untouched != null && untouched.contains(defaultLanguage)
                            || this.language.equals(defaultLanguage))) {
                        /*
                         * When the source change comes from a visible element
                         * with a dependent (invisible) element,
                         * and the row update was made in the default language,
                         * parse the visible value and transform the invisible
                         * value as per the mapper. Do this for all languages.
                         *
                         * For rows created on secondary languages, we lose this
                         * connection.
                         */
                        String visibleID = element.getColumnID(col);
                        String hiddenID = element.hasDependent(visibleID).get();
                        // The hidden column is found through its ID, because its index may differ
                        // from that of the edited column.
                        int hiddenCol = element.getColumnIndex(hiddenID);

                        String hiddenValue = element.getValueAt(row, hiddenCol);
                        String visibleValue = element.getValueAt(row, col);

                        // The mapper for the hidden and visible column pair computes the new
                        // hidden value from the current hidden value and the new visible one.
                        String mapped = element
                                .dependencyMapper(hiddenID, visibleID)
                                .map(hiddenValue, visibleValue);

                        element.setValueAt(row, hiddenCol, mapped, newRow);

                        // Every language, the current one included, gets the mapped hidden value
                        // in the same row and column and is written back.
                        languages
                                .stream()
                                .map(lang -> tuple(lang, dataType.createRefinement(editing.getRefinement(lang))))
                                .forEach(tuple -> {
                                    tuple.getValue().getElements().stream()
                                            .filter(elem -> {
                                                return elem.getID().equals(elementID);
                                            })
                                            .findAny()
                                            .ifPresent(elem -> {
                                                elem.setValueAt(row, hiddenCol, mapped, newRow);
                                            });

                                    editing.setRefinement(tuple.getKey(), tuple.getValue().getRefinementString());
                                });
                    }
                    // Example: languages en and sv with the row tracked as [en, sv]. An edit in en
                    // copies the value into sv and leaves [sv]; a later edit in sv copies nothing,
                    // since the current language is filtered out, and leaves []; the next edit
                    // finds the list empty and drops the key.
                    if (untouched != null && !untouched.isEmpty()) {
                        untouched
                                .stream()
                                .filter(lang -> {
                                    return !lang.getUUID().equals(this.language.getUUID());
                                })
                                .map(lang -> tuple(lang, dataType.createRefinement(editing.getRefinement(lang))))
                                .forEach(tuple -> {
                                    tuple.getValue().getElements().stream()
                                            .filter(elem -> {
                                                return elem.getID().equals(elementID);
                                            })
                                            .findAny()
                                            .ifPresent(elem -> {
                                                elem.setValueAt(row, col, val, newRow);
                                            });

                                    editing.setRefinement(tuple.getKey(), tuple.getValue().getRefinementString());
                                });

                        // The current language has now set its own value, so later edits made in
                        // other languages are no longer copied into it.
                        untouched.remove(this.language);
                    } else if (untouched != null) {
                        // An empty list means every language has edited the row, so it is no
                        // longer tracked.
                        newElementRows.remove(new NewElementRow(elementID, row));
                    }
                    break;
            }
        }
    }

    /**
     * Pairs a language with its parsed refinement, so the stream steps can carry both.
     */
    private static <K, V> Map.Entry<K, V> tuple(K lang, V ref) {
        return new AbstractMap.SimpleEntry<>(lang, ref);
    }

    /**
     * KeyAdapter leaves every callback empty, so only the keyReleased that rebind overrides does
     * anything.
     */
    private static class RemovableKeyAdapter extends KeyAdapter {

        /**
         * Marker type so that listeners added by rebind can be found and
         * removed again.
         *
         * @param property the bound property
         */
        public RemovableKeyAdapter(String property) {
        }
    }

    /**
     * Its own itemStateChanged does nothing; the anonymous subclasses in rebind supply the
     * behaviour.
     */
    private static class RemovableItemListener implements ItemListener {

        /**
         * Marker type so that listeners added by rebind can be found and
         * removed again.
         */
        @Override
        public void itemStateChanged(ItemEvent e) {
        }
    }
}
