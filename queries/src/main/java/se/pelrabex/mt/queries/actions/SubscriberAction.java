/*
 * Edits the subscriber lists of the selected models. performAction fetches every workspace
 * subscriber in the background and then, on the event thread, builds a MultiUpdateUI that offers
 * those subscribers as values. Edits made through its model only change a per-model set of
 * subscriber ids held in memory. persist turns the sets of the models it is given back into
 * subscribers, stores them in one background setSubscribers call and reports those models as
 * updated.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Sets who is told about changes of the selected models: users, external addresses and groups,
 * each with a tri-state check box.
 */
public class SubscriberAction extends AbstractQueryAction<MTModel> {

    private final MTStore store;

    /**
     * Only MODEL query results get the action, and values is filtered to MTModel instances, so
     * getValues holds models only.
     */
    public static List<SubscriberAction> getCompatible(MTStore store, Shell shell, WidgetFactory widgetFactory,
            MTQueryActionProvider.Support support, List values) {
        List<SubscriberAction> result = new ArrayList<>();
        getResultType(support.getQuery()).ifPresent(type -> {
            if (type == QueryBuilderFactory.QueryType.MODEL) {
                List<MTModel> models = ((List<Object>) values).stream().filter(MTModel.class::isInstance)
                        .map(MTModel.class::cast).collect(Collectors.toList());
                result.add(new SubscriberAction(store, shell, support, models));
            }
        });
        return result;
    }

    /**
     * @return every subscriber of the workspace, by name
     */
    static List<MTSubscriber> findSubscribers(MTStore store) {
        // Runs a query for all subscribers of the current workspace and sorts them by display
        // name, ignoring case.
        return store.getCurrentWorkspace().createQuery().subscribers().selectAll().execute()
                .getIterator(MTSubscriber.class).stream()
                .sorted(Comparator.comparing(SubscriberAction::getName, String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
    }

    static String getName(MTSubscriber subscriber) {
        // Falls back to the e-mail address when the full name is absent, empty or only whitespace,
        // such as " ".
        return subscriber.getFullName().filter(name -> !name.isBlank()).orElse(subscriber.getEmail());
    }

    static Icon getIcon(MTSubscriber subscriber) {
        // Groups are checked first, so a subscriber that reports both group and user gets the
        // group icon; anything else gets the mail icon.
        return new HiDpiIcon(URLS.createURL(subscriber.isGroup() ? "icon:t24/users.png"
                : subscriber.isUser() ? "icon:t24/user.png" : "icon:t24/mail.png"));
    }

    private SubscriberAction(MTStore store, Shell shell, MTQueryActionProvider.Support support, List<MTModel> values) {
        super(shell, Babel.getInstance().getString("SubscriberAction.title"),
                new HiDpiIcon(URLS.createURL("icon:t24/mail.png")), support, values);
        this.store = store;
    }

    @Override
    public Optional<String> getToolTip() {
        return Optional.of(Babel.getInstance().getString(getValues().isEmpty()
                ? "AbstractQueryAction.noSelection" : "SubscriberAction.description"));
    }

    @Override
    public boolean isEnabled() {
        return !getValues().isEmpty();
    }

    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        new SwingWorker<List<MTSubscriber>, Void>() {
            @Override
            protected List<MTSubscriber> doInBackground() {
                return findSubscribers(store);
            }

            @Override
            protected void done() {
                try {
                    // done runs on the event thread, where the editor is built from the loaded
                    // list.
                    showEditor(get(), invoker, p, errorHandler);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    private void showEditor(List<MTSubscriber> subscribers, Component invoker, Point p,
            MTRemoteChangeHandler errorHandler) {
        // Maps id to subscriber so that persist can turn stored ids back into subscriber objects.
        Map<Long, MTSubscriber> byId = new HashMap<>();
        subscribers.forEach(s -> byId.put(s.getId(), s));
        // Every selected model gets its own mutable HashSet of ids; toCollection is used because
        // set and unset change these sets in place.
        Map<MTModel, Set<Long>> current = new HashMap<>();
        getValues().forEach(model -> current.put(model,
                model.getSubscribers().stream().map(MTSubscriber::getId).collect(Collectors.toCollection(HashSet::new))));
        MultiUpdateUI<MTModel, MTSubscriber> ui = new MultiUpdateUI<>(getValues(), subscribers,
                new MultiUpdateUI.MultiUpdateModel<MTModel, MTSubscriber>() {
                    @Override
                    public Icon getValueIcon(MTSubscriber subscriber) {
                        return getIcon(subscriber);
                    }

                    @Override
                    public String getValueTitle(MTSubscriber subscriber) {
                        return getName(subscriber);
                    }

                    @Override
                    public boolean isSet(MTModel model, MTSubscriber subscriber) {
                        // Membership is by id, so a subscriber from the workspace query matches
                        // the model's own subscriber object with the same id.
                        return current.get(model).contains(subscriber.getId());
                    }

                    @Override
                    public boolean set(MTModel model, MTSubscriber subscriber) {
                        // Returns false when the id is already present, so an unchanged state is
                        // reported as no change.
                        return current.get(model).add(subscriber.getId());
                    }

                    @Override
                    public boolean unset(MTModel model, MTSubscriber subscriber) {
                        // As with set, false means the id was absent and nothing changed.
                        return current.get(model).remove(subscriber.getId());
                    }

                    @Override
                    public void persist(Collection<MTModel> models) {
                        // An empty collection starts no worker and reports nothing.
                        if (models.isEmpty()) {
                            return;
                        }
                        Map<MTModel, Set<MTSubscriber>> update = new HashMap<>();
                        // Ids with no entry in byId map to null and are filtered out, so such
                        // subscribers are not in the written set.
                        models.forEach(model -> update.put(model, current.get(model).stream()
                                .map(byId::get).filter(s -> s != null).collect(Collectors.toSet())));
                        new SwingWorker<Void, Void>() {
                            @Override
                            protected Void doInBackground() {
                                // One call stores the lists of all given models.
                                store.getModelStore().setSubscribers(update);
                                return null;
                            }

                            @Override
                            protected void done() {
                                try {
                                    get();
                                    // Reached only when get did not rethrow; a failure goes to
                                    // unknownError and no update is reported.
                                    getSupport().valuesUpdated(new ArrayList<>(models));
                                } catch (Exception ex) {
                                    errorHandler.unknownError(ex);
                                }
                            }
                        }.execute();
                    }
                }, Optional.empty());
        getSupport().showPopup(ui, Optional.of(Babel.getInstance().getString("SubscriberAction.description")),
                ui::save, () -> {
                }, ui::isInputValid, invoker, p, false);
    }
}
