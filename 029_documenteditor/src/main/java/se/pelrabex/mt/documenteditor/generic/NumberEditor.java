/*
 * Edits a numeric MetaData value in one row made of a bold title label, a formatted text field and
 * a unit label. Decimal places, separator, unit and bounds come from the type's number descriptor,
 * or from a default descriptor when none is set. Every text change is parsed and range-checked at
 * once on the event dispatch thread. The result is shown as a warning border and reported through
 * the invalidator, and the field's input verifier applies the same check when focus leaves.
 * getCurrentValue turns the text back into a BigDecimal for update.
 */
package se.pelrabex.mt.documenteditor.generic;

import java.awt.Dimension;
import java.awt.Font;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.InputDescriptor;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.ValidationResult;

public class NumberEditor extends MetaDataEditor<Number>{
    
    /**
     * Resolves the validation message keys below into the text shown on the warning border.
     */
    private final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentEditorStrings");
    
    private final static String MAX = "number.validationerror.max";
    private final static String MIN = "number.validationerror.min";
    private final static String NAN = "number.validationerror.nan";
    
    private final JLabel label;
    private final JFormattedTextField value;
    private final JLabel unit;
    private final Border defaultBorder;

    /**
     * Used both to display the stored value and to parse typed text, so both use the same
     * separator and number of decimals.
     */
    private final DecimalFormat format;
    
    private Number maxValue;
    private Number minValue;
    private char decimalChar;
    private int decimalCount;
    
    public NumberEditor(Document document, MetaData.NumberValue metaData, BiConsumer<MetaDataEditor, Boolean> invalidator,
            Function<MetaData, MetaDataEditor> editorLookup) {
        super(document, metaData, invalidator, editorLookup);
        label = new JLabel();
        unit = new JLabel();
        // The descriptor is read here for the format and again in init for the unit and bounds.
        InputDescriptor.NumberDescriptor descriptor = metaData.getType().getInputDescriptor().map(d -> (InputDescriptor.NumberDescriptor)d)
                        .orElse(MetaData.NumberValue.defaultDescriptor(metaData.getType()));
        int decimals = descriptor.getDecimalCount();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(descriptor.getDecimalPoint());
        format = (DecimalFormat) DecimalFormat.getNumberInstance();
        // Equal minimum and maximum fraction digits fix how many decimals are shown: with 2
        // decimals and ',' as separator, 3.456 shows as "3,46" and 7 as "7,00".
        format.setMaximumFractionDigits(decimals);
        format.setMinimumFractionDigits(decimals);
        format.setRoundingMode(RoundingMode.HALF_UP);
        // Grouping is off, so no thousands separators are written, and a parse stops at one.
        format.setGroupingUsed(false);
        format.setDecimalFormatSymbols(symbols);
        // Parsing yields BigDecimal, so the bounds check in validate works on exact decimal
        // values.
        format.setParseBigDecimal(true);
        format.setNegativePrefix("-");
        value = new JFormattedTextField(format);
        // Kept so that a successful validation can restore the field's look after a warning
        // border.
        defaultBorder = value.getBorder();
        init(metaData);
    }
    
    @Override
    void updateCurrentValue(Number data) {
    }
 
