/*
 * Base Swing component for editing one MetaData value of a Document, with a factory that builds
 * the subclass matching the value's runtime type. Subclasses supply the widget's current value and
 * show validation results. The base class turns that value into updated MetaData in update, and
 * runs the descriptor's validator off the event dispatch thread. Validation is debounced through
 * one shared single-thread scheduler, and its outcome returns to the event dispatch thread, where
 * the invalidator is told whether this editor holds an invalid value.
 */
package se.pelrabex.mt.documenteditor.generic;

import java.awt.Window;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.InputDescriptor;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.documents.ValidationResult;
import se.pelrabex.extensions.documents.Validator;
import se.pelrabex.extensions.publish.CSSStyleSheets;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.jseditor.WebEditor;
import se.pelrabex.mt.tools.functional.Switch;

public abstract class MetaDataEditor<T> extends JComponent {

    /**
     * Shared by every editor instance; with one thread its tasks run one at a time, which the
     * debounce in initiateValidation relies on.
     */
    private final static ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();

    protected final Document document;
    protected final MetaData<T> data;
    private final Validator<MetaData<T>> validator;

    /**
     * Each caseIs pairs a MetaData subtype with its editor, passing only the collaborators that
     * editor needs; null data gives a null editor, and a type with no case ends in getOrThrow's
     * IllegalArgumentException naming the data type.
     */
    public static MetaDataEditor create(
            Document document, MetaData<?> data,
            MTStore store, ContentSelectorFactory selectors, Set<CSSStyleSheets> styles,
            Window mainWindow, BiConsumer<MetaDataEditor, Boolean> invalidator,
            Function<MetaData, MetaDataEditor> editorLookup) {
        return Switch.on(data)
                .caseIsNull((MetaDataEditor) null)
                .caseIs(MetaData.TextValue.class, d -> new TextEditor(document, d, invalidator, editorLookup))
                .caseIs(MetaData.DateTimeValue.class, d -> new DateTimeEditor(document, d, invalidator, editorLookup))
                .caseIs(MetaData.ImageValue.class, d -> new ImageEditor(
                        document, d, store.getCurrentRepository(), invalidator, editorLookup))
                .caseIs(MetaData.UrlValue.class, d -> new UrlEditor(document, d, mainWindow, invalidator, editorLookup))
                .caseIs(MetaData.BooleanValue.class, d -> new BooleanEditor(document, d, invalidator, editorLookup))
                .caseIs(MetaData.OptionsValue.class, d -> new OptionsEditor(document, d, invalidator, editorLookup))
                .caseIs(MetaData.HtmlValue.class, d -> new HtmlEditor(document, d, invalidator,
                                createWebEditor(mainWindow, styles, store, selectors, d, document), editorLookup))
                .caseIs(MetaData.NumberValue.class, d -> new NumberEditor(document, d, invalidator, editorLookup))
                .caseIs(MetaData.MTSymbolValue.class, d -> new MTSymbolEditor(
                        document, d, selectors, mainWindow, invalidator, editorLookup))
                .getOrThrow(() -> new IllegalArgumentException("The meta data type is not recognized: " + data.getType().getDataType()));
    }

    /**
     * Builds the HTML editor from the value's current data, read-only when the type is not
     * editable for this document; font editing follows the input descriptor and is allowed when
     * there is none.
     */
    private static WebEditor createWebEditor(
            Window w, Set<CSSStyleSheets> styles, MTStore store, 
            ContentSelectorFactory selectors,
            MetaData.HtmlValue metaData, Document document) {
        return new WebEditor(
                w, store, selectors, metaData.getData(),
                metaData.getType().isEditable(document),
                styles, () -> false, (translated) -> {
        }, () -> true, metaData.getType().getInputDescriptor().map(
                htmlDescripor -> htmlDescripor.isFontEditable()).orElse(true));
    }
    /**
     * Stamp of the newest pending validation request, written and read only on the exec thread; -1
     * before any request.
     */
    private final AtomicLong lastChange = new AtomicLong(-1);

    private final BiConsumer<MetaDataEditor, Boolean> invalidator;
    final Function<MetaData, MetaDataEditor> editorLookup;

