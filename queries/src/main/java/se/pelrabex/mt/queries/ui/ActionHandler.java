/*
 * Builds Swing controls for the actions that query action providers offer on a result panel's
 * selected values. showActions gathers every provider's action groups into a popup menu with
 * separators between groups; updateActions gathers sidebar actions, sorts them by priority,
 * rebuilds the optional toolbar, rebinds keyboard shortcuts on the panel and passes the sorted
 * list to listeners. Lazy actions load their sub-actions through a SwingWorker and show them in a
 * menu once ready. Remote-change errors from menus and shortcuts go to the panel's handler, and
 * those from toolbar buttons to a warning dialog.
 */
package se.pelrabex.mt.queries.ui;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.mt.queries.actions.AbstractQueryAction;
import se.pelrabex.mt.ui.UIToolBar;

/**
 * Offers the actions of the query action providers on the values selected in a result panel: as a
 * context menu in the result table, and as buttons on the action toolbar. Listeners are told the
 * actions each time they change, so that sidebars can show them on toolbars of their own.
 */
public class ActionHandler {

    private static final Logger LOG = Logger.getLogger(ActionHandler.class.getName());
    /**
     * Joined with the key stroke text to make one action map key per bound shortcut.
     */
    private static final String SHORTCUT_PREFIX = "query-action-";

    private final MTStore store;
    private final QueryResultPanel panel;
    private final UIToolBar actionToolbar;
    private final Supplier<List<MTQueryActionProvider>> actionProviders;
    /**
     * Copy-on-write, so a listener may be added while updateActions is telling them.
     */
    private final List<Consumer<List<MTQueryActionProvider.QueryAction>>> listeners = new CopyOnWriteArrayList<>();
    /**
     * The key strokes bound by the last bindShortcuts call, kept so the next call can remove them
     * from the panel's input map first.
     */
    private final List<KeyStroke> shortcuts = new ArrayList<>();

    /**
     * @param actionToolbar the toolbar the actions are put on, or null for none
     */
    public ActionHandler(MTStore store, QueryResultPanel panel, UIToolBar actionToolbar,
            Supplier<List<MTQueryActionProvider>> actionProviders) {
        this.store = store;
        this.panel = panel;
        this.actionToolbar = actionToolbar;
        this.actionProviders = actionProviders;
    }

    /**
     * Puts the actions on the toolbar in the order given, which updateActions sorts by priority. A
     * lazy action opens a menu of the actions it loads.
     */
    public static void addActionsToToolbar(UIToolBar toolbar, List<MTQueryActionProvider.QueryAction> actions,
            Component invoker) {
        actions.forEach(action -> {
            // The one-element array lets the action reach the button that addRight returns only
            // after the action is built; the button gives the popup its position.
            final JButton[] button = new JButton[1];
            button[0] = toolbar.addRight(createAction(action, () -> button[0], createErrorHandler(invoker)));
        });
        // Revalidate and repaint make the new buttons appear after the toolbar's contents changed.
        toolbar.revalidate();
        toolbar.repaint();
    }

    /**
     * Listeners are told the toolbar actions after each update.
     */
    public void addActionListener(Consumer<List<MTQueryActionProvider.QueryAction>> listener) {
        listeners.add(listener);
    }

    /**
     * Shows the actions on the selected values as a menu at the point of the table, one section
     * per group of actions.
     */
    public void showActions(JTable table, Point p) {
        MTQueryActionProvider.Support support = panel.createSupport();
        List<Object> values = panel.getSelectedValues();
        JPopupMenu menu = new JPopupMenu();
        for (MTQueryActionProvider provider : actionProviders.get()) {
            for (List<MTQueryActionProvider.QueryAction> group : provider.getActions(support, values)) {
                // Empty groups are skipped so they leave no empty sections.
                if (group.isEmpty()) {
                    continue;
                }
                // A separator goes only between groups, also across providers, never first: groups
                // of 2 and 3 actions give 2 items, a separator, then 3 items.
                if (menu.getComponentCount() > 0) {
                    menu.addSeparator();
                }
                group.forEach(action -> menu.add(createMenuItem(action, table, p)));
            }
        }
        // With no actions at all no menu is shown.
        if (menu.getComponentCount() > 0) {
            menu.show(table, p.x, p.y);
        }
    }

