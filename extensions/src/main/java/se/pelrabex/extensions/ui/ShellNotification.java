package se.pelrabex.extensions.ui;

import java.util.UUID;

/**
 * A message that the shell shows for a while and may keep among the unread ones.
 */
public class ShellNotification {

    public enum Category {
        INFO,
        WARN
    }

    /**
     * How long a notification is shown unless told otherwise, in milliseconds.
     */
    private static final long DEFAULT_DURATION = 16000;

    private final String id = UUID.randomUUID().toString();
    private final Category category;
    private final String title;
    private final String message;
    private final boolean showAsUnread;
    private final long duration;

    private ShellNotification(Category category, String title, String message, boolean showAsUnread,
            long duration) {
        this.category = category;
        this.title = title;
        this.message = message;
        this.showAsUnread = showAsUnread;
        this.duration = duration;
    }

    /**
     * A notification kept as unread and shown for the default time.
     */
    public static ShellNotification newShellNotification(Category category, String title, String message) {
        return new ShellNotification(category, title, message, true, DEFAULT_DURATION);
    }

    /**
     * @param showAsUnread whether the notification is kept among the unread ones
     * @param duration     how long it is shown in milliseconds; 0 until closed, negative not at all
     */
    public static ShellNotification newShellNotification(Category category, String title, String message,
            boolean showAsUnread, long duration) {
        return new ShellNotification(category, title, message, showAsUnread, duration);
    }

    public String getId() {
        return id;
    }

    public Category getCategory() {
        return category;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public boolean isShowAsUnread() {
        return showAsUnread;
    }

    public long getDuration() {
        return duration;
    }
}
