/*
 * Offers a popup that connects or disconnects the selected fields and each given type, for queries
 * whose results are fields. getCompatible builds at most one action, and only when the query
 * yields fields, some types were passed and the current user may manage fields. performAction
 * hands the fields and types to a MultiUpdateUI through a model. The model's isSet, set and unset
 * read and change each field in memory. Its persist saves the changed fields on a worker thread
 * and then reports them to the query support.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Connects the selected fields to models and to objects of chosen types, or disconnects them. A
 * model type in the list stands for all models.
 */
public class ConnectAttributeAction extends AbstractQueryAction<MTAttributeType> {

    /**
     * Choices shown in the popup; the model treats any of them that is not a SymbolType as the
     * single models entry of a field.
     */
    private final List<Type> types;

    public static List<ConnectAttributeAction> getCompatible(MTStore store, Shell shell, WidgetFactory widgetFactory,
            MTQueryActionProvider.Support support, List<Type> types, List values) {
        List<ConnectAttributeAction> result = new ArrayList<>();
        // When getResultType gives no type, nothing is added and the returned list is empty.
        getResultType(support.getQuery()).ifPresent(type -> {
            if (type == QueryBuilderFactory.QueryType.ATTRIBUTE_TYPE && !types.isEmpty()
                    && store.getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.MANAGE_FIELDS)) {
                // The raw values may hold other objects; only fields are kept, so the action can
                // be offered with no fields selected and then shows as disabled.
                List<MTAttributeType> fields = ((List<Object>) values).stream().filter(MTAttributeType.class::isInstance)
                        .map(MTAttributeType.class::cast).collect(Collectors.toList());
                result.add(new ConnectAttributeAction(shell, support, types, fields));
            }
        });
        return result;
    }

    private ConnectAttributeAction(Shell shell, MTQueryActionProvider.Support support, List<Type> types,
            List<MTAttributeType> values) {
        super(shell, Babel.getInstance().getString("ConnectAttributeAction.title"),
                new HiDpiIcon(URLS.createURL("icon:t24/link_view.png")), support, values);
        this.types = types;
    }

    @Override
    public Optional<String> getToolTip() {
        // With nothing selected, the tooltip explains why the action is disabled instead of
        // describing it.
        return Optional.of(Babel.getInstance().getString(getValues().isEmpty()
                ? "AbstractQueryAction.noSelection" : "ConnectAttributeAction.description"));
    }

    @Override
    public boolean isEnabled() {
        return !getValues().isEmpty();
    }

    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        MultiUpdateUI<MTAttributeType, Type> ui = new MultiUpdateUI<>(getValues(), types,
                new MultiUpdateUI.MultiUpdateModel<MTAttributeType, Type>() {
                    @Override
                    public Icon getValueIcon(Type type) {
                        // A symbol type shows the icon of its first variant, looked up by the
                        // variant ID; a symbol type without variants, and every other type, falls
                        // back to the plain document icon.
                        if (type instanceof SymbolType && !((SymbolType) type).getVariants().isEmpty()) {
                            SymbolVariant variant = ((SymbolType) type).getVariants().get(0);
                            return new HiDpiIcon(URLS.createURL("icon:symbol/24/" + variant.getID()));
                        }
                        return new HiDpiIcon(URLS.createURL("icon:t24/document_empty_landscape.png"));
                    }

                    @Override
                    public String getValueTitle(Type type) {
                        return type instanceof ModelType
                                ? Babel.getInstance().getString("ConnectAttributeAction.models") : type.getName();
                    }

                    @Override
                    public boolean isSet(MTAttributeType field, Type type) {
                        // Symbol connections are keys of the field's connected symbol type map;
                        // every other type reads the field's one models flag, whatever that type
                        // is.
                        return type instanceof SymbolType ? field.getConnectedSymbolTypes().containsKey(type)
                                : field.isConnectedToModels();
                    }

                    @Override
                    public boolean set(MTAttributeType field, Type type) {
                        // Returns false without touching the field when the connection already
                        // exists, so the result tells whether this field actually changed.
                        if (isSet(field, type)) {
                            return false;
                        }
                        if (type instanceof SymbolType) {
                            field.connectToSymbolType((SymbolType) type);
                        } else {
                            field.connectToModels();
                        }
                        return true;
                    }

                    @Override
                    public boolean unset(MTAttributeType field, Type type) {
                        // Same rule as set: a missing connection leaves the field untouched and
                        // reports no change.
                        if (!isSet(field, type)) {
                            return false;
                        }
                        if (type instanceof SymbolType) {
                            field.removeFromSymbolType((SymbolType) type);
                        } else {
                            field.removeFromModels();
                        }
                        return true;
                    }

                    @Override
                    public void persist(Collection<MTAttributeType> fields) {
                        // Nothing changed, so no worker is started and the support gets no update.
                        if (fields.isEmpty()) {
                            return;
                        }
                        // Saving runs off the event thread; done runs back on the event thread,
                        // where get rethrows any save failure before the support hears of the
                        // update.
                        new SwingWorker<Void, Void>() {
                            @Override
                            protected Void doInBackground() {
                                fields.forEach(MTAttributeType::save);
                                return null;
                            }

                            @Override
                            protected void done() {
                                try {
                                    get();
                                    // The support receives a new list holding the fields, not the
                                    // collection passed to persist.
                                    getSupport().valuesUpdated(new ArrayList<>(fields));
                                } catch (Exception ex) {
                                    // A failure in any save, or in the update notification, is
                                    // passed on as an unknown error.
                                    errorHandler.unknownError(ex);
                                }
                            }
                        }.execute();
                    }
                }, Optional.empty());
        // Confirming runs the UI's save, cancelling runs an empty action, and the confirm state
        // follows the UI's isInputValid.
        getSupport().showPopup(ui, Optional.of(Babel.getInstance().getString("ConnectAttributeAction.description")),
                ui::save, () -> {
                }, ui::isInputValid, invoker, p, false);
    }
}
