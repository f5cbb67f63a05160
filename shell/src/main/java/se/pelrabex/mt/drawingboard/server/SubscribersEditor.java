/*
 * Edits a model's subscribers in a popup. startEdit wraps a Subscribers data source and a Viewer
 * in a UIChecklist and shows it in a UIPopup. Confirming after any tick or untick maps the checked
 * IDs back to subscribers. save then writes them on a SwingWorker background thread and logs and
 * notifies on failure. The map of loaded subscribers is shared by the checklist's calls and
 * guarded by locking on it. stopEdit and cancelEdit act only while the popup is visible.
 */
package se.pelrabex.mt.drawingboard.server;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.Editor;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.checklist.UIChecklist;
import se.pelrabex.mt.ui.checklist.UIChecklistDataSource;
import se.pelrabex.mt.ui.checklist.UIChecklistItemViewer;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * A popup with the subscribers of the workspace in a checklist: the model's subscribers are the
 * chosen ones. Confirming sets the chosen ones as the model's subscribers through the store.
 */
class SubscribersEditor implements Editor {

    private static final Logger LOG = Logger.getLogger(SubscribersEditor.class.getName());

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final MTStore store;
    private final Shell shell;
    /**
     * Null until the first startEdit; isEditing relies on that.
     */
    private UIPopup popup;

    SubscribersEditor(MTStore store, Shell shell) {
        this.store = store;
        this.shell = shell;
    }

    @Override
    public void startEdit(EditSupport support, int x, int y) {
        // The edit support must be a SubscribersSupport, otherwise the cast fails.
        SubscribersSupport subscribers = (SubscribersSupport) support;
        MTModel model = subscribers.getModel();
        Subscribers dataSource = new Subscribers(model);
        UIChecklist<Long, MTSubscriber> checklist = new UIChecklist<>(dataSource, new Viewer(), null, subscriber -> false);
        checklist.setSelectedTitle(langBundle.getString("LiteSubscriberAction.title"));
        checklist.setChecklistTitle(langBundle.getString("SubscribersEditor.choose"));
        checklist.setNoSelectionText(langBundle.getString("SubscribersEditor.none"));
        // Until the user ticks or unticks a subscriber nothing is saved, so a confirm before the
        // list has loaded keeps the model's subscribers.
        boolean[] changed = new boolean[1];
        // A one-element array lets the listener lambda set the flag, since captured locals must be
        // effectively final.
        checklist.addItemListener(evt -> changed[0] = true);

        popup = new UIPopup(shell.getShellFrame(), true, true) {
            @Override
            protected void onConfirm() {
                if (changed[0]) {
                    // chosen turns the checked IDs back into subscribers from the map filled by
                    // loadAllIDs.
                    save(subscribers, dataSource.chosen(checklist.getSelectedIDs()));
                }
            }

            // Cancelling or hiding saves nothing; only onConfirm writes.
            @Override
            protected void onCancel() {
            }

            @Override
            protected void onHide() {
            }
        };
        popup.setLayout(new BorderLayout());
        popup.add(checklist, BorderLayout.CENTER);
        popup.setPreferredSize(new Dimension(420, 480));
        popup.show(x, y);
    }

