/*
 * Provides a lazy menu action for model and symbol results. Its entries are one FieldAction per
 * field type that every selected value is connected to, sorted by title. A FieldAction finds the
 * value the selection shares, if there is one, and shows it in the field's window editor or in a
 * plain text field inside a popup. Confirming the popup writes the new value, in a background
 * worker, to each writable selected value and saves it. Values that are revision-locked are
 * collected and shown afterwards; values that were saved are passed to valuesUpdated.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.attribute.Edit;
import se.pelrabex.extensions.attribute.EditCallback;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRevisionException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Sets one field to the same value on all the selected models or objects. It opens one action per
 * field that all of them have; the value is entered with the field's editor, or as text when the
 * field has none.
 */
public class AttributeValuesAction extends AbstractQueryAction<Object> {

    private final MTStore store;
    private final AttributeHelper attributes;
    private final boolean canEditApproved;

    /**
     * Yields one action when the first result type is MODEL or SYMBOL, and an empty list for any
     * other type or for no type.
     */
    public static List<AttributeValuesAction> getCompatible(MTStore store, Shell shell,
            MTQueryActionProvider.Support support, AttributeHelper attributes, List values, boolean canEditApproved) {
        List<AttributeValuesAction> result = new ArrayList<>();
        getResultType(support.getQuery()).ifPresent(type -> {
            switch (type) {
                case MODEL:
                case SYMBOL:
                    result.add(new AttributeValuesAction(store, shell, support, attributes, values, canEditApproved));
                    break;
                default:
                    break;
            }
        });
        return result;
    }

    private AttributeValuesAction(MTStore store, Shell shell, MTQueryActionProvider.Support support,
            AttributeHelper attributes, List<Object> values, boolean canEditApproved) {
        super(shell, Babel.getInstance().getString("AttributeValuesAction.title"),
                new HiDpiIcon(URLS.createURL("icon:t24/tab_pane.png")), support, values);
        this.store = store;
        this.attributes = attributes;
        this.canEditApproved = canEditApproved;
    }

    @Override
    public Optional<String> getToolTip() {
        // With an empty selection, the tooltip explains that nothing is selected instead of
        // describing the action.
        return Optional.of(Babel.getInstance().getString(getValues().isEmpty()
                ? "AbstractQueryAction.noSelection" : "AttributeValuesAction.description"));
    }

    @Override
    public boolean isEnabled() {
        // Enabled when at least one selected value is a model or symbol the user may write. Other
        // selected values do not block the action; they are skipped when saving.
        return !getValues().isEmpty() && getValues().stream().anyMatch(this::isWritable);
    }

    @Override
    public boolean isLazy() {
        return true;
    }

    @Override
    public boolean isToolbarAction() {
        return false;
    }

    /**
     * One action per field connected to all selected values, by title.
     */
    @Override
    public List<? extends MTQueryActionProvider.QueryAction> loadLazyActions() {
        // A type is listed only if it connects to every selected value. For example, with a model
        // and a symbol selected, the type must be connected to models and to that symbol's type.
        // Titles are compared case-insensitively, so "alpha" comes before "Beta".
        return attributes.getAttributeTypes().stream()
                .filter(type -> getValues().stream().allMatch(v -> isConnected(type, v)))
                .sorted(Comparator.comparing(MTAttributeType::getTitle, String.CASE_INSENSITIVE_ORDER))
                .map(FieldAction::new)
                .collect(Collectors.toList());
    }

