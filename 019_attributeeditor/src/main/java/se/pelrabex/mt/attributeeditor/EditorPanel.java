/*
 * Swing panel that edits one MTAttributeType in place: its title, summary and icon, its data type,
 * its input editor, its refinement table and its connections. setAttributeDataTypes and
 * setAttributeEditors build typeMap, which supplies the options of both combo boxes.
 * setAttributeType then loads a type into the widgets, and the listeners installed by rebind write
 * each edit straight back into editing, mostly through the reflective set method. Refinement edits
 * reach the other languages according to the data type's localization hint, and newElementRows
 * records which languages have not yet edited each new row. setActiveLanguage must be called with
 * a non-null language before setAttributeType, which reads that language's locale icon at once.
 */
package se.pelrabex.mt.attributeeditor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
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
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeDataType.LocalizationHint;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.Refinement;
import se.pelrabex.extensions.attribute.RefinementElement;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.attributeeditor.refinement.ObservableRefinement;
import se.pelrabex.mt.attributeeditor.refinement.ObservableRefinementElement;
import se.pelrabex.mt.ui.images.UIImageChooser;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIComboBoxRenderer;

public class EditorPanel extends DynamicPanel {
    /**
     * Cause codes for handleRefinementPanel: first load of a type, a new data type chosen in the
     * combo, and a switch of the displayed language.
     */
    private final int REFINEMENT_PANEL_INIT                 = 0;
    private final int REFINEMENT_PANEL_DATA_TYPE_CHANGE     = 1;
    private final int REFINEMENT_PANEL_LANGUAGE_CHANGE      = 2;

    /**
     * Only these two data type IDs take part in removed-key detection; for them, column 0 of each
     * refinement row holds a key.
     */
    private static final String OPTION_DATA_TYPE    = "se.pelrabex.option.attribute";
    private static final String CHECKLIST_DATA_TYPE = "se.pelrabex.checklist.attribute";

    /**
     * Keys present when setAttributeType loaded the type; getRemovedRefinementKeys compares the
     * current keys against this snapshot.
     */
    private Set<String> originalRefinementKeys = new HashSet<>();

    private final ResourceBundle langBundle;
    private final MTStore store;
    /**
     * The attribute type being edited; every listener mutates it directly rather than working on a
     * copy.
     */
    private MTAttributeType editing;
    /**
     * Language currently shown in the title, summary and refinement widgets; it changes through
     * the language popup and is reset on every setAttributeType.
     */
    private MTLanguage language;
    /**
     * Language set by setActiveLanguage; setAttributeType always starts on it.
     */
    private MTLanguage repositoryLanguage;

    /**
     * True only inside setAttributeType, so the DataType item listener ignores the selection made
     * while a fresh model is installed.
     */
    private boolean initializing = false;

    private final JComboBox<AttributeDataType> dataTypeCombo;
    private final JLabel inputTypeLabel;
    private final JComboBox<AttributeEditor> inputTypeCombo;
    private final JLabel dataTypeLabel;
    private final JScrollPane summaryScroll;
    private final RefinementPanel refinementPanel;
    private final JTextArea summaryArea;
    private final JLabel summaryLabel;
    private final JTextField titleField;
    private final JLabel titleLabel;
    private final ConnectionPanel connectionPanel;
    private final JScrollPane scrollPane;
    private final JPanel scrollView;
    private JButton languageButton;
    private JButton iconButton;
    /**
     * Told false just before the image chooser is shown and true right after show returns; null
     * means no one is told.
     */
    private Consumer<Boolean> canHide;

    
    /**
     * All languages of the type; the language button is added to the layout only when this holds
     * more than one.
     */
    private final List<MTLanguage> languages;
    /**
     * Editors that supported none of the known data types; setAttributeDataTypes offers them again
     * whenever a new data type arrives.
     */
    private final Set<AttributeEditor> unboundEditors = new CopyOnWriteArraySet<>();
    /**
     * Maps each known data type to the editors that support it; its keys are the options of the
     * data type combo, and the set for the selected type fills the input type combo.
     */
    private final Map<AttributeDataType, Set<AttributeEditor>> typeMap;
    /**
     * For each new refinement row (element ID plus row index), the languages that have not yet had
     * a value set on that row in their own language; only the partial localization path reads or
     * changes it.
     */
    private final Map<NewElementRow, List<MTLanguage>> newElementRows = new HashMap<>();
    /**
     * Forwards cell, row and order changes from the refinement model shown in refinementPanel to
     * the sync methods, which write the result into editing for the affected languages.
     */
    private final ObservableRefinement.RefinementListener refinementListener = new ObservableRefinement.RefinementListener() {

        @Override
        public void refinementChanged(ObservableRefinement source, ObservableRefinement.ChangeAction cause, String elementID, int row, Integer column,
                String value) {
            syncRefinement(source, cause, elementID, row, column, value);
        }

        @Override
        public void refinementOrderChanged(ObservableRefinement source, String elementID, int currentRow, int newRow) {
            syncOrderChanged(source, elementID, currentRow, newRow);
        }

    };


    /**
     * Fires when refinementPanel gets a new model, and moves refinementListener from the old model
     * to the new one so exactly the shown model reports edits.
     */
    private final PropertyChangeListener propertyChangeListener = evt -> {
        // If the model changes, we need to resync
        ObservableRefinement oldModel = (ObservableRefinement) evt.getOldValue();
        // Either value may be null, for example when there was no earlier model.
        ObservableRefinement newModel = (ObservableRefinement) evt.getNewValue();
        if (oldModel != null) {
            oldModel.removeRefinementListener(refinementListener);
        }
        if (newModel != null) {
            newModel.addRefinementListener(refinementListener);
        }
        fireSizeChange("property-change-listener");
    };