    MetaDataEditor(Document document, MetaData<T> metaData, BiConsumer<MetaDataEditor, Boolean> invalidator,
            Function<MetaData, MetaDataEditor> editorLookup) {
        this.document = document;
        this.data = metaData;
        this.invalidator = invalidator;
        this.editorLookup = editorLookup;
        // With no input descriptor the validator stays null, and initiateValidation then only
        // reports the editor as valid.
        final var op = metaData.getType().getInputDescriptor();
        // populate the data
        metaData.getType().populate(document);
        if (op.isPresent()) {
            @SuppressWarnings("unchecked")
            InputDescriptor<MetaData<T>> descriptor = (InputDescriptor<MetaData<T>>) op.get();
            validator = descriptor.getValidator();
        } else {
            validator = null;
        }
    }

    /**
     * Has nothing pending, so it returns an already completed future; subclasses may override it.
     */
    public CompletableFuture<Void> flush() {
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Yields a value only when the type is editable for this document and the widget's value gives
     * MetaData unequal to the stored one, so unchanged or read-only fields yield empty.
     */
    public Optional<MetaData<T>> update() {
        if (data.getType().isEditable(document)) {
            MetaData<T> newData = data.setData(getCurrentValue());
            if (!data.equals(newData)) {
                return Optional.of(newData);
            }
        }
        return Optional.empty();
    }
    
    /**
     * True only for text metadata in the TITLE column; editsTitleIcon applies the same test to
     * image metadata.
     */
    public boolean editsTitle() {
        return (data instanceof MetaData.TextValue) && data.getType().getColumnType() == MetaDataType.ColumnType.TITLE;
    }
    
    public boolean editsTitleIcon()
    {
        return (data instanceof MetaData.ImageValue) && data.getType().getColumnType() == MetaDataType.ColumnType.TITLE;
    }
    
    /**
     * Ignored when the incoming type is not editable; otherwise stores the data and pushes it to
     * the widget through updateCurrentValue.
     */
    void setDataFrom(MetaData<T> data) {
        if (data.getType().isEditable(document)) {
            this.data.setData(data.getData());
            updateCurrentValue(data.getData());
        }
    }
    
    abstract void updateCurrentValue(T value);

    /**
     * The editor is marked invalid at once and the value is captured on the caller's thread. The
     * first task stamps this call as the latest, and the delayed task validates only if no later
     * call replaced that stamp. Example: calls at t0 and t0+100ms with a 500ms delay schedule two
     * checks, but only the second still matches lastChange, so one validation runs.
     */
    protected final void initiateValidation(long delay, TimeUnit unit) {
        if (validator != null) {
            fireInvalid(true);
            long thisChange = System.nanoTime();
            T val = getCurrentValue();
            MetaData<T> toValidate = data.setData(val);
            exec.submit(() -> lastChange.set(thisChange));
            exec.schedule(() -> {
                if (lastChange.get() == thisChange) {
                    validate(toValidate);
                }
            }, delay, unit);
        } else {
            fireInvalid(false);
        }
    }

    protected abstract void setValidationResult(ValidationResult result);

    /**
     * The invalidator is optional; when it is null, validity changes are not reported.
     */
    protected final void fireInvalid(boolean invalid) {
        if (invalidator != null) {
            invalidator.accept(this, invalid);
        }
    }

    /**
     * Runs on the exec thread, never the event dispatch thread; validator exceptions are logged
     * and then rethrown.
     */
    private void validate(MetaData<T> toValidate) {
        if (SwingUtilities.isEventDispatchThread()) {
            throw new RuntimeException("Validation cannot be performed on the event dispatch thread.");
        }
        ValidationResult validation;
        try {
            validation = validator.validate(toValidate, document);
        } catch (Exception ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
        // On the event dispatch thread an error marks the editor invalid, warnings and successes
        // mark it valid, and the subclass then shows the result.
        SwingUtilities.invokeLater(() -> {
            Switch.on(validation)
                    .caseIsNull(() -> new RuntimeException(""), Runnable.class)
                    .caseIs(ValidationResult.ErrorValidation.class, valRes -> () -> {
                        fireInvalid(true);
                    })
                    .caseIs(ValidationResult.WarningValidation.class, valRes -> () -> {
                        fireInvalid(false);
                    })
                     .caseIs(ValidationResult.SuccessValidation.class, valRes -> () -> {
                        fireInvalid(false);
                    })
                    .getDefault(() -> {
                        throw new RuntimeException("");
                    }).run();
            setValidationResult(validation);
        });
    }

    /**
     * Read by update and initiateValidation to build the candidate MetaData.
     */
    protected abstract T getCurrentValue();
    
    public abstract int getPreferredLabelWidth();
    
    public abstract void setLabelWidth(int labelWidth);
}
