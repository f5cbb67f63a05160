/*
 * Adds the selected subscribers to models that the user chooses. performAction loads and sorts the
 * workspace's model headers on a background thread, then on the event thread shows them in a
 * multiple-selection popup whose selection is mirrored into a local list. When the popup's
 * callback runs, subscribe expands each chosen header and merges the selected subscribers into the
 * model's existing ones by id. It writes all models in one setSubscribers call and then tells the
 * support that the subscribers were updated.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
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

import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.filters.editors.MultipleSelectionPanel;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Subscribes the selected subscribers to models chosen from the workspace, keeping the
 * subscribers the models already have.
 */
public class SubscribeToAction extends AbstractQueryAction<MTSubscriber> {

    private final MTStore store;

    /**
     * Only SUBSCRIBER query results get the action; non-subscriber entries are filtered out of
     * values here, so getValues holds MTSubscriber instances only.
     */
    public static List<SubscribeToAction> getCompatible(MTStore store, Shell shell,
            MTQueryActionProvider.Support support, List values) {
        List<SubscribeToAction> result = new ArrayList<>();
        getResultType(support.getQuery()).ifPresent(type -> {
            if (type == QueryBuilderFactory.QueryType.SUBSCRIBER) {
                List<MTSubscriber> subscribers = ((List<Object>) values).stream().filter(MTSubscriber.class::isInstance)
                        .map(MTSubscriber.class::cast).collect(Collectors.toList());
                result.add(new SubscribeToAction(store, shell, support, subscribers));
            }
        });
        return result;
    }

    private SubscribeToAction(MTStore store, Shell shell, MTQueryActionProvider.Support support,
            List<MTSubscriber> values) {
        super(shell, Babel.getInstance().getString("SubscribeToAction.title"),
                new HiDpiIcon(URLS.createURL("icon:t24/mail.png")), support, values);
        this.store = store;
    }

    @Override
    public Optional<String> getToolTip() {
        return Optional.of(Babel.getInstance().getString(getValues().isEmpty()
                ? "AbstractQueryAction.noSelection" : "SubscribeToAction.description"));
    }

    @Override
    public boolean isEnabled() {
        // Any non-empty selection is enough; the models to use are picked in the popup.
        return !getValues().isEmpty();
    }

    /**
     * The models of the workspace are loaded in the background and offered with check boxes.
     */
    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        new SwingWorker<List<MTModelHeader>, Void>() {
            @Override
            protected List<MTModelHeader> doInBackground() {
                List<MTModelHeader> models = new ArrayList<>();
                // The iterator is disposed in finally, so it is released even when adding a header
                // fails.
                MTIterator<MTModelHeader> it = store.getCurrentWorkspace().findModelHeaders();
                try {
                    it.forEach(models::add);
                } finally {
                    it.dispose();
                }
                // Sorted ignoring case, so "alpha" comes before "Beta".
                models.sort(Comparator.comparing(MTModelHeader::getTitle, String.CASE_INSENSITIVE_ORDER));
                return models;
            }

            @Override
            protected void done() {
                try {
                    showChooser(get(), invoker, p, errorHandler);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    private void showChooser(List<MTModelHeader> models, Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        // Holds the latest selection reported by the panel; it starts empty because the panel is
        // given an empty initial selection.
        List<MTModelHeader> chosen = new ArrayList<>();
        MultipleSelectionPanel<MTModelHeader> panel = new MultipleSelectionPanel<MTModelHeader>(models, new ArrayList<>()) {
            @Override
            protected String getName(MTModelHeader model) {
                return model.getTitle();
            }

            @Override
            protected Icon getIcon(MTModelHeader model) {
                return new HiDpiIcon(URLS.createURL("type-icon:model/16/" + model.getTypeID()));
            }

            @Override
            protected void setSelected(List<MTModelHeader> selected) {
                chosen.clear();
                chosen.addAll(selected);
            }
        };
        // The callback copies chosen at the moment it runs, so the list given to subscribe no
        // longer follows the panel.
        getSupport().showPopup(panel, Optional.of(Babel.getInstance().getString("SubscribeToAction.description")),
                () -> subscribe(new ArrayList<>(chosen), errorHandler), () -> {
                }, null, invoker, p, false);
    }

    private void subscribe(List<MTModelHeader> headers, MTRemoteChangeHandler errorHandler) {
        // With no model chosen nothing is started and no update is reported.
        if (headers.isEmpty()) {
            return;
        }
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                Map<MTModel, Set<MTSubscriber>> update = new HashMap<>();
                for (MTModelHeader header : headers) {
                    // Headers are expanded to full models because subscribers are read from and
                    // written through MTModel.
                    MTModel model = header.expand();
                    Set<MTSubscriber> subscribers = new HashSet<>(model.getSubscribers());
                    // Matching by id rather than by object avoids duplicates: existing ids {1, 2}
                    // and selected ids {2, 3} give subscribers 1, 2 and 3.
                    Set<Long> ids = subscribers.stream().map(MTSubscriber::getId).collect(Collectors.toSet());
                    getValues().stream().filter(s -> !ids.contains(s.getId())).forEach(subscribers::add);
                    update.put(model, subscribers);
                }
                // All chosen models are written in a single call after the loop.
                store.getModelStore().setSubscribers(update);
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    // Reports the subscribers, the action's own values, as updated, not the
                    // models; reached only when get did not rethrow a background failure.
                    getSupport().valuesUpdated(new ArrayList<>(getValues()));
                } catch (Exception ex) {
                    errorHandler.unknownError(ex);
                }
            }
        }.execute();
    }
}