    /**
     * Creates the attribute type editor panel.
     */
    public EditorPanel(MTStore store, List<MTLanguage> languages) {
        // The final component fields are created before initComponents, which lays them out and
        // binds listeners to them; languageButton and iconButton are created inside
        // initComponents.
        this.langBundle = ResourceBundle.getBundle("i18n");
        this.store = store;
        this.languages = languages;
        this.typeMap = new ConcurrentHashMap<>();
        this.titleLabel = new JLabel();
        this.summaryLabel = new JLabel();
        this.titleField = new JTextField();
        this.summaryScroll = new JScrollPane();
        this.summaryArea = new JTextArea();
        this.dataTypeLabel = new JLabel();
        this.inputTypeCombo = new JComboBox<>();
        this.inputTypeLabel = new JLabel();
        this.dataTypeCombo = new JComboBox<>();
        this.refinementPanel = new RefinementPanel();
        this.connectionPanel = new ConnectionPanel();
        this.scrollPane = new JScrollPane();
        this.scrollView = new ScrollView();
        initComponents();
    }
    
    public void setCanHide(Consumer<Boolean> canHide) {
        this.canHide = canHide;
    }

    /**
     * Drops data types missing from dataTypes together with their editor sets, then adds new types
     * with empty sets. If a type was added, or some editor is still unbound, every known editor is
     * passed to setAttributeEditors again so it can bind to the new types. Example: editor E
     * supports only type T and sits in unboundEditors; once T arrives, E moves into
     * typeMap.get(T). Editors that were bound only to dropped types are not collected here, so
     * they are not carried over.
     */
    public void setAttributeDataTypes(Collection<AttributeDataType> dataTypes) {
        Set<AttributeDataType> removed = new HashSet<>();
        for (AttributeDataType key : typeMap.keySet()) {
            if (! dataTypes.contains(key)) {
                removed.add(key);
            }
        }
        for (AttributeDataType key : removed) {
            typeMap.remove(key);
        }
        boolean added = false;
        for (AttributeDataType dataType : dataTypes) {
            if (! typeMap.containsKey(dataType)) {
                typeMap.put(dataType, new HashSet<>());
                added = true;
            }
        }
        // With no new type and no unbound editor, rebinding could not change anything.
        if (! unboundEditors.isEmpty() || added) {
            Set<AttributeEditor> tryAddUnboundEditors = new HashSet<>(unboundEditors);
            for (Set<AttributeEditor> bound : typeMap.values()) {
                tryAddUnboundEditors.addAll(bound);
            }
            setAttributeEditors(tryAddUnboundEditors);
        }
    }
    
    /**
     * Binds each given editor to every known data type it supports and parks it in unboundEditors
     * when it supports none. The second loop then removes from every type's set any editor that is
     * missing from attributeEditors or no longer supports that type. The effect is that typeMap
     * mirrors the given collection.
     */
    public void setAttributeEditors(Collection<AttributeEditor> attributeEditors) {
        for (AttributeEditor editor : attributeEditors) {
            boolean wasAdded = false;
            for (AttributeDataType dataType : typeMap.keySet()) {
                if (editor.isSupported(dataType)) {
                    typeMap.get(dataType).add(editor);
                    // Once an editor binds to any type it stops being unbound, even if it was
                    // parked by an earlier call.
                    unboundEditors.remove(editor);
                    wasAdded = true;
                }
            }
            if (! wasAdded) {
                unboundEditors.add(editor);
            }
        }
        // Rebuild the data type map, removing editors that are no longer present
        for (Entry<AttributeDataType, Set<AttributeEditor>> entry : typeMap.entrySet()) {
            // Removals are collected first and applied afterwards, because the set cannot be
            // changed while it is being iterated.
            Set<AttributeEditor> removed = new HashSet<>();
            AttributeDataType dataType = entry.getKey();
            Set<AttributeEditor> editors = entry.getValue();
            for (AttributeEditor editor : editors) {
                if (attributeEditors.contains(editor) && editor.isSupported(dataType)) {
                    continue;
                }
                removed.add(editor);
            }
            editors.removeAll(removed);
        }
    }
    
