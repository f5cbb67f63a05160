/*
 * Builds a Swing form for one ObservableRefinement. setModel stores the model and calls
 * refreshAll, which discards every child and lays out one grid row per element row. Each row has a
 * checkbox, text field or combo box per column, plus optional remove and add buttons. Each input
 * checks edits with the element's canSetAt, writes accepted values through setValueAt and records
 * the outcome per element ID in the validated map that isValidated reads. Remove and add buttons
 * change the element's rows and then rebuild the whole form, so every listener's captured row and
 * column index is recreated from the current model.
 */
package se.pelrabex.mt.attributeeditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.ComboBoxUI;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.attribute.RefinementOption;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.attributeeditor.refinement.ObservableRefinement;
import se.pelrabex.mt.attributeeditor.refinement.ObservableRefinementElement;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIComboBoxRenderer;

/**
 * Swing component for viewing and editing attributes
 */
public class RefinementPanel extends DynamicPanel {

    /**
     * The model shown. It is null until setModel is called, and the constructors never lay
     * anything out, so the form stays empty until a model is set.
     */
    private ObservableRefinement refinement;

    private final Icon removeIcon = new HiDpiIcon(URLS.createURL("icon:t16/delete.png"));
    private final Icon addIcon = new HiDpiIcon(URLS.createURL("icon:t16/plus.png"));
    /**
     * Latest check result per element ID, not per cell. Several fields of one element overwrite
     * each other's entry, so the last one checked decides. It is cleared on each rebuild.
     */
    private final Map<String, Boolean> validated;
    /**
     * Keys of the form elementID:column whose label has already been placed, so a text column of a
     * multi-row element shows its label only above the first row.
     */
    private final Set<String> idsWithLabels = new HashSet<>();

    /**
     * The Constructor
     *
     * @param currentLang - currently unused
     */
    public RefinementPanel() {
        this(null);
    }

    public RefinementPanel(MTLanguage currentLang) {
        super();
        // hidemode 3 makes invisible components take no grid space, so dependent columns hidden
        // with setVisible(false) collapse instead of leaving gaps.
        this.setLayout(new MigLayout("hidemode 3, fillx"));
        validated = new HashMap<>();
    }

    /**
     * Sets the model to show
     *
     * @param refinement - the refinement to show
     */
    public void setModel(ObservableRefinement refinement) {
        // The previous model is kept so that the "model" property change reports both old and new
        // values before the form is rebuilt.
        ObservableRefinement old = this.refinement;
        this.refinement = refinement;
        setBorder(BorderFactory.createTitledBorder(refinement.getName(Locale.getDefault())));
        this.firePropertyChange("model", old, this.refinement);
        refreshAll(false);
    }

    /**
     * Gets the model being represented
     *
     * @return - the currently selected Refinement
     */
    public ObservableRefinement getModel() {
        return this.refinement;
    }

    /**
     * Whether every valid component is validated
     *
     * @return - true if all is validated
     */
    public boolean isValidated() {
        // An empty map counts as validated. Right after a rebuild that is the case for elements
        // with only text fields and checkboxes, because those record an entry only once edited or
        // verified. Combo boxes record one while they are built.
        for (Boolean validate : validated.values()) {
            if (validate == false) {
                return false;
            }
        }
        return true;
    }

    private void refreshAll(boolean requestFocus) {

        // Both per-layout collections are reset because every component is recreated below. Stale
        // entries would otherwise keep labels suppressed or keep an old failure in isValidated.
        idsWithLabels.clear();
        validated.clear();

        removeAll();
        // Two grid columns beyond the widest element are reserved: maxCols - 2 for remove buttons
        // and maxCols - 1 for the add button. Example: if the widest element has 3 columns,
        // maxCols becomes 5, fields use cells 0 to 2, remove sits in cell 3 and add in cell 4.
        int maxCols = 0;
        for (ObservableRefinementElement re : refinement.getElements()) {
            if (re.getColumnSize() > maxCols) {
                maxCols = re.getColumnSize();
            }
        }
        maxCols = maxCols + 2;
        int row = 0;
        // row counts grid rows across all elements, so each element row takes its own line in
        // order. An element with zero rows adds no line and therefore gets no add button either.
        for (ObservableRefinementElement re : refinement.getElements()) {
            for (int i = 0; i < re.getRowSize(); i++) {
                for (int col = 0; col < re.getColumnSize(); col++) {
                    // Only an element's last column gets a span. Example with maxCols 5: a
                    // 3-column element's last column (index 2) gets span 1, and a 1-column
                    // element's column 0 gets span 3.
                    int span = 0;
                    if (col == re.getColumnSize() - 1) {
                        span = maxCols - col - 2;
                    }
                    //We add some kind of component
                    if (re.getOptions(col).isEmpty()) {
                        re.getID();
                        switch (re.getType(col)) {
                            case BOOLEAN:
                                add(booleanComponent(re, i, col), "cell " + col + " " + row + ", span " + span + ", growx, pushx");
                                break;
                            case BYTE:
                            case DOUBLE:
                            case FLOAT:
                            case INTEGER:
                            case LONG:
                            case SHORT:
                            case STRING:
                                Component labelAndText = textComponent(re, i, col, requestFocus);
                                add(labelAndText, "cell " + col + " " + row + ", span " + span + ", growx, pushx");
                                // With requestFocus set, each text cell asks for focus as it is
                                // added. Its wrapper panel forwards the request to the field and
                                // selects the text.
                                if (requestFocus) {
                                    labelAndText.requestFocusInWindow();
                                }
                                break;
                        }
                    } else {
                        add(optionComponent(re, i, col), "cell " + col + " " + row + ", span " + span + ", growx, pushx");
                    }
                }
                if (re.canRemoveAt(i)) {
                    add(removeButton(re, i), "cell " + (maxCols - 2) + " " + row + ", bottom, right");
                }
                // The add button is placed only on an element's last row, next to that row's
                // remove button if it has one.
                if (re.canAdd() && i == re.getRowSize() - 1) {
                    add(addButton(re), "cell " + (maxCols - 1) + " " + row + ", bottom, right");
                }
                row++;
            }
        }
        // The size is set to the preferred size before fireSizeChange, so the rebuilt layout's
        // dimensions are already in place when the change is reported.
        setSize(getPreferredSize());
        fireSizeChange("refinement-panel");
    }