    private void init(MetaData.NumberValue metaData) {
    // The label column has a fixed width of 150 and the unit column 100, while the field takes the
    // remaining width.
    setLayout(new MigLayout("fill, ins 0", "[150!][grow, fill][100!]", "[fill]"));
    label.setText(metaData.getType().getTitle());
    label.setFont(label.getFont().deriveFont(Font.BOLD));
    InputDescriptor.NumberDescriptor descriptor = (metaData.getType().getInputDescriptor().map(d -> (InputDescriptor.NumberDescriptor)d))
            .orElse(MetaData.NumberValue.defaultDescriptor(metaData.getType()));
    unit.setText(descriptor.getUnit());
    maxValue = descriptor.getMaxValue();
    minValue = descriptor.getMinValue();
    decimalChar = descriptor.getDecimalPoint();
    decimalCount = descriptor.getDecimalCount();
    // A read-only type still shows its value, but the field cannot be typed into.
    value.setEditable(data.getType().isEditable(document));
    // Validation here is direct and synchronous, not the debounced initiateValidation of the base
    // class.
    value.getDocument().addDocumentListener(new DocumentListener() {
        @Override
        public void insertUpdate(DocumentEvent e) {
            validateAndSet(value.getText());
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            validateAndSet(value.getText());
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            validateAndSet(value.getText());
        }

        private void validateAndSet(String textVal) {
            ValidationResult validationResult = validate(textVal, format, decimalCount, decimalChar, maxValue, minValue);
            setValidationResult(validationResult);
        }
    });
    // Swing keeps focus in the field while verify returns false, that is for out-of-range or
    // non-numeric text; empty text passes.
    value.setInputVerifier(new InputVerifier() {
        @Override
        public boolean verify(JComponent input) {
            String text = value.getText();
            return validate(text, format, decimalCount, decimalChar, maxValue, minValue) instanceof ValidationResult.SuccessValidation;
        }
    });
    String val;
    // A stored value that the format cannot format leaves the field empty.
    try {
        val = format.format(metaData.getData());
    } catch (IllegalArgumentException ex) {
        val = "";
    }
    value.setText(val);
    add(label, "cell 0 0");
    add(value, "cell 1 0");
    add(unit, "cell 2 0");
}
    
    /**
     * The whole text must parse, because the position check rejects trailing characters, so
     * "12abc" gives NAN, not 12. Bounds are compared as BigDecimals built from string forms: with
     * max 100 and ',' as separator, "100,5" gives 100.5 and the MAX error, while "100,0" passes.
     */
    private static ValidationResult validate(String value, DecimalFormat format, int decimalCount, char separator, Number maxV, Number minV) {
        try {
            ParsePosition pos = new ParsePosition(0);
            Number dValue = format.parse(value, pos);
            if (dValue == null || pos.getIndex() != value.length()) {
                throw new ParseException(value, pos.getErrorIndex());
            }
            BigDecimal bdValue = new BigDecimal(dValue.toString());
            BigDecimal max = new BigDecimal(maxV.toString());
            BigDecimal min = new BigDecimal(minV.toString());
            if (bdValue.compareTo(max) > 0) {
                return ValidationResult.error(MAX);
            }
            if (bdValue.compareTo(min) < 0) {
                return ValidationResult.error(MIN);
            }
            return ValidationResult.success();
        } catch (ParseException ex) {
            // Empty text fails to parse but counts as success, so the field may be left blank;
            // getCurrentValue then returns null.
            if (value.isEmpty()) {
                return ValidationResult.success();
            }
            return ValidationResult.error(NAN);
        }
    }

    @Override
    protected void setValidationResult(ValidationResult vr) {
        if (vr instanceof ValidationResult.SuccessValidation) {
            value.setBorder(defaultBorder);
            fireInvalid(false);
        } else if (vr instanceof ValidationResult.ErrorValidation) {
            value.setBorder(new WarningBorder(value, langBundle.getString(vr.getValidationMessage()), true));
            fireInvalid(true);
        }
    }

    @Override
    protected Number getCurrentValue() {
        // Maps the configured separator back to "." for BigDecimal, so with ',' the text "3,5"
        // becomes 3.5. Empty text gives null, and non-numeric text throws NumberFormatException.
        if (value.getText().isEmpty()) {
            return null;
        }
        return new BigDecimal(value.getText().replace(decimalChar+"", "."));
    }

    @Override
    public int getPreferredLabelWidth() {
        return label.getPreferredSize().width;
    }

    @Override
    public void setLabelWidth(int labelWidth) {
        label.setPreferredSize(new Dimension(labelWidth, label.getPreferredSize().height));
    }
}