    /**
     * Rebuilds the toolbar from the sidebar actions of the providers on the current selection,
     * binds the short cuts of the enabled actions, and tells the listeners.
     */
    public void updateActions() {
        MTQueryActionProvider.Support support = panel.createSupport();
        List<Object> values = panel.getSelectedValues();
        List<MTQueryActionProvider.QueryAction> actions = new ArrayList<>();
        // With no open workspace the list stays empty: the toolbar is cleared, shortcuts are
        // unbound and listeners get an empty list.
        if (isWorkspaceOpen()) {
            for (MTQueryActionProvider provider : actionProviders.get()) {
                // Actions of other types are kept as they are; AbstractQueryAction ones only when
                // marked as toolbar actions.
                provider.getSidebarActions(support, values).stream()
                        .filter(a -> !(a instanceof AbstractQueryAction) || ((AbstractQueryAction<?>) a).isToolbarAction())
                        .forEach(actions::add);
            }
        }
        List<MTQueryActionProvider.QueryAction> sorted = sortByPriority(actions, panel);
        if (actionToolbar != null) {
            // Cleared first, since addActionsToToolbar only appends.
            actionToolbar.removeAll();
            addActionsToToolbar(actionToolbar, sorted, panel);
        }
        bindShortcuts(sorted);
        listeners.forEach(l -> l.accept(sorted));
    }

    private boolean isWorkspaceOpen() {
        MTWorkspace ws = store.getCurrentWorkspace();
        return ws != null;
    }