    private JButton removeButton(ObservableRefinementElement element, int index) {
        Action action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // index is fixed when the button is built. The rebuild that follows recreates
                // every button, so later clicks use the shifted indices.
                element.remove(index);
                refreshAll(true);
            }
        };
        action.putValue(Action.SMALL_ICON, removeIcon);
        return button(action);
    }

    private JButton addButton(ObservableRefinementElement element) {
        Action action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The element appends the row at its end, and the rebuild with focus requested
                // lets the text fields ask for focus again.
                element.add();
                refreshAll(true);
            }
        };
        action.putValue(Action.SMALL_ICON, addIcon);
        return button(action);
    }

    private JButton button(Action a) {
        JButton result = new JButton(a);
        // Border and content fill are switched off so that only the icon shows.
        result.setBorderPainted(false);
        result.setContentAreaFilled(false);
        return result;
    }

    private Component booleanComponent(ObservableRefinementElement element, int row, int column) {
        String colID = element.getColumnID(column);
        JCheckBox box = new JCheckBox();
        box.setText(element.getColumnName(column, Locale.getDefault()));
        box.setToolTipText(element.getDescription(Locale.getDefault()));
        // Boolean.parseBoolean yields false for null or for any text other than "true" (ignoring
        // case), so an empty cell starts unchecked.
        box.setSelected(Boolean.parseBoolean(element.getValueAt(row, column)));
        box.addItemListener(e -> {
            String value = Boolean.toString(e.getStateChange() == ItemEvent.SELECTED);
            // After a rejected toggle the checkbox still shows the new state while the model keeps
            // the old value. Only the validated entry records the failure.
            if (element.canSetAt(row, column, value, element.isRowNew(row))) {
                element.setValueAt(row, column, value, element.isRowNew(row));
                validated.put(element.getID(), Boolean.TRUE);
            } else {
                validated.put(element.getID(), Boolean.FALSE);
            }
        });
        // A column that isDependent reports as depending on another column is hidden, and with
        // hidemode 3 it takes no space.
        box.setVisible(!element.isDependent(colID).isPresent());
        return box;
    }

    private Component textComponent(ObservableRefinementElement element, int row, int column, boolean requestFocus) {
        String colID = element.getColumnID(column);
        JTextField field = new JTextField();

        // The wrapper panel forwards focus requests to the field and selects all its text.
        // refreshAll reaches this when it asks the added cell for focus.
        JPanel box = new JPanel(new MigLayout("hidemode 3, fillx, ins 0")) {
            /**
             * Requests the focus in the component, and selects all text.
             *
             * @return - the result of the focus request on the text field
             */
            @Override
            public boolean requestFocusInWindow() {
                boolean focus = field.requestFocusInWindow();
                field.selectAll();
                return focus;
            }
        };
        JLabel label = new JLabel();
        label.setText(element.getColumnName(column, Locale.getDefault()) + ":");
        label.setToolTipText(element.getDescription(Locale.getDefault()));
        // Captured before any validation, so the normal background can be restored after the field
        // has been turned red.
        final Color defaultColor = field.getBackground();

        field.setText(element.getValueAt(row, column));
        field.setToolTipText(element.getDescription(Locale.getDefault()));
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                update();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                update();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                update();
            }

            // Every insert, removal or attribute change re-checks the whole text. Accepted text is
            // written to the model at once, firing a SET change per keystroke. Rejected text stays
            // only in the field, with a red background and the element's cause as tooltip.
            private void update() {
                String text = field.getText();
                if (element.canSetAt(row, column, text, element.isRowNew(row))) {
                    element.setValueAt(row, column, text, element.isRowNew(row));
                    field.setBackground(defaultColor);
                    field.setToolTipText(element.getDescription(Locale.getDefault()));
                    validated.put(element.getID(), Boolean.TRUE);
                } else {
                    field.setBackground(new Color(255, 0, 0));
                    String cause = element.getCause(row, column, text, element.isRowNew(row), Locale.getDefault());
                    field.setToolTipText(cause);
                    validated.put(element.getID(), Boolean.FALSE);
                }
            }
        });
        // The verifier only refreshes the validated entry. Because shouldYieldFocus returns true,
        // focus always leaves the field even when the text is rejected.
        field.setInputVerifier(new InputVerifier() {

            @Override
            public boolean verify(JComponent input) {
                String text = field.getText();
                boolean validates = element.canSetAt(row, column, text, element.isRowNew(row));
                if (validates) {
                    validated.put(element.getID(), Boolean.TRUE);
                } else {
                    validated.put(element.getID(), Boolean.FALSE);
                }
                return validates;
            }

            @Override
            public boolean shouldYieldFocus(JComponent input) {
                return true;
            }
        });

        // Example: element "a" with two rows and text column 0 gives key "a:0". Row 0 gets label
        // and field, and row 1 gets only the field.
        String labelIdentifier = element.getID() + ":" + column;
        if (idsWithLabels.contains(labelIdentifier)) {
            box.add(field, "growx");
        } else {
            box.add(label, "growx, wrap");
            box.add(field, "growx");
            idsWithLabels.add(labelIdentifier);
        }

        box.setVisible(!element.isDependent(colID).isPresent());
        return box;
    }

    private Component optionComponent(ObservableRefinementElement element, int row, int column) {
        JPanel box = new JPanel(new MigLayout("hidemode 3, fillx, ins 0"));
        JLabel label = new JLabel();
        label.setText(element.getColumnName(column, Locale.getDefault()) + ":");
        label.setToolTipText(element.getDescription(Locale.getDefault()));
        JComboBox combo = new JComboBox() {
            // Background as set by the current look and feel. setUI refreshes it, so a red
            // rejection can be undone even after a UI change.
            private Color background;

            @Override
            public void setUI(ComboBoxUI ui) {
                super.setUI(ui);
                this.background = getBackground();
            }

            @Override
            public void setSelectedItem(Object toSelect) {
                // Selection is vetoed here. A rejected option is never passed to super, so the
                // previous choice stays selected while the combo turns red and shows the cause.
                RefinementOption option = (RefinementOption) toSelect;
                if (element.canSetAt(row, column, option.getValue(), element.isRowNew(row))) {
                    element.setValueAt(row, column, option.getValue(), element.isRowNew(row));
                    super.setSelectedItem(toSelect);
                    setBackground(background);
                    setToolTipText(element.getDescription(Locale.getDefault()));
                    validated.put(element.getID(), Boolean.TRUE);
                } else {
                    String cause = element.getCause(row, column, option.getValue(), element.isRowNew(row), Locale.getDefault());
                    setToolTipText(cause);
                    setBackground(Color.red);
                    validated.put(element.getID(), Boolean.FALSE);
                }
            }
        };

        DefaultComboBoxModel model = new DefaultComboBoxModel<>();
        List<RefinementOption> options = element.getOptions(column);
        for (RefinementOption option : options) {
            model.addElement(option);
        }
        combo.setModel(model);

        // Shows each option's localized label and icon. A null value, as for an empty selection,
        // leaves the label unchanged.
        combo.setRenderer(new UIComboBoxRenderer() {
            public void updateRendererComponent(JLabel label, Object value) {
                if (value == null) {
                    return;
                }
                RefinementOption option = (RefinementOption) value;
                label.setText(option.getLabel(Locale.getDefault()));
                label.setIcon(option.getIcon());
            }
        });

        // The initial selection goes through the overriding setSelectedItem. It is therefore
        // checked, written back to the model (firing a SET change) and recorded in validated while
        // the form is built.
        String currentValue = element.getValueAt(row, column);
        setOptionSelection(combo, currentValue);

        box.add(label, "growx, wrap");
        box.add(combo, "growx");
        box.setVisible(!element.isDependent(element.getColumnID(column)).isPresent());
        return box;
    }

    /**
     * Selects the first option whose value equals currentValue. If none matches,
     * setSelectedIndex(0) picks the first option; JComboBox routes this through setSelectedItem,
     * so that option's value is written to the model. Example: current value "x" with options "a"
     * and "b" selects "a" and stores it if canSetAt accepts it. An empty model selects nothing.
     */
    private void setOptionSelection(JComboBox combo, String currentValue) {
        DefaultComboBoxModel model = ((DefaultComboBoxModel) combo.getModel());
        RefinementOption toSelect = null;
        for (int i = 0; i < model.getSize(); i++) {
            RefinementOption option = (RefinementOption) model.getElementAt(i);
            if (option.getValue().equals(currentValue)) {
                toSelect = option;
                break;
            }
        }
        if (toSelect != null) {
            combo.setSelectedItem(toSelect);
        } else if (model.getSize() >= 1) {
            combo.setSelectedIndex(0);
        }
    }
}
