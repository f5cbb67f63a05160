/*
 * Hosts a supplied web-based HTML editor and copies its content into currentValue through a
 * content-change listener registered in init. Only that listener writes currentValue, so
 * getCurrentValue returns null until the editor first reports a change. flush forwards to the
 * editor's flushChanges, which lets callers wait for pending edits before reading the value.
 */
package se.pelrabex.mt.documenteditor.generic;

import java.awt.BorderLayout;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Function;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.ValidationResult;
import se.pelrabex.jseditor.WebEditor;

public class HtmlEditor extends MetaDataEditor<String> {
    private final WebEditor editor;
    private String currentValue;

    public HtmlEditor(Document document, MetaData.HtmlValue metaData,
                      BiConsumer<MetaDataEditor, Boolean> invalidator, WebEditor editor, Function<MetaData, MetaDataEditor> editorLookup) {
        super(document, metaData, invalidator, editorLookup);
        this.editor = editor;
        init(metaData);
    }

    private void init(MetaData.HtmlValue data) {
        this.editor.addContentChangeListener((original, current) -> {
            currentValue = current;
        });
        // A full-size descriptor switches the panel to BorderLayout so the editor fills it;
        // otherwise the editor is added under whatever layout the panel already has.
        boolean fullSize = data.getType().getInputDescriptor().map(htmlDescriptor -> htmlDescriptor.isFullSize()).orElse(false);
        if (fullSize) {
            setLayout(new BorderLayout());
            add(this.editor, BorderLayout.CENTER);
        } else {
            add(this.editor);
        }
    }

    @Override
    void updateCurrentValue(String data) {
        //TODO How to handle an externally given value?
    }

    @Override
    protected void setValidationResult(ValidationResult vr) {

    }

    @Override
    protected String getCurrentValue() {
        return currentValue;
    }

    @Override
    public CompletableFuture<Void> flush() {
        // thenAccept drops the flush result, so the returned future matches the Void signature of
        // the base flush.
        return this.editor.flushChanges().thenAccept(ignored -> {
        });
    }

    @Override
    public int getPreferredLabelWidth() {
        return 0;
    }

    @Override
    public void setLabelWidth(int labelWidth) {

    }

}
