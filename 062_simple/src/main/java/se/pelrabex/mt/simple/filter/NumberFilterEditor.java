/*
 * Swing panel for editing a NumberFilter: two rows of five operator radio buttons, each with a
 * numeric field, and an AND/OR toggle pair between them. The constructor copies the filter's
 * current state into the controls before attaching listeners; after that every operator, joiner or
 * committed value change calls updateFilter, which reads all controls and replaces the filter
 * state through setFilterValues. The onChange callback runs only when the filter was or becomes
 * active. Number fields use a formatter that commits on each valid keystroke and maps empty text
 * to null.
 */
package se.pelrabex.mt.simple.filter;

import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public class NumberFilterEditor extends javax.swing.JPanel {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");

    private final NumberFilter filter;
    private final Runnable onChange;

    /**
     * Last values seen for each field, compared in the value listeners so an event carrying an
     * unchanged number does not update the filter again.
     */
    private Number _value1;
    private Number _value2;

    public NumberFilterEditor(Font font, NumberFilter filter, Runnable onChange) {
        // Must run first, since every control used below is created there.
        initComponents();

        this.filter = filter;
        this.onChange = onChange;

        lt1.setFont(font);
        let1.setFont(font);
        eq1.setFont(font);
        get1.setFont(font);
        gt1.setFont(font);
        value1.setFont(font);
        and.setFont(font);
        or.setFont(font);
        lt2.setFont(font);
        let2.setFont(font);
        eq2.setFont(font);
        get2.setFont(font);
        gt2.setFont(font);
        value2.setFont(font);

        // Selects the radio button matching the stored operator; the operator group deselects the
        // others.
        switch (filter.getCompare1()) {
            case EQUALS:
                eq1.setSelected(true);
                break;
            case GREATER:
                gt1.setSelected(true);
                break;
            case GREATER_OR_EQUAL:
                get1.setSelected(true);
                break;
            case LESS:
                lt1.setSelected(true);
                break;
            case LESS_OR_EQUAL:
                let1.setSelected(true);
                break;
        }
        // A null value leaves the field empty, so that comparison stays inactive.
        if (filter.getValue1() != null) {
            _value1 = filter.getValue1();
            value1.setValue(filter.getValue1());
        }

        // Selecting OR deselects AND through the shared button group; when AND is wanted, the
        // generated preselection of AND stands.
        or.setSelected(!filter.isCombineAnd());
        switch (filter.getCompare2()) {
            case EQUALS:
                eq2.setSelected(true);
                break;
            case GREATER:
                gt2.setSelected(true);
                break;
            case GREATER_OR_EQUAL:
                get2.setSelected(true);
                break;
            case LESS:
                lt2.setSelected(true);
                break;
            case LESS_OR_EQUAL:
                let2.setSelected(true);
                break;
        }
        if (filter.getValue2() != null) {
            _value2 = filter.getValue2();
            value2.setValue(filter.getValue2());
        }

        // Item events fire on both deselection and selection, so one click may call updateFilter
        // twice; each call writes the full state, so the result is the same.
        ItemListener il = (ItemEvent evt) -> {
            updateFilter();
        };

        lt1.addItemListener(il);
        let1.addItemListener(il);
        eq1.addItemListener(il);
        get1.addItemListener(il);
        gt1.addItemListener(il);
        and.addItemListener(il);
        or.addItemListener(il);
        lt2.addItemListener(il);
        let2.addItemListener(il);
        eq2.addItemListener(il);
        get2.addItemListener(il);
        gt2.addItemListener(il);

        // Replaces the generated default formatters, after the initial values above were set and
        // before the value listeners are attached.
        value1.setFormatterFactory(createFormatterFactory());
        value2.setFormatterFactory(createFormatterFactory());
        // The cast holds because the formatter produces Number values, or null for empty text.
        value1.addPropertyChangeListener("value", (PropertyChangeEvent evt) -> {
            if (!Objects.equals(_value1, evt.getNewValue())) {
                _value1 = (Number) evt.getNewValue();
                updateFilter();
            }
        });
        value2.addPropertyChangeListener("value", (PropertyChangeEvent evt) -> {
            if (!Objects.equals(_value2, evt.getNewValue())) {
                _value2 = (Number) evt.getNewValue();
                updateFilter();
            }
        });

        // Deferred to the event queue so the focus request runs after the constructor returns and
        // the caller can place the panel in a window.
        SwingUtilities.invokeLater(() -> {
            value1.requestFocusInWindow();
        });

    }

    /**
     * Reads every control, not only the one that changed, and pushes the complete state to the
     * filter.
     */
    private void updateFilter() {

        boolean wasFiltering = filter.isFiltering();
        filter.setFilterValues(getCompare1(), getValue(value1), and.isSelected(), getCompare2(), getValue(value2));
        
        // Skips the callback while no value is set before or after, so clicking operators with
        // both fields empty notifies nothing, whereas clearing the last value still notifies once.
        if (wasFiltering || filter.isFiltering()) {
            onChange.run();
        }
    }

    /**
     * DecimalFormat may parse whole numbers as Long, so the value is normalized to Double; an
     * empty field yields null.
     */
    private Double getValue(JFormattedTextField field) {
        Number value = (Number) field.getValue();
        return value == null ? null : value.doubleValue();
    }

    /**
     * Falls back to GREATER when none of the first four buttons is selected, which in this group
     * means gt1 is the selected one.
     */
    private NumberFilter.CompareType getCompare1() {
        if (lt1.isSelected()) {
            return NumberFilter.CompareType.LESS;
        } else if (let1.isSelected()) {
            return NumberFilter.CompareType.LESS_OR_EQUAL;
        } else if (eq1.isSelected()) {
            return NumberFilter.CompareType.EQUALS;
        } else if (get1.isSelected()) {
            return NumberFilter.CompareType.GREATER_OR_EQUAL;
        } else {
            return NumberFilter.CompareType.GREATER;
        }
    }

    /**
     * Same mapping as getCompare1, applied to the second row of buttons.
     */
    private NumberFilter.CompareType getCompare2() {
        if (lt2.isSelected()) {
            return NumberFilter.CompareType.LESS;
        } else if (let2.isSelected()) {
            return NumberFilter.CompareType.LESS_OR_EQUAL;
        } else if (eq2.isSelected()) {
            return NumberFilter.CompareType.EQUALS;
        } else if (get2.isSelected()) {
            return NumberFilter.CompareType.GREATER_OR_EQUAL;
        } else {
            return NumberFilter.CompareType.GREATER;
        }
    }

    /**
     * Each field gets its own factory; the NumberFormat is created once per factory and shared by
     * every formatter it hands out.
     */
    private JFormattedTextField.AbstractFormatterFactory createFormatterFactory() {
        // Groups thousands and keeps up to three decimals with the default locale's symbols, so
        // 1234.5678 shows as "1,234.568" in an English locale.
        final NumberFormat nf = new DecimalFormat("#,##0.###");
        return new JFormattedTextField.AbstractFormatterFactory() {
            @Override
            public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField tf) {
                NumberFormatter formatter = new NumberFormatter(nf) {
                    @Override
                    public Object stringToValue(String text) throws ParseException {
                        // Empty text maps to null instead of a parse error, which lets the user
                        // clear a field to drop its comparison.
                        if (text != null && !text.isEmpty()) {
                            return super.stringToValue(text);
                        } else {
                            return null;
                        }
                    }
                };
                // Edits that would not parse are refused as they are typed.
                formatter.setAllowsInvalid(false);
                // Commits each valid edit at once, so the "value" listeners fire while typing and
                // the filter follows every keystroke.
                formatter.setCommitsOnValidEdit(true);
                return formatter;
            }
        };
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Generated setup: creates the controls, puts each operator row and the AND/OR pair into
        // its own button group so only one button per group is selected, and lays them out.
        andOrGroup = new ButtonGroup();
        operator1Group = new ButtonGroup();
        operator2Group = new ButtonGroup();
        value1 = new JFormattedTextField();
        value2 = new JFormattedTextField();
        let1 = new JRadioButton();
        lt1 = new JRadioButton();
        eq1 = new JRadioButton();
        get1 = new JRadioButton();
        gt1 = new JRadioButton();
        gt2 = new JRadioButton();
        get2 = new JRadioButton();
        eq2 = new JRadioButton();
        let2 = new JRadioButton();
        lt2 = new JRadioButton();
        andOrPanel = new JPanel();
        and = new JToggleButton();
        or = new JToggleButton();

        // Plain formatter that the constructor replaces via createFormatterFactory.
        value1.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter()
));

        value2.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter()
));

        operator1Group.add(let1);
        let1.setText("<=");

        operator1Group.add(lt1);
        lt1.setText("<");

        operator1Group.add(eq1);
        eq1.setText("=");

        operator1Group.add(get1);
        get1.setText(">=");

        operator1Group.add(gt1);
        gt1.setText(">");

        operator2Group.add(gt2);
        gt2.setText(">");

        operator2Group.add(get2);
        get2.setText(">=");

        operator2Group.add(eq2);
        // The second row starts on "="; the first row is left unselected here and set by the
        // constructor from the filter.
        eq2.setSelected(true);
        eq2.setText("=");

        operator2Group.add(let2);
        let2.setText("<=");

        operator2Group.add(lt2);
        lt2.setText("<");

        andOrGroup.add(and);
        and.setSelected(true);
        and.setText
        (langBundle.getString("NumberFilter.and"));
        andOrPanel.add(and);

        andOrGroup.add(or);
        or.setText
        (langBundle.getString("NumberFilter.or"));
        andOrPanel.add(or);

        // Rows from the top: first operator row with value1, the AND/OR panel, then the second row
        // with value2.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(andOrPanel, GroupLayout.DEFAULT_SIZE, 293, 32767)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(lt1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(let1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(eq1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(get1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(gt1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(value1))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(lt2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(let2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(eq2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(get2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(gt2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(value2)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(value1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lt1)
                    .addComponent(let1)
                    .addComponent(eq1)
                    .addComponent(get1)
                    .addComponent(gt1))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(andOrPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 6, 32767)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lt2)
                    .addComponent(let2)
                    .addComponent(eq2)
                    .addComponent(get2)
                    .addComponent(gt2)
                    .addComponent(value2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JToggleButton and;
    /**
     * Keeps AND and OR mutually exclusive; the joiner passed to the filter is and.isSelected().
     */
    private ButtonGroup andOrGroup;
    private ButtonGroup operator1Group;
    private ButtonGroup operator2Group;
    private JRadioButton eq1;
    private JRadioButton eq2;
    private JRadioButton get1;
    private JRadioButton get2;
    private JRadioButton gt1;
    private JRadioButton gt2;
    private JPanel andOrPanel;
    private JRadioButton let1;
    private JRadioButton let2;
    private JRadioButton lt1;
    private JRadioButton lt2;
    private JToggleButton or;
    /**
     * Field for the first comparison; its formatter and value listener are set in the constructor.
     */
    private JFormattedTextField value1;
    private JFormattedTextField value2;
    // End of variables declaration//GEN-END:variables
}
