/*
 * Defines a full user with server and per-repository privileges, checks on them, settings and
 * save, and nests two Swing icons and the ServerPrivilege enum. NoAvatarIcon draws a gray circle
 * with the user's initials. RoundAvatarIcon decodes Base64 image data once when it is built and
 * clips it into a circle, or paints a light gray disc when the data cannot be read. Both icons use
 * their size as width and height.
 */
package se.pelrabex.extensions.store;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.imageio.ImageIO;
import javax.swing.Icon;

/**
 * A user of the server, with repository and server privileges and personal settings.
 */
public interface MTUser extends MTUserHeader {

    void addPrivilege(MTUser.ServerPrivilege priv);

    void addPrivilege(MTRepository repository, MTUserHeader.RepositoryPrivilege priv);

    MTUser expand() throws MTAccessException;

    Optional<String> getGlobalID();

    Set<String> getGroups();

    default String getSetting(String key) {
        throw new UnsupportedOperationException();
    }

    /**
     * Unless overridden, the user name is the same string as getUserId.
     */
    default String getUserName() {
        return getUserId();
    }

    /**
     * Four overloads: with or without a repository, and with the privileges as a collection or as
     * varargs.
     */
    boolean hasPrivileges(Collection<MTUserHeader.RepositoryPrivilege> privileges);

    boolean hasPrivileges(MTUserHeader.RepositoryPrivilege... privileges);

    boolean hasPrivileges(MTRepositoryHeader repository, Collection<MTUserHeader.RepositoryPrivilege> privileges);

    boolean hasPrivileges(MTRepositoryHeader repository, MTUserHeader.RepositoryPrivilege... privileges);

    boolean hasPrivilegesInAnyRepository(MTUserHeader.RepositoryPrivilege... privileges);

    boolean hasServerPrivileges(MTUser.ServerPrivilege... privileges);

    boolean hasServerPrivileges(Collection<MTUser.ServerPrivilege> privileges);

    boolean isAdmin();

    void removePrivilege(MTUser.ServerPrivilege priv);

    void removePrivilege(MTRepository repository, MTUserHeader.RepositoryPrivilege priv);

    void save() throws MTAccessException;

    void setFirstName(String firstName);

    void setLastName(String lastName);

    /**
     * A round placeholder avatar showing the initials of the user.
     */
    public static class NoAvatarIcon implements Icon {

        private static final Color BACKGROUND = new Color(0x9E9E9E);

        private final String initials;
        private final int size;

        public NoAvatarIcon(String firstName, String lastName, int size) {
            // Each name gives at most one uppercase letter, so 'ada' and 'lovelace' give 'AL', and
            // a null or blank first name with 'Smith' gives just 'S'.
            this.initials = initial(firstName) + initial(lastName);
            this.size = size;
        }

        public NoAvatarIcon(MTUserHeader user, int size) {
            this(user.getFirstName(), user.getLastName(), size);
        }

        private static String initial(String name) {
            String trimmed = name == null ? "" : name.trim();
            return trimmed.isEmpty() ? "" : trimmed.substring(0, 1).toUpperCase();
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Works on a copy so the hints, color and font set below do not leak to the caller;
            // the finally block disposes it on every path.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2.setColor(BACKGROUND);
                g2.fillOval(x, y, size, size);
                g2.setColor(Color.WHITE);
                g2.setFont(g2.getFont().deriveFont(Font.BOLD, size * 0.42f));
                FontMetrics fm = g2.getFontMetrics();
                // Centers the text horizontally with integer division: size 24 and a text width of
                // 14 give x + 5.
                int textX = x + (size - fm.stringWidth(initials)) / 2;
                // Places the baseline so the line box is centered vertically: size 24, height 13
                // and ascent 10 give y + 5 + 10 = y + 15.
                int textY = y + (size - fm.getHeight()) / 2 + fm.getAscent();
                g2.drawString(initials, textX, textY);
            } finally {
                g2.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            return size;
        }

        @Override
        public int getIconHeight() {
            return size;
        }
    }

    /**
     * An avatar image, given as Base64 encoded image data, painted scaled into a
     * circle. Data that cannot be decoded paints an empty circle.
     */
    public static class RoundAvatarIcon implements Icon {

        private final int size;
        private final BufferedImage image;

        public RoundAvatarIcon(int size, String imageData) {
            this.size = size;
            // Decoding happens once here, so painting never repeats it; image stays null when the
            // data cannot be read.
            this.image = decode(imageData);
        }

        private static BufferedImage decode(String imageData) {
            String data = imageData;
            // Strips a data URI header, so 'data:image/png;base64,AAAA' becomes 'AAAA'; text
            // without the 'data:' start is used as is. imageData must not be null.
            int comma = data.indexOf(',');
            if (data.startsWith("data:") && comma >= 0) {
                data = data.substring(comma + 1);
            }
            try {
                // The MIME decoder skips line breaks and other characters outside the Base64
                // alphabet; ImageIO.read returns null when no reader knows the format, which also
                // leaves the icon empty.
                byte[] bytes = Base64.getMimeDecoder().decode(data);
                return ImageIO.read(new ByteArrayInputStream(bytes));
            } catch (IllegalArgumentException | IOException ex) {
                Logger.getLogger(RoundAvatarIcon.class.getName()).log(Level.WARNING, "Unreadable avatar image", ex);
                return null;
            }
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                Ellipse2D circle = new Ellipse2D.Float(x, y, size, size);
                // Without an image, a light gray disc is painted; the return still passes through
                // finally, which disposes the copy.
                if (image == null) {
                    g2.setColor(Color.LIGHT_GRAY);
                    g2.fill(circle);
                    return;
                }
                // Clips to the circle, then scales the whole image into the size-by-size square,
                // so a non-square image is stretched.
                g2.clip(circle);
                g2.drawImage(image, x, y, size, size, null);
            } finally {
                g2.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            return size;
        }

        @Override
        public int getIconHeight() {
            return size;
        }
    }

    /**
     * Server-wide privileges of a user, stored together as a bit mask.
     */
    public enum ServerPrivilege {
        ;

        private final long bit;
        private final boolean adminPrivilege;

        ServerPrivilege(long bit, boolean adminPrivilege) {
            this.bit = bit;
            this.adminPrivilege = adminPrivilege;
        }

        public long bit() {
            return bit;
        }

        /**
         * An admin privilege is held by every server administrator.
         */
        public boolean isAdminPrivilege() {
            return adminPrivilege;
        }
    }
}
