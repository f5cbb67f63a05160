package se.pelrabex.mt.ui.checklist;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;

import net.miginfocom.swing.MigLayout;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.text.UIDocumentAdapter;

/**
 * A checklist editor built from a list of text fields: each field shows a label and a text
 * field, checks its text with a validator and writes it to the item with a setter.
 *
 * @param <T> the type of the items
 */
public abstract class UIChecklistBasicEditor<T> implements UIChecklistEditor<T> {

    /**
     * One text field of the editor.
     *
     * @param <T> the type of the items
     */
    public static class Field<T> {

        private final String id;
        private final String label;
        private final String value;
        private final BiConsumer<T, String> setter;
        private final Predicate<String> validator;

        /**
         * @param id the identifier of the field
         * @param label the label shown before the field
         * @param value the initial text
         * @param setter writes the text to an item
         * @param validator accepts the texts that may be saved
         */
        public Field(String id, String label, String value, BiConsumer<T, String> setter,
                Predicate<String> validator) {
            this.id = id;
            this.label = label;
            this.value = value;
            this.setter = setter;
            this.validator = validator;
        }
    }

    private static final Border INVALID_BORDER = BorderFactory.createLineBorder(UIColorScheme.PELRABEX_RED_LIGHT);

    private final List<Field<T>> fields = new ArrayList<>();
    private final List<JTextField> textFields = new ArrayList<>();
    private Optional<T> entity = Optional.empty();

    /**
     * @param value the item to edit, or empty for a new one
     * @return the fields of the editor, with the initial texts for that item
     */
    public abstract List<Field<T>> getFields(Optional<T> value);

    /**
     * @return the item being edited, or empty while a new item is created
     */
    protected Optional<T> getEntity() {
        return entity;
    }

    @Override
    public JComponent getEditorComponent(Optional<T> value) {
        entity = value;
        fields.clear();
        textFields.clear();
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap 2", "[][grow, fill, 200]"));
        panel.setOpaque(false);
        for (Field<T> field : getFields(value)) {
            JTextField tf = new JTextField(field.value);
            tf.setName(field.id);
            Border normal = tf.getBorder();
            // Invalid text gets a red frame while it is typed.
            tf.getDocument().addDocumentListener(new UIDocumentAdapter() {
                @Override
                protected void onChange(DocumentEvent e) {
                    tf.setBorder(field.validator.test(tf.getText()) ? normal : INVALID_BORDER);
                }
            });
            fields.add(field);
            textFields.add(tf);
            JLabel label = new JLabel(field.label);
            label.setForeground(UIColorScheme.PELRABEX_TEXT_COLOR);
            panel.add(label);
            panel.add(tf);
        }
        return panel;
    }

    @Override
    public boolean isInputValid() {
        for (int i = 0; i < fields.size(); i++) {
            if (!fields.get(i).validator.test(textFields.get(i).getText())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the texts of all fields to an item, if all of them are valid.
     *
     * @return true if the item was updated
     */
    protected boolean updateValues(T item) {
        if (!isInputValid()) {
            return false;
        }
        for (int i = 0; i < fields.size(); i++) {
            fields.get(i).setter.accept(item, textFields.get(i).getText());
        }
        return true;
    }

    @Override
    public void onCancel() {
        entity = Optional.empty();
    }
}