    /**
     * Loads toEdit into every widget; isNew selects whether the data type combo stays enabled,
     * since resetComponents(! isNew) locks it for existing types. The initializing flag keeps the
     * DataType listener from treating the programmatic selection as a user change and wiping the
     * refinements.
     */
    public void setAttributeType(MTAttributeType toEdit, boolean isNew) {
        initializing = true;
        // Any language picked for a previously edited type is discarded.
        language = repositoryLanguage;
        editing = toEdit;
        // Clears the "Lang" placeholder text set in initComponents, so only the flag icon remains.
        languageButton.setText("");
        languageButton.setIcon(new HiDpiIcon(language.getLocale().getIconURL()));
        titleField.setText(editing.getTitle(language));
        summaryArea.setText(editing.getSummary(language));
        iconButton.setIcon(new HiDpiIcon(editing.getIconURL()));
        connectionPanel.setAttributeType(editing, isNew);
        // Scrolls the view back to its top-left corner for the newly loaded type.
        scrollView.scrollRectToVisible(new Rectangle(0,0,10,10));
        
        // An ID unknown to typeMap becomes an UnknownDataType, which is appended to the model
        // below so the stored type still shows as selected.
        AttributeDataType dataType = getDataType(toEdit.getDataType());
        DefaultComboBoxModel<AttributeDataType> dataTypeModel = createDataTypeModel();
        dataTypeCombo.setModel(dataTypeModel);
        boolean found = false;
        for (int i = 0; i < dataTypeModel.getSize(); i++) {
            if (dataTypeModel.getElementAt(i).equals(dataType)) {
                found = true;
                break;
            }
        }
        if (! found) {
            dataTypeModel.addElement(dataType);
        }
        // Fires an item event, which the DataType listener ignores because initializing is still
        // true.
        dataTypeCombo.setSelectedItem(dataType);
        dataTypeCombo.setRenderer(new UIComboBoxRenderer() {
            public void updateRendererComponent(JLabel label, Object value) {
                label.setText(((AttributeDataType) value).getName(Locale.getDefault()));
            }
        });

        if (hasRefinement()) {
            // This will pre validate the data and make sure there are no dead references, and if listeners are added,
            // they need to be added before this call
            handleRefinementPanel(REFINEMENT_PANEL_INIT);
        }

        // We must collect this here so editor bindings wont interfere with what is removed detection
        originalRefinementKeys = collectRefinementKeys(getSelectedDataType());

        String inputType = toEdit.getInputType();
        DefaultComboBoxModel<AttributeEditor> inputTypeModel = createInputTypeModel();
        inputTypeCombo.setModel(inputTypeModel);
        // The new model stored its first editor; the stored input type is selected back if listed.
        for (int i = 0; i < inputTypeModel.getSize(); i++) {
            // If no editor matches, the first editor stays selected, and the model listener has
            // already written its ID into editing. The loop does not break, so with duplicate IDs
            // the last match wins.
            if (inputTypeModel.getElementAt(i).getID().equals(inputType)) {
                inputTypeCombo.setSelectedIndex(i);
            }
        }
        inputTypeCombo.setRenderer(new UIComboBoxRenderer() {
            public void updateRendererComponent(JLabel label, Object value) {
                label.setText(((AttributeEditor) value).getName());
            }
        });
        // Puts the caret in the title, with its text selected for overtyping.
        titleField.requestFocusInWindow();
        titleField.selectAll();
        
        // Cleared before resetComponents so later combo selections by the user reach the DataType
        // listener.
        initializing = false;
        resetComponents(! isNew);
    }

    public boolean isValidated() {
        return refinementPanel.isValidated();
    }
    
    public void setSymbolTypes(Collection<SymbolType> types) {
        connectionPanel.setSymbolTypes(types);
    }

    /**
     * Keys present at load time that are now absent in every language. Example: original {a, b,
     * c}, current {a, c} gives {b}. A key removed in one language but still present in another is
     * not reported.
     */
    public Set<String> getRemovedRefinementKeys() {
        Set<String> removed = new HashSet<>(originalRefinementKeys);
        removed.removeAll(collectRefinementKeys(getSelectedDataType()));
        return removed;
    }

    /**
     * Unions column 0 of every row of every element across all languages, skipping null and empty
     * keys. It returns an empty set when nothing is being edited, no data type is selected, or the
     * data type is neither the option nor the checklist type.
     */
    private Set<String> collectRefinementKeys(AttributeDataType dataType) {
        Set<String> keys = new HashSet<>();
        if (editing == null || dataType == null) {
            return keys;
        }
        String id = dataType.getID();
        if (! OPTION_DATA_TYPE.equals(id) && ! CHECKLIST_DATA_TYPE.equals(id)) {
            return keys;
        }
        for (MTLanguage lang : languages) {
            // Languages whose stored refinement yields no Refinement are skipped.
            Refinement refinement = dataType.createRefinement(editing.getRefinement(lang));
            if (refinement == null) {
                continue;
            }
            for (RefinementElement element : refinement.getElements()) {
                for (int row = 0; row < element.getRowSize(); row++) {
                    String key = element.getValueAt(row, 0);
                    if (key != null && ! key.isEmpty()) {
                        keys.add(key);
                    }
                }
            }
        }
        return keys;
    }
    
    /**
     * Removes the listeners that rebind installed on the title, summary, combos and refinement
     * panel.
     */
    void dispose() {
        unbindAll();
    }

    /**
     * Takes effect only at the next setAttributeType; the language currently shown is left alone.
     */
    void setActiveLanguage(MTLanguage lang) {
        this.repositoryLanguage = lang;
    }

    /**
     * Revalidates at once, but notifies size listeners in a later event-queue task instead of
     * synchronously.
     */
    @Override
    public void fireSizeChange(String causeID) {
        revalidate();
        SwingUtilities.invokeLater(() -> {
            super.fireSizeChange(causeID);
        });
    }
    