    private void bindShortcuts(List<MTQueryActionProvider.QueryAction> actions) {
        // Old bindings go before new ones are added, so the shortcut of an action no longer
        // offered or now disabled stops reaching the panel's input map.
        shortcuts.forEach(ks -> panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).remove(ks));
        shortcuts.clear();
        for (MTQueryActionProvider.QueryAction action : actions) {
            // Only enabled AbstractQueryAction instances with a shortcut are bound; a disabled
            // action gets no panel binding.
            if (action instanceof AbstractQueryAction && ((AbstractQueryAction<?>) action).getShortCut() != null
                    && action.isEnabled()) {
                KeyStroke ks = ((AbstractQueryAction<?>) action).getShortCut();
                String key = SHORTCUT_PREFIX + ks;
                panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, key);
                panel.getActionMap().put(key, new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // With no mouse point, the action runs as if invoked at the panel's
                        // horizontal middle, a third of the way down.
                        Point p = new Point(panel.getWidth() / 2, panel.getHeight() / 3);
                        action.performAction(panel, p, panel.getErrorHandler(panel, p));
                    }
                });
                shortcuts.add(ks);
            }
        }
    }

    private JMenuItem createMenuItem(MTQueryActionProvider.QueryAction action, Component invoker, Point p) {
        // A lazy action becomes a submenu whose items are filled in when it first opens.
        if (action instanceof AbstractQueryAction && ((AbstractQueryAction<?>) action).isLazy()) {
            JMenu menu = new JMenu(action.getName());
            menu.setIcon(action.getIcon());
            menu.setEnabled(action.isEnabled());
            menu.setToolTipText(toolTip(action));
            menu.addMenuListener(new MenuListener() {
                private boolean loaded;

                @Override
                public void menuSelected(MenuEvent e) {
                    // The sub-actions are loaded once, the first time the menu opens.
                    if (!loaded) {
                        // The flag is set before loading starts, so reopening the menu while the
                        // worker runs does not load twice.
                        loaded = true;
                        loadLazy((AbstractQueryAction<?>) action, loadedActions -> {
                            // Loaded actions become items through this same method, so a loaded
                            // lazy action gets a submenu of its own.
                            loadedActions.forEach(a -> menu.add(createMenuItem(a, invoker, p)));
                            // Pack and revalidate let the already open popup grow to fit items
                            // added after it was shown.
                            menu.getPopupMenu().pack();
                            menu.getPopupMenu().revalidate();
                        });
                    }
                }

                @Override
                public void menuDeselected(MenuEvent e) {
                }

                @Override
                public void menuCanceled(MenuEvent e) {
                }
            });
            return menu;
        }
        JMenuItem item = new JMenuItem(new AbstractAction(action.getName(), action.getIcon()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                action.performAction(invoker, p, panel.getErrorHandler(invoker, p));
            }
        });
        item.setEnabled(action.isEnabled());
        item.setToolTipText(toolTip(action));
        if (action instanceof AbstractQueryAction) {
            // A null shortcut leaves the item with no accelerator.
            item.setAccelerator(((AbstractQueryAction<?>) action).getShortCut());
        }
        return item;
    }

    /**
     * The priority filter of the panel, when there is one, decides the priority; otherwise the
     * action's own priority does.
     */
    private static List<MTQueryActionProvider.QueryAction> sortByPriority(
            List<MTQueryActionProvider.QueryAction> actions, QueryResultPanel panel) {
        List<MTQueryActionProvider.QueryAction> result = new ArrayList<>(actions);
        // Sorted by the natural order of Priority, reversed, so the greatest comes first;
        // List.sort is stable, so equal priorities keep the providers' order.
        result.sort(Comparator.comparing((MTQueryActionProvider.QueryAction a) -> priority(a, panel)).reversed());
        return result;
    }

    private static MTQueryActionProvider.Priority priority(MTQueryActionProvider.QueryAction action,
            QueryResultPanel panel) {
        // A panel priority filter overrides each action's own priority.
        if (panel != null && panel.getPriorityFilter().isPresent()) {
            return panel.getPriorityFilter().get().getPriority(action);
        }
        return action.getPriority();
    }

    private static Action createAction(MTQueryActionProvider.QueryAction action, Supplier<JButton> button,
            MTRemoteChangeHandler errorHandler) {
        Action result = new AbstractAction("", action.getIcon()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                Component invoker = button.get();
                // The horizontal middle of the button's bottom edge.
                Point p = new Point(invoker.getWidth() / 2, invoker.getHeight());
                if (action instanceof AbstractQueryAction && ((AbstractQueryAction<?>) action).isLazy()) {
                    // Unlike the context menu, a lazy toolbar action loads its sub-actions on
                    // every click and shows a fresh popup below the button.
                    loadLazy((AbstractQueryAction<?>) action, loaded -> {
                        JPopupMenu menu = new JPopupMenu();
                        loaded.forEach(a -> {
                            JMenuItem item = new JMenuItem(new AbstractAction(a.getName(), a.getIcon()) {
                                @Override
                                public void actionPerformed(ActionEvent evt) {
                                    a.performAction(invoker, p, errorHandler);
                                }
                            });
                            item.setEnabled(a.isEnabled());
                            menu.add(item);
                        });
                        menu.show(invoker, 0, invoker.getHeight());
                    });
                } else {
                    action.performAction(invoker, p, errorHandler);
                }
            }
        };
        String toolTip = toolTip(action);
        // Falls back to the action name, since the button shows only the icon.
        result.putValue(Action.SHORT_DESCRIPTION, toolTip == null ? action.getName() : toolTip);
        result.setEnabled(action.isEnabled());
        return result;
    }

    /**
     * @return the tool tip of the action, or null when it has none
     */
    private static String toolTip(MTQueryActionProvider.QueryAction<?> action) {
        return action.getToolTip().orElse(null);
    }

    /**
     * Loads the actions of a lazy action in the background and hands them over on the event
     * thread.
     */
    private static void loadLazy(AbstractQueryAction<?> action,
            Consumer<List<? extends MTQueryActionProvider.QueryAction>> consumer) {
        new SwingWorker<List<? extends MTQueryActionProvider.QueryAction>, Void>() {
            @Override
            protected List<? extends MTQueryActionProvider.QueryAction> doInBackground() {
                // Runs off the event thread; done then hands the result over on the event thread.
                return action.loadLazyActions();
            }

            @Override
            protected void done() {
                try {
                    // get rethrows any failure of loadLazyActions; it is logged as a warning and
                    // no menu appears.
                    consumer.accept(get());
                } catch (Exception ex) {
                    LOG.log(Level.WARNING, "Could not load the actions of " + action.getName(), ex);
                }
            }
        }.execute();
    }

    /**
     * A change made by someone else is explained in a message next to the invoker.
     */
    private static MTRemoteChangeHandler createErrorHandler(Component invoker) {
        return new MTRemoteChangeHandler() {
            @Override
            public void remoteChangeException(MTRemoteChangeException exception) {
                // invokeLater shows the dialog on the event thread, whatever thread reports the
                // change.
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(invoker,
                        new QueryRemoteChangePanel(exception),
                        Babel.getInstance().getString("QueryRemoteChangePanel.title"),
                        JOptionPane.WARNING_MESSAGE));
            }
        };
    }
}
