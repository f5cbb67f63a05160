/*
 * Displays a date-time metadata value read-only, as a bold title label followed by the formatted
 * value. The formatter comes from the type's date-time input descriptor, or ISO_DATE_TIME when the
 * type has none. getCurrentValue returns the stored value, so nothing here can change it. Unlike
 * the other editors, it reports and accepts its title label's width, so a caller can line up
 * titles across editors.
 */
package se.pelrabex.mt.documenteditor.generic;

import java.awt.Dimension;
import java.awt.Font;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.Icon;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.InputDescriptor;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.ValidationResult;

public class DateTimeEditor extends MetaDataEditor<LocalDateTime> {
    private final JLabel dataLabel = new JLabel();
    private final JLabel titleLabel = new JLabel();


    DateTimeEditor(Document document, MetaData.DateTimeValue data,
                   BiConsumer<MetaDataEditor, Boolean> invalidator,
                   Function<MetaData, MetaDataEditor> editorLookup) {
        super(document, data, invalidator, editorLookup);
        DateTimeFormatter formatter = data.getType().getInputDescriptor().map(InputDescriptor.DateTimeDescriptor::getFormatter).orElse(DateTimeFormatter.ISO_DATE_TIME);
        init(formatter);
    }

    @Override
    protected void setValidationResult(ValidationResult vr) {
    }

    @Override
    void updateCurrentValue(LocalDateTime data) {

    }

    @Override
    protected LocalDateTime getCurrentValue() {
        return data.getData();
    }

    private void init(DateTimeFormatter formatter) {
        setLayout(new MigLayout("ins 0",
                "[][]",
                "[]"
        ));

        titleLabel.setText(data.getType().getTitle() + ":");
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        Icon i = data.getType().getIcon();
        titleLabel.setIcon(i);
        // The value is formatted only here, so the label does not follow later changes to the
        // stored value.
        dataLabel.setText(getCurrentValue().format(formatter));
        add(titleLabel, "cell 0 0");
        add(dataLabel, "cell 1 0");
    }

    @Override
    public int getPreferredLabelWidth() {
        return this.titleLabel.getPreferredSize().width;
    }

    @Override
    public void setLabelWidth(int labelWidth) {
        // Only the width is replaced; the current preferred height is kept, so the row height
        // stays the same.
        this.titleLabel.setPreferredSize(new Dimension(labelWidth, titleLabel.getPreferredSize().height));
    }


}