    private void initComponents() {
        // The panel's height is capped at 500, so taller content scrolls inside scrollPane.
        setLayout(new MigLayout("fill, ins 10, h ::500","[grow, fill]","[]"));
        // hidemode 3 makes invisible components take no space, which lets resetComponents collapse
        // the input type and refinement rows. Column 0 grows from a 300-pixel minimum, while
        // column 1 holds the fixed-size buttons and does not grow.
        scrollView.setLayout(new MigLayout("ins 0, hidemode 3","[grow, 300::][grow 0]"));
        scrollView.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 25));
        // Size changes of the refinement table propagate through this panel's own fireSizeChange.
        refinementPanel.addSizeChangeListener(this::fireSizeChange);

        languageButton = new JButton();
        iconButton = new JButton();
        titleLabel.setText(langBundle.getString("editor.panel.title"));
        summaryLabel.setText(langBundle.getString("editor.panel.summary"));
        summaryArea.setColumns(30);
        summaryArea.setRows(3);
        summaryScroll.setViewportView(summaryArea);
        summaryScroll.setMinimumSize(summaryScroll.getPreferredSize());
        dataTypeLabel.setText(langBundle.getString("editor.panel.datatype"));
        inputTypeLabel.setText(langBundle.getString("editor.panel.inputtype"));
        // Placeholder text; setAttributeType replaces it with the language's flag icon.
        languageButton.setText("Lang");
        languageButton.addActionListener(this::languageButtonActionPerformed);

        iconButton.addActionListener(this::iconButtonActionPerformed);

        Stream.of(languageButton, iconButton).forEach(button -> {
            button.setBorderPainted(false);
            button.setContentAreaFilled(false);
            button.setFocusable(false);
        });
        
        // The title and summary are saved per language on key release, while the combos and the
        // refinement are bound through item and property listeners.
        rebind(titleField, "Title");
        rebind(summaryArea, "Summary");
        rebind(dataTypeCombo, "DataType");
        rebind(inputTypeCombo, "InputType");
        rebind(refinementPanel);

        JLabel warningLabel = new JLabel(langBundle.getString("change.data.type.warning"));
        warningLabel.setForeground(new Color(0x939f1e));
        warningLabel.setFont(warningLabel.getFont().deriveFont(Font.BOLD | Font.ITALIC, 13));

        JLabel clickToRemoveLabel = new JLabel(langBundle.getString("change.data.type.click.to.remove"));
        clickToRemoveLabel.setHorizontalAlignment(SwingConstants.CENTER);
        clickToRemoveLabel.setForeground(new Color(0x939f1e));
        clickToRemoveLabel.setFont(clickToRemoveLabel.getFont().deriveFont(Font.BOLD | Font.ITALIC, 11));

        scrollView.add(titleLabel, "cell 0 0, grow");
        // The button is created in every case, because setAttributeType and refreshLanguages set
        // its icon even when it is not laid out.
        if (languages.size() > 1) {
            scrollView.add(languageButton, "cell 1 0, w 24!, h 24!, align right");
        }

        scrollView.add(titleField, "cell 0 1, growx");

        scrollView.add(iconButton, "cell 1 1, align right, w 24!, h 24!");

        scrollView.add(dataTypeLabel, "cell 0 2, growx, spanx 2, id typelabel");
        scrollView.add(dataTypeCombo, "cell 0 3, growx, spanx 2");
        scrollView.add(inputTypeLabel, "cell 0 4, growx, spanx 2");
        scrollView.add(inputTypeCombo, "cell 0 5, growx, spanx 2");
        scrollView.add(refinementPanel, "cell 0 6, growx, spanx 2");
        scrollView.add(connectionPanel, "cell 0 7, growx, spanx 2");

        scrollPane.setViewportView(scrollView);
        scrollPane.setBorder(null);
        add(scrollPane, "cell 0 0");
        // At this point both combos are empty, so the input type row and the refinement panel
        // start hidden.
        resetComponents(false);
    }

    /**
     * The input type row is shown only when the selected data type has more than one editor, and
     * the refinement panel only when the data type supplies a default refinement. The data type
     * combo is enabled only when existing is false.
     */
    private void resetComponents(boolean existing) {
        boolean hasRefinement = hasRefinement();
        boolean hasMultipleInputTypes = inputTypeCombo.getModel().getSize() > 1;
        inputTypeLabel.setVisible(hasMultipleInputTypes);
        inputTypeCombo.setVisible(hasMultipleInputTypes);
        refinementPanel.setVisible(hasRefinement);
        dataTypeCombo.setEnabled(! existing);
        fireSizeChange("reset-components");
    }
    
    /**
     * On confirm, the chosen image URL is stored on editing and shown on the button. The popup is
     * anchored at the button's horizontal centre, just below it.
     */
    private void iconButtonActionPerformed(ActionEvent e) {
        UIImageChooser popup = new UIImageChooser(store.getCurrentRepository(), 16, null, UIImageChooser.ImageTag.INFORMATION) {
            protected void onHide() { }
            protected void onCancel() { }

            protected void onConfirm() {
                getImageURL().ifPresent(url -> {
                    editing.setIconURL(url);
                    iconButton.setIcon(new HiDpiIcon(url));
                });
            }
        };
        int w = iconButton.getWidth()/2;
        int h = iconButton.getHeight();
        if (canHide != null) {
            canHide.accept(false);
        }
        popup.show(null, iconButton.getLocationOnScreen().x + w, iconButton.getLocationOnScreen().y + h);
        if (canHide != null) {
            canHide.accept(true);
        }
    }
    
    /**
     * Builds one menu item per language from the field list; the local list named languages
     * shadows that field. Choosing an item switches the displayed language and reloads the
     * language-dependent widgets.
     */
    private void languageButtonActionPerformed(ActionEvent evt) {
        JPopupMenu popup = new JPopupMenu();
        List<JMenuItem> languages = new ArrayList<>();
        for (final MTLanguage lang : this.languages) {
            AbstractAction action = new AbstractAction(lang.getTitle()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    language = lang;
                    refreshLanguages();
                }
            };

            action.putValue(Action.SMALL_ICON, new HiDpiIcon(lang.getLocale().getIconURL()));

            languages.add(new JMenuItem(action));
        }
        for (JMenuItem item : languages) {
            popup.add(item);
        }
        // Opens the popup 2 pixels below the button.
        popup.show(languageButton, 0, languageButton.getHeight() + 2);
    }

    /**
     * Only the title, summary and refinement differ per language; the data type, input type and
     * icon stay as they are.
     */
    private void refreshLanguages() {
        languageButton.setText("");
        languageButton.setIcon(new HiDpiIcon(language.getLocale().getIconURL()));
        titleField.setText(editing.getTitle(language));
        if (hasRefinement()) {
            // This will pre validate the data and make sure there are no dead references, and if listeners are added, they need to be added before this call
            handleRefinementPanel(REFINEMENT_PANEL_LANGUAGE_CHANGE);
        }
        summaryArea.setText(editing.getSummary(language));
    }
    
    /**
     * Each widget loses only the listeners that its rebind overload installs.
     */
    private void unbindAll() {
        unbind(titleField);
        unbind(refinementPanel);
        unbind(summaryArea);
        unbind(dataTypeCombo);
        unbind(inputTypeCombo);
    }

    /**
     * Only RemovableKeyAdapter instances are removed, so key listeners installed by Swing or other
     * code stay in place.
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

    private void unbind(RefinementPanel panel) {
        panel.removePropertyChangeListener("model", propertyChangeListener);
    }

    /**
     * Removes only RemovableItemListener instances.
     */
    private void unbind(JComboBox<?> c) {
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
     * Unbinding first keeps repeated rebinds from stacking listeners. Each key release writes the
     * whole text for the current language; for example, property "Title" calls
     * editing.setTitle(language, text).
     */
    private void rebind(final JTextComponent c, final String property) {
        unbind(c);
        c.addKeyListener(new RemovableKeyAdapter() {
            
            @Override
            public void keyReleased(KeyEvent e) {
                set(property, c.getText(), true);
            }
        });
    }

    private void rebind(RefinementPanel panel) {
        unbind(panel);
        panel.addPropertyChangeListener("model", propertyChangeListener);
    }

    /**
     * DataType and InputType receive item listeners, and InputType also receives a model property
     * listener; any other property name gets no item listener.
     */
    private void rebind(final JComboBox<?> c, final String property) {
        unbind(c);
        RemovableItemListener ril = null;
        if (property.equals("DataType")) {
            ril = new RemovableItemListener() {
                
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // A programmatic selection during setAttributeType must not reset the input
                    // type or the refinements.
                    if (initializing) {
                        return;
                    }
                    // The DESELECTED event for the previous item is ignored, so each change is
                    // handled once.
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        // Stores the new ID, then rebuilds the input type model, whose model
                        // listener stores the first editor's ID.
                        AttributeDataType selected = (AttributeDataType) e.getItem();
                        set(property, selected.getID(), false);
                        inputTypeCombo.setModel(createInputTypeModel());
                        // An empty model selects nothing, so the model listener stores nothing and
                        // the input type is cleared explicitly here.
                        if (inputTypeCombo.getModel().getSize() == 0) {
                            set("InputType", "", false);
                        }
                        if (hasRefinement()) {
                            // The fresh default refinement string is copied into every language,
                            // whatever the localization hint, and the old refinements are
                            // discarded.
                            ObservableRefinement model = handleRefinementPanel(REFINEMENT_PANEL_DATA_TYPE_CHANGE);
                            String defaultString = model.getRefinementString();
                            for (MTLanguage lang : languages) {
                                editing.setRefinement(lang, defaultString);
                            }
                        }
                        else {
                            // A data type without a refinement leaves an empty refinement string
                            // in every language.
                            for (MTLanguage lang : languages) {
                                editing.setRefinement(lang, "");
                            }
                        }
                        resetComponents(false);
                    }
                }
            };
        }
        else if (property.equals("InputType")) {
            // Stores the ID of each editor the user selects; unlike the DataType listener, it runs
            // during initialization too.
            ril = new RemovableItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        set(property, ((AttributeEditor) e.getItem()).getID(), false);
                    }
                }
            };
            
            // Installing a DefaultComboBoxModel fires no item event, but its first added element
            // becomes selected, so this listener stores that editor's ID. It is not guarded by
            // initializing, so it also runs when setAttributeType installs a model; setAttributeType
            // then selects the stored input type again.
            c.addPropertyChangeListener("model", e -> {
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
     * Calls a public method named "set" + property on editing. With isLanguageControlled it uses
     * the overload that takes the current language as MTLanguageHeader plus a String; otherwise it
     * uses the String-only overload. Example: set("DataType", id, false) calls
     * editing.setDataType(id). A missing method or a failing call is logged at SEVERE and the edit
     * is dropped.
     */
    private void set(String property, String value, boolean isLanguageControlled) {
        try {
            if (isLanguageControlled) {
                Method m = editing.getClass().getMethod("set" + property, MTLanguageHeader.class, String.class);
                m.invoke(editing, language, value);
            }
            else {
                Method m = editing.getClass().getMethod("set" + property, String.class);
                m.invoke(editing, value);
            }
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException ex) {
            Logger.getLogger(EditorPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    private AttributeDataType getSelectedDataType() {
        return (AttributeDataType) dataTypeCombo.getSelectedItem();
    }

    /**
     * A linear search by ID; an unmatched ID gets an UnknownDataType, which is never added to
     * typeMap.
     */
    private AttributeDataType getDataType(String dataType) {
        // Lets try to find the given data type
        for (AttributeDataType known : typeMap.keySet()) {
            if (known.getID().equals(dataType)) {
                return known;
            }
        }
        return new UnknownDataType(dataType);
    }

    /**
     * Sorted case-insensitively by name in the default locale. DefaultComboBoxModel selects its
     * first added element, so the first type in that order starts out selected.
     */
    private DefaultComboBoxModel<AttributeDataType> createDataTypeModel() {
        DefaultComboBoxModel<AttributeDataType> result = new DefaultComboBoxModel<>();
        List<AttributeDataType> dataTypes = new ArrayList<>(typeMap.keySet());
        dataTypes.sort((o1, o2) -> o1.getName(Locale.getDefault()).compareToIgnoreCase(o2.getName(Locale.getDefault())));
        for (AttributeDataType dataType : dataTypes) {
            result.addElement(dataType);
        }
        return result;
    }

    /**
     * Editors of the selected data type, sorted case-insensitively by name. An UnknownDataType has
     * no entry in typeMap, so it yields an empty model.
     */
    private DefaultComboBoxModel<AttributeEditor> createInputTypeModel() {
        DefaultComboBoxModel<AttributeEditor> result = new DefaultComboBoxModel<>();
        final AttributeDataType dataType = (AttributeDataType) dataTypeCombo.getSelectedItem();
        Set<AttributeEditor> editorSet = typeMap.get(dataType);
        if (editorSet != null) {
            List<AttributeEditor> editors = new ArrayList<>(editorSet);
            editors.sort((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
            for (AttributeEditor editor : editors) {
                result.addElement(editor);
            }
        }
        return result;
    }
    
    /**
     * A data type counts as refined when it can create a default refinement.
     */
    private boolean hasRefinement() {
        return getSelectedDataType() != null && getSelectedDataType().createDefaultRefinement() != null;
    }

    /**
     * Builds the refinement model for the given cause and installs it in refinementPanel, then
     * returns it so the data type change can copy its string. The INIT and DATA_TYPE_CHANGE
     * branches rebuild newElementRows, while the LANGUAGE_CHANGE branch keeps it.
     */
    private ObservableRefinement handleRefinementPanel(int cause) {
        AttributeDataType dataType = getSelectedDataType();
        ObservableRefinement model;
        switch (cause) {
            case REFINEMENT_PANEL_INIT:
                newElementRows.clear();
                // True when every element in every language has exactly one row whose columns are
                // all empty, meaning nothing has been entered yet. Example: two languages, each
                // with element "opts" holding the single row ["", ""], gives true; if one language
                // holds ["a", ""], the result is false. With no elements at all, allMatch gives
                // true.
                boolean allLanguagesHasSingleRowThatIsEmptyInAllColumns = languages.stream()
                    .map(lang -> dataType.createRefinement(editing.getRefinement(lang)))
                    .flatMap(refinement -> refinement.getElements().stream())
                    .allMatch(element -> {
                        if (element.getRowSize() == 1) {
                            for (int i = 0; i < element.getColumnSize(); i++) {
                                if (! element.getValueAt(0, i).isEmpty()) {
                                    return false;
                                }
                            }
                            return true;
                        }
                        return false;
                    });
                // The flag passes the "untouched" state to the model.
                model = new ObservableRefinement(dataType.createRefinement(editing.getRefinement()), allLanguagesHasSingleRowThatIsEmptyInAllColumns);
                // For an untouched refinement, row 0 of each element is tracked as new for every
                // language.
                if (allLanguagesHasSingleRowThatIsEmptyInAllColumns) {
                    model.getElements().forEach(element -> newElementRows.put(new NewElementRow(element.getID(), 0), new ArrayList<>(languages)));
                }
                break;
            case REFINEMENT_PANEL_DATA_TYPE_CHANGE:
                // Always want to replace the model with a default one
                model = new ObservableRefinement(dataType.createDefaultRefinement(), true);
                // Every row of the default refinement counts as new in every language, so the
                // first value typed into a row is copied to all the other languages.
                newElementRows.clear();
                model.getElements().forEach(elem -> {
                    for (int row = 0; row < elem.getRowSize(); row++) {
                        newElementRows.put(new NewElementRow(elem.getID(), row), new ArrayList<>(languages));
                    }
                });
                break;
            case REFINEMENT_PANEL_LANGUAGE_CHANGE:
                // Sync the state to the language we are going to to somewhat prevent differences between the languages
                ObservableRefinement oldModel = refinementPanel.getModel();
                model = new ObservableRefinement(oldModel, dataType.createRefinement(editing.getRefinement(language)));
                // A null action means only the NONE and FULLY hints write anything here: NONE
                // writes this model to every language and FULLY writes it to the current language.
                syncRefinement(model, null, null, 0, null, null);
                break;
            default:
                throw new IllegalArgumentException("Not a recognized cause: " + cause);
        }
        // refinementListener moves onto this model through propertyChangeListener, which is why
        // the comments above require listeners to be added before this call.
        refinementPanel.setModel(model);
        return model;
    }

    /**
     * HashMap key for newElementRows. equals and hashCode both use the element ID and the row, so
     * a freshly built key finds an existing entry; for example, row 2 of an element whose ID
     * hashes to h gives 2 + 109 * h.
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
            return row + 109 * elementID.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof NewElementRow) {
                NewElementRow other = (NewElementRow) obj;
                return other.elementID.equals(elementID) && other.row == row;
            }
            return false;
        }

    }

    /**
     * With hint NONE, every language receives the reordered refinement string; with FULLY, only
     * the current language does. With a partial hint, the current language takes the string, and
     * every other language applies the same setRowOrder to its own copy of the element, so row
     * order matches across languages while the values stay per language.
     */
    private void syncOrderChanged(ObservableRefinement source, String elementID, int currentRow, int newRow) {
        AttributeDataType.LocalizationHint localeHint = getSelectedDataType().getLocalizationHint();
        // If we have no localization hint then we have to apply this to every language
        if (LocalizationHint.NONE == localeHint) {
            for(MTLanguage lang: languages) {
                editing.setRefinement(lang, source.getRefinementString());
            }
        } else if (LocalizationHint.FULLY == localeHint) {
            // This call is easy
            editing.setRefinement(language, source.getRefinementString());
        } else {
            // There is a partial localization hint
            AttributeDataType dataType = getSelectedDataType();
            editing.setRefinement(language, source.getRefinementString());
            this.languages.stream()
                    .filter(lang1 -> ! lang1.getUUID().equals(language.getUUID())) // Lets remove the one we are going to
                    .map(lang1 -> tuple(lang1, dataType.createRefinement(editing.getRefinement(lang1))))
                    .forEach(tuple -> {
                        tuple.getValue().getElements().stream()
                         .filter(elem -> elem.getID().equals(elementID))
                         .findAny()
                         .ifPresent(elem -> elem.setRowOrder(currentRow, newRow)
                        );
                        editing.setRefinement(tuple.getKey(), tuple.getValue().getRefinementString());
                    });
            
            // The moved row's tracking entry is re-keyed to newRow, and the rows it passes shift
            // one step toward currentRow.
            Map<NewElementRow, List<MTLanguage>> moved = new HashMap<>();
            // Walks from currentRow to newRow inclusive. Example: currentRow 1 and newRow 3 give
            // step 1; the entry at row 1 moves to 3, row 2 to 1 and row 3 to 2. Moving from 3 to 1
            // gives step -1; row 3 moves to 1, row 2 to 3 and row 1 to 2.
            int step = currentRow < newRow ? 1 : -1;
            for (int r = currentRow; r != newRow + step; r += step) {
                // The local list shadows the languages field and holds the languages still tracked
                // for row r.
                List<MTLanguage> languages = newElementRows.remove(new NewElementRow(elementID, r));
                if (languages != null) {
                    moved.put(new NewElementRow(elementID, r == currentRow ? newRow : r - step), languages);
                }
            }
            // New keys are collected in a separate map and added after the loop, so a moved entry
            // cannot be taken for an unvisited row.
            newElementRows.putAll(moved);
        }
    }

    /**
     * Applies one change of the shown model to editing. NONE copies the whole refinement string to
     * every language and FULLY stores it for the current language only. A partial hint stores it
     * for the current language and then applies only the matching structural change or cell value
     * to the other languages; when action is null, a partial hint writes nothing.
     */
    private void syncRefinement(ObservableRefinement source, ObservableRefinement.ChangeAction action, String elementID, int row, Integer col, String val) {
        AttributeDataType.LocalizationHint localeHint = getSelectedDataType().getLocalizationHint();
        // If we have no localization hint then we have to apply this to every language
        if (LocalizationHint.NONE == localeHint) {
            for(MTLanguage lang: languages) {
                editing.setRefinement(lang, source.getRefinementString());
            }
        } else if (LocalizationHint.FULLY == localeHint) {
            // This call is easy
            editing.setRefinement(language, source.getRefinementString());
        } else if (action != null){
            // There is a partial localization hint
            AttributeDataType dataType = getSelectedDataType();
            editing.setRefinement(language, source.getRefinementString());
            switch (action) {
                case ADD:
                    addRowToElement(elementID, row, dataType);
                    break;
                case REMOVE:
                    removeRowFromElement(elementID, row, dataType);
                    break;
                case SET:
                    // The cell value is read from the source model's element with the same ID; if
                    // no element matches, nothing is propagated.
                    source.getElements().stream()
                         .filter(elem -> elem.getID().equals(elementID))
                         .findAny()
                         .ifPresent(elem -> setValue(elem, elementID, row, col, val, dataType));
                    break;
            }
        }
    }

    /**
     * Propagates one cell edit made in a partially localized refinement. Dependent hidden columns
     * are recomputed first, and then the value is copied to the languages that have not touched
     * this new row yet.
     */
    private void setValue(ObservableRefinementElement element, String elementID, int row, Integer col, String val, AttributeDataType dataType) {
        List<MTLanguage> untouched = newElementRows.get(new NewElementRow(elementID, row));
        // Throws if no language is marked as the default language.
        MTLanguage defaultLanguage = languages.stream()
                .filter(MTLanguageHeader::isDefaultLanguage)
                .findAny()
                .orElseThrow();
        boolean newRow = element.isRowNew(row);
        String columnID = element.getColumnID(col);
        // The hidden column is derived only while the row is new and the default language either
        // has not touched it yet or is the one being edited, so later edits made in other
        // languages leave it alone.
        if (element.hasDependent(columnID).isPresent() && newRow && ((untouched != null && untouched.contains(defaultLanguage)) || language.equals(defaultLanguage))) {
            String hiddenID = element.hasDependent(columnID).orElseThrow();
            int hiddenCol = element.getColumnIndex(hiddenID);
            String hiddenValue = element.getValueAt(row, hiddenCol);
            String visibleValue = element.getValueAt(row, col);
            // The mapper derives the hidden column from its own current value and the new visible
            // value; the result goes into the shown model and into the stored refinement of every
            // language, the current one included.
            String mapped = element.dependencyMapper(hiddenID, columnID).map(hiddenValue, visibleValue);
            element.setValueAt(row, hiddenCol, mapped, true);
            languages.stream()
                .map(lang -> tuple(lang, dataType.createRefinement(editing.getRefinement(lang))))
                .forEach(tuple -> {
                    tuple.getValue().getElements().stream()
                     .filter(elem -> elem.getID().equals(elementID))
                     .findAny()
                     .ifPresent(elem -> elem.setValueAt(row, hiddenCol, mapped, true));
                    editing.setRefinement(tuple.getKey(), tuple.getValue().getRefinementString());
                });
        }
        // Example with languages en, sv and de all untouched: editing in sv writes the value into
        // en and de and leaves [en, de]. Editing in en then writes into de only and leaves [de].
        if (untouched != null && ! untouched.isEmpty()) {
            untouched.stream()
                    .filter(lang -> ! lang.getUUID().equals(language.getUUID()))
                    .map(lang -> tuple(lang, dataType.createRefinement(editing.getRefinement(lang))))
                    .forEach(tuple -> {
                            tuple.getValue().getElements().stream()
                                 .filter(elem -> elem.getID().equals(elementID))
                                 .findAny()
                                 .ifPresent(elem -> elem.setValueAt(row, col, val, newRow));
                            editing.setRefinement(tuple.getKey(), tuple.getValue().getRefinementString());
                    });
            // The current language has now set this row itself, so later edits made in other
            // languages no longer overwrite its value.
            untouched.remove(language);
        } else if (untouched != null) {
            // Every language has touched this row, so it no longer needs tracking as new
            newElementRows.remove(new NewElementRow(elementID, row));
        }
    }

    private void removeRowFromElement(String elementID, int row, AttributeDataType dataType) {
        // Removes the same row index from the matching element in every other language, then stops
        // tracking that row as new and shifts the tracking of later rows up by one.
        this.languages.stream()
                .filter(lang -> ! lang.getUUID().equals(language.getUUID()))
                .map(lang -> tuple(lang, dataType.createRefinement(editing.getRefinement(lang))))
                .forEach(tuple -> {
                    tuple.getValue().getElements().stream()
                     .filter(elem -> elem.getID().equals(elementID))
                     .findAny()
                     .ifPresent(elem -> elem.remove(row)
                    );
                    editing.setRefinement(tuple.getKey(), tuple.getValue().getRefinementString());
                });
        // The removed row is no longer tracked, and the tracked rows after it move up one.
        // Example: tracked rows 1, 3 and 4 with row 3 removed end up as rows 1 and 3.
        newElementRows.remove(new NewElementRow(elementID, row));
        Map<NewElementRow, List<MTLanguage>> shifted = new HashMap<>();
        // Shifted entries go into a separate map first, so a new key cannot clash with an entry
        // that has not been visited yet.
        newElementRows.entrySet().removeIf(entry -> {
            NewElementRow key = entry.getKey();
            if (key.elementID.equals(elementID) && key.row > row) {
                shifted.put(new NewElementRow(elementID, key.row - 1), entry.getValue());
                return true;
            }
            return false;
        });
        newElementRows.putAll(shifted);
    }

    private void addRowToElement(String elementID, int row, AttributeDataType dataType) {
        // Every other language gets a row added to its element with the same ID; the current
        // language already holds the row through the source model.
        languages.stream()
                .filter(lang -> ! lang.getUUID().equals(language.getUUID()))
                .map(lang -> tuple(lang, dataType.createRefinement(editing.getRefinement(lang))))
                .forEach(tuple -> {
                    tuple.getValue().getElements().stream()
                     .filter(elem -> elem.getID().equals(elementID))
                     .findAny()
                     .ifPresent(RefinementElement::add
                    );
                    editing.setRefinement(tuple.getKey(), tuple.getValue().getRefinementString());
                });
        // The new row is tracked for all languages, the current one included; the first value set
        // on it in the current language removes that language from the list.
        newElementRows.put(new NewElementRow(elementID, row), new ArrayList<>(languages));
    }

    /**
     * Pairs a language with its parsed refinement so the forEach blocks can write the edited copy
     * back under the right language.
     */
    private static <K, V> Entry<K, V> tuple(K lang, V ref) {
        return new AbstractMap.SimpleEntry<>(lang, ref);
    }
    
    /**
     * Marker types: unbind removes a listener only when it is an instance of one of these.
     */
    private static class RemovableKeyAdapter extends KeyAdapter {}
    private static class RemovableItemListener implements ItemListener {
        @Override
        public void itemStateChanged(ItemEvent e) { }
    }

    /**
     * Viewport of scrollPane. It tracks the viewport's width and not its height, so content wraps
     * horizontally and scrolls only vertically, by 30 pixels per unit or block step.
     */
    private static class ScrollView extends JPanel implements Scrollable {
        
        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 30;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 30;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
        
    }

}
