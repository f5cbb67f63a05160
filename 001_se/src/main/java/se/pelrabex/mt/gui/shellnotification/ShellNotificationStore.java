package se.pelrabex.mt.gui.shellnotification;

import galvovan.gui.MainFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;

public class ShellNotificationStore {
    private final Shell shell;

    public enum StateAction {
        NOTE_ADDED,
        NOTE_REMOVED
    }

    private final List<ShellNotification> unread = new ArrayList<>();
    private final List<BiConsumer<StateAction, ShellNotification>> listeners = new ArrayList<>();
    private final List<ShellNotificationWindow> showingNotifications = new ArrayList<>();

    public ShellNotificationStore(Shell shell) {
        super();
        this.shell = shell;
    }

    /**
     * push and poll both work on the head of the deque, so this is a depth-first search in which
     * later children are visited before earlier siblings. The first JTabbedPane reached wins. If
     * there is none, the result is empty and the caller shows no window.
     */
    private Optional<JComponent> findSuitablePane(Container root) {
        Deque<Container> queue = new ArrayDeque<>();
        queue.push(root);
        while (!queue.isEmpty()) {
            Container current = queue.poll();
            if (current instanceof JTabbedPane)
                return Optional.of((JTabbedPane)current);
            for (Component child : current.getComponents())
                if (child instanceof Container)
                    queue.push((Container)child);
        }
        return Optional.empty();
    }

    /**
     * One shared listener for every tracked window. It unhooks itself and drops the window from
     * the list, so the next notification stacks against the windows still open.
     */
    private final WindowAdapter showingNotificationWinsClosedListener = new WindowAdapter() {
        public void windowClosed(WindowEvent e) {
            e.getWindow().removeWindowListener(this);
            showingNotifications.remove((ShellNotificationWindow)e.getWindow());
        }
    };

    /**
     * A notification whose id matches a window still on screen is ignored completely: it is not
     * added to unread and no listener is told. Once that window closes, the same id is accepted
     * again.
     */
    public void incomingMessage(ShellNotification notification) {
        if (showingNotifications.stream().map(ShellNotificationWindow::getNotification).anyMatch(n -> n.getId().equals(notification.getId())))
            return;
        if (notification.isShowAsUnread())
            unread.add(notification);

        // Right-hand margin in pixels: 20 inside a MainFrame, 10 otherwise.
        int baseOffset = shell.getShellFrame() instanceof MainFrame ? 20 : 10;

        findSuitablePane(shell.getShellFrame().getContentPane()).ifPresent(relativeComponent -> {
            java.awt.Point offset;
            if (showingNotifications.isEmpty())
                offset = new Point(0, baseOffset);
            else
                offset = showingNotifications.get(showingNotifications.size() - 1).offset();
            // All stacked windows keep the same right margin, whatever the previous window's
            // width.
            offset.x = baseOffset;
            Optional<ShellNotificationWindow> winMaybe = ShellNotificationWindow.showFor(
                notification, shell.getShellFrame(), offset, relativeComponent, Duration.ofMillis(notification.getDuration()));
            winMaybe.ifPresent(win -> {
                win.addWindowListener(showingNotificationWinsClosedListener);
                showingNotifications.add(win);
            });
        });

        // Listeners get NOTE_ADDED even when the note is not kept as unread and even when no
        // window could be shown.
        listeners.stream().forEach(listener -> listener.accept(StateAction.NOTE_ADDED, notification));
    }

    public void markAsRead(ShellNotification notification) {
        // NOTE_REMOVED is sent even if the notification was not in the unread list.
        unread.remove(notification);
        listeners.stream().forEach(listener -> listener.accept(StateAction.NOTE_REMOVED, notification));
    }

    public boolean hasNoteOfCategory(ShellNotification.Category c) {
        // Categories are compared by identity.
        return unread.stream().filter(note -> note.getCategory() == c).findAny().isPresent();
    }

    public List<ShellNotification> filter(ShellNotification.Category c) {
        return unread.stream().filter(note -> note.getCategory() == c).collect(Collectors.toList());
    }

    public List<ShellNotification> getAll() {
        // A copy, so callers cannot change the store's list.
        return new ArrayList<>(unread);
    }

    public void clear() {
        // Listeners are not notified, and windows already on screen stay open.
        unread.clear();
    }

    public boolean isEmpty() {
        return unread.isEmpty();
    }

    public void addStateListener(BiConsumer<StateAction, ShellNotification> listener) {
        this.listeners.add(listener);
    }

    public void removeStateListener(BiConsumer<StateAction, ShellNotification> listener) {
        this.listeners.remove(listener);
    }
}
