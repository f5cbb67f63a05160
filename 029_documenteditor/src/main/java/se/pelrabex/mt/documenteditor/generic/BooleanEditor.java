/*
 * Shows one boolean metadata value as a single check box: the stored value is read once when the
 * editor is built, and afterwards getCurrentValue reads the box's own state. The box carries the
 * metadata title and icon and has no separate label, so the label-width methods report 0 and
 * ignore any width they are given.
 */
package se.pelrabex.mt.documenteditor.generic;

import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.JCheckBox;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.ValidationResult;
import se.pelrabex.extensions.store.DocumentBridge;

public class BooleanEditor extends MetaDataEditor<Boolean> {
    private final JCheckBox cb;

    public BooleanEditor(Document document,
                         MetaData<Boolean> metaData, BiConsumer<MetaDataEditor, Boolean> invalidator,
                         Function<MetaData, MetaDataEditor> editorLookup) {
        super(document, metaData, invalidator, editorLookup);
        this.cb = new JCheckBox();
        init();
    }

    @Override
    protected void setValidationResult(ValidationResult vr) {
    }

    @Override
    public void updateCurrentValue(Boolean data) {
        cb.setSelected(data);
    }

    @Override
    protected Boolean getCurrentValue() {
        return cb.isSelected();
    }

    private void init() {
        setLayout(new MigLayout("insets 0 0 0 0", "[]", "[]"));
        // A missing stored value is shown as unchecked instead of being unboxed, which would
        // throw.
        boolean selected = this.data.getData() == null ? false : (boolean) this.data.getData();

        cb.setText(this.data.getType().getTitle());
        cb.setIcon(this.data.getType().getIcon());
        cb.setSelected(selected);
        if (!this.data.getType().isEditable(document)) {
            cb.setEnabled(false);
        }
        // The mt.copyOnPublish option can only change when the document's content source is
        // "FILE"; for any other source the box is locked even if the type says it is editable.
        if (this.data.getType().getID().equals("mt.copyOnPublish") && !DocumentBridge.getContentSource(document).equals("FILE")) {
            cb.setEnabled(false);
        }
        add(cb, "cell 0 0");
    }

    @Override
    public int getPreferredLabelWidth() {
        return 0;
    }

    @Override
    public void setLabelWidth(int labelWidth) {
    }

    @Override
    public void setEnabled(boolean b) {
        this.cb.setEnabled(b);
    }

    public void setSelected(boolean b) {
        this.cb.setSelected(b);
    }


}