    private void save(SubscribersSupport support, Set<MTSubscriber> chosen) {
        MTModel model = support.getModel();
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                // The store is called off the event thread, with a map holding just this model and
                // its chosen subscribers.
                store.getModelStore().setSubscribers(Map.of(model, chosen));
                // A complete model in memory is updated only after the store call returned without
                // an exception, so both agree.
                if (model instanceof MTCompleteModel complete) {
                    complete.setSubscribers(chosen);
                }
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, "The subscribers of " + model.getTitle() + " were not saved", ex);
                    shell.addNotification(ShellNotification.newShellNotification(ShellNotification.Category.WARN,
                            langBundle.getString("SubscribersEditor.notSaved"), String.valueOf(ex.getMessage())));
                }
            }
        }.execute();
    }

    @Override
    public boolean isEditing() {
        return popup != null && popup.isVisible();
    }

    @Override
    public boolean stopEdit() {
        // stopEdit closes with true and cancelEdit with false; stopEdit reports true even when
        // nothing was open.
        if (isEditing()) {
            popup.close(true);
        }
        return true;
    }

    @Override
    public void cancelEdit() {
        if (isEditing()) {
            popup.close(false);
        }
    }

    private static String name(MTSubscriber subscriber) {
        // A missing or blank full name falls back to the e-mail. For example, a full name of "  "
        // shows the address.
        return subscriber.getFullName().filter(name -> !name.isBlank()).orElse(subscriber.getEmail());
    }

    /**
     * The subscribers of the workspace by name, the model's subscribers chosen.
     */
    private class Subscribers implements UIChecklistDataSource<Long, MTSubscriber> {

        private final MTModel model;
        /**
         * Insertion order keeps the name sort from loadAllIDs, so the returned IDs come out in
         * that order.
         */
        private final Map<Long, MTSubscriber> all = new LinkedHashMap<>();

        Subscribers(MTModel model) {
            this.model = model;
        }

        Set<MTSubscriber> chosen(List<Long> ids) {
            synchronized (all) {
                // Lookups see only the subscribers stored by the latest loadAllIDs.
                return ids.stream().map(all::get).collect(Collectors.toSet());
            }
        }

        @Override
        public List<Long> loadAllIDs() {
            // The workspace query and the case-insensitive sort by display name run before the
            // lock is taken, so readers are held up only for the swap.
            List<MTSubscriber> found = store.getCurrentWorkspace().createQuery().subscribers().selectAll().execute()
                    .getIterator(MTSubscriber.class).stream()
                    .sorted(Comparator.comparing(SubscribersEditor::name, String.CASE_INSENSITIVE_ORDER))
                    .toList();
            // Clearing and refilling happen under the lock, so chosen, loadFilteredIDs and
            // loadItemsFromIDs never see a half-filled map.
            synchronized (all) {
                all.clear();
                found.forEach(subscriber -> all.put(subscriber.getId(), subscriber));
                return List.copyOf(all.keySet());
            }
        }

        @Override
        public Set<Long> loadSelectedIDs() {
            // A mutable HashSet of the model's current subscriber IDs marks the initial ticks.
            return model.getSubscribers().stream().map(MTSubscriber::getId).collect(Collectors.toCollection(HashSet::new));
        }

        @Override
        public Set<Long> loadFilteredIDs(String filter) {
            synchronized (all) {
                return all.values().stream().filter(subscriber -> filter(subscriber, filter))
                        .map(MTSubscriber::getId).collect(Collectors.toSet());
            }
        }

        @Override
        public boolean filter(MTSubscriber item, String filter) {
            // Whitespace is removed and case ignored on both sides for the name. For example,
            // filter "Ann L" becomes "annl", which matches "Ann Lee" as "annlee". The e-mail is
            // only lowercased.
            String text = filter.toLowerCase().replaceAll("\\s+", "");
            return name(item).toLowerCase().replaceAll("\\s+", "").contains(text)
                    || item.getEmail().toLowerCase().contains(text);
        }

        @Override
        public List<MTSubscriber> loadItemsFromIDs(List<Long> ids) {
            synchronized (all) {
                return ids.stream().map(all::get).toList();
            }
        }

        @Override
        public Long getIDFromItem(MTSubscriber item) {
            return item.getId();
        }
    }

    /**
     * A subscriber shows with its e-mail address, and can't be edited or removed here.
     */
    private static class Viewer implements UIChecklistItemViewer<MTSubscriber> {

        @Override
        public String getTitle(MTSubscriber item) {
            return name(item);
        }

        @Override
        public Icon getIcon(MTSubscriber item) {
            // A group shows the users icon, a user the user icon, and anything else the mail icon.
            return new HiDpiIcon(URLS.createURL(item.isGroup() ? "icon:t16/users.png"
                    : item.isUser() ? "icon:t16/user.png" : "icon:t16/mail.png"));
        }

        @Override
        public String getDescription(MTSubscriber item) {
            // Groups show no e-mail line.
            return item.isGroup() ? null : item.getEmail();
        }

        @Override
        public boolean isEditable(MTSubscriber item) {
            return false;
        }

        @Override
        public boolean isRemovable(MTSubscriber item) {
            return false;
        }
    }
}