    /**
     * Does nothing itself; the work is done by the field actions.
     */
    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
    }

    /**
     * Any value that is neither a model nor a symbol counts as not writable.
     */
    private boolean isWritable(Object value) {
        return (value instanceof MTModel && ((MTModel) value).canUserWrite())
                || (value instanceof MTSymbol && ((MTSymbol) value).canUserWrite());
    }

    /**
     * A symbol is connected when its type is a key in the field's connected symbol types; a value
     * of any other kind is never connected.
     */
    private static boolean isConnected(MTAttributeType type, Object value) {
        if (value instanceof MTModel) {
            return type.isConnectedToModels();
        }
        if (value instanceof MTSymbol) {
            return type.getConnectedSymbolTypes().containsKey(((MTSymbol) value).getType());
        }
        return false;
    }

    /**
     * Any value that is not a model is cast to MTSymbol, so callers pass only models or symbols.
     * The result may be null, which the read path in performAction allows for.
     */
    private static MTAttribute attribute(Object value, MTAttributeType type) {
        return value instanceof MTModel ? ((MTModel) value).getAttribute(type) : ((MTSymbol) value).getAttribute(type);
    }

    /**
     * Sets the value of one field.
     */
    private class FieldAction extends AbstractQueryAction<Object> {

        private final MTAttributeType type;

        /**
         * Shares the outer action's shell, support and selected values. When the field has no
         * 24-pixel icon URL, the icon is null.
         */
        FieldAction(MTAttributeType type) {
            super(AttributeValuesAction.this.getShell(), type.getTitle(),
                    type.getIconURL(24) == null ? null : new HiDpiIcon(type.getIconURL(24)),
                    AttributeValuesAction.this.getSupport(), AttributeValuesAction.this.getValues());
            this.type = type;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
            // The language is read once and used both to read the starting value and to save.
            MTLanguage language = store.getCurrentLanguage();
            Optional<AttributeDataType> dataType = attributes.getDataType(type);
            // The value is read and written per language only for FULLY localized fields; a field
            // with no known data type counts as not per language.
            boolean perLanguage = dataType.map(t -> t.getLocalizationHint() == AttributeDataType.LocalizationHint.FULLY)
                    .orElse(false);
            // The values start from the one all selected values share, if they share one.
            List<String> current = getValues().stream()
                    .map(v -> attribute(v, type))
                    .map(a -> a == null ? null : (perLanguage ? a.getData(language) : a.getData()))
                    .distinct()
                    .collect(Collectors.toList());
            // Example: with the values "a", "a" and null, distinct gives ["a", null], size 2, so
            // the field starts empty. With "a" three times it starts as "a". With null everywhere,
            // Objects.toString turns the single null into "".
            String initial = current.size() == 1 ? Objects.toString(current.get(0), "") : "";
            // A one-element array, because the anonymous Edit below cannot assign to a local
            // variable but can change an array slot.
            String[] value = {initial};
            JComponent editorComponent;
            // Only editors that offer a WINDOW widget are used, since the editor is shown inside a
            // popup.
            Optional<AttributeEditor> editor = attributes.getEditor(type)
                    .filter(e -> e.getSupportedWidgetTypes().contains(AttributeWidget.WidgetType.WINDOW));
            JTextField textField = null;
            // The editor is used only if the data type is known too, because prepare needs it;
            // otherwise a 30-column text field is used.
            if (editor.isPresent() && dataType.isPresent()) {
                PreparedAttribute prepared = editor.get().prepare(initial, type.getRefinement(language), dataType.get(), null);
                editorComponent = editor.get().createSwingEditor(new Edit() {
                    @Override
                    public PreparedAttribute getPreparedAttribute() {
                        return prepared;
                    }

                    @Override
                    public void setValue(String newValue) {
                        value[0] = newValue;
                    }
                }, new EditCallback() {
                    @Override
                    public void started() {
                    }

                    @Override
                    public void stopped() {
                    }

                    @Override
                    public void cancelled() {
                    }
                }, AttributeWidget.WidgetType.WINDOW);
            } else {
                textField = new JTextField(initial, 30);
                editorComponent = textField;
            }
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(editorComponent);
            // Effectively final copy of textField, so the confirm lambda can read it.
            JTextField text = textField;
            // On confirm, the text field's content is saved if a text field was used, otherwise
            // value[0], which is still the initial value if the editor never called setValue. The
            // revision handler is created only when the user confirms.
            getSupport().showPopup(panel, Optional.of(String.format(
                    Babel.getInstance().getString("AttributeValuesAction.setValue"), type.getTitle())),
                    () -> save(text == null ? value[0] : text.getText(), perLanguage, language,
                            getSupport().createRevisionHandler(invoker, p), errorHandler),
                    () -> {
                    }, null, invoker, p, false);
        }

        private void save(String newValue, boolean perLanguage, MTLanguage language,
                MTQueryActionProvider.RevisionHandler revisionHandler, MTRemoteChangeHandler errorHandler) {
            new SwingWorker<List<Object>, Void>() {
                @Override
                protected List<Object> doInBackground() {
                    List<Object> updated = new ArrayList<>();
                    for (Object value : getValues()) {
                        // Values the user may not write are skipped without any report.
                        if (!isWritable(value)) {
                            continue;
                        }
                        // Values that are not models are cast to MTSymbol; isWritable above lets
                        // only models and symbols reach this point.
                        boolean locked = value instanceof MTModel ? ((MTModel) value).isRevisionLocked()
                                : ((MTSymbol) value).isRevisionLocked();
                        // A locked value is not changed unless approved values may be edited; it
                        // is recorded so the user can be told afterwards.
                        if (locked && !canEditApproved) {
                            revisionHandler.addLockedRevision(value);
                            continue;
                        }
                        // A failure on one value does not stop the loop. A revision conflict is
                        // recorded as locked and a remote change is reported; in both cases the
                        // value is left out of the updated list.
                        try {
                            MTAttribute attribute = attribute(value, type);
                            if (perLanguage) {
                                attribute.setData(language, newValue);
                            } else {
                                attribute.setData(newValue);
                            }
                            if (value instanceof MTModel) {
                                ((MTModel) value).save();
                            } else {
                                ((MTSymbol) value).save();
                            }
                            updated.add(value);
                        } catch (MTRevisionException ex) {
                            revisionHandler.addLockedRevision(value);
                        } catch (MTRemoteChangeException ex) {
                            errorHandler.remoteChangeException(ex);
                        }
                    }
                    return updated;
                }

                @Override
                protected void done() {
                    try {
                        // Only the values that were saved are passed on, and the locked ones are
                        // shown afterwards. An unexpected exception from the worker goes to
                        // unknownError, and then the locked list is not shown.
                        getSupport().valuesUpdated(get());
                        revisionHandler.showLockedRevisions();
                    } catch (Exception ex) {
                        errorHandler.unknownError(ex);
                    }
                }
            }.execute();
        }
    }
}
