package galvovan.gui.objectinfo;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.auth.UserAvatar;

/**
 * The picture of the signed-in user, in the size of the status bar. It is empty while no picture
 * is available.
 */
public class StatusAvatarIcon implements Icon {

    private static final int SIZE = 24;

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Icon avatar = getAvatar();
        if (avatar != null) {
            avatar.paintIcon(c, g, x + (SIZE - avatar.getIconWidth()) / 2, y + (SIZE - avatar.getIconHeight()) / 2);
        }
    }

    @Override
    public int getIconWidth() {
        return SIZE;
    }

    @Override
    public int getIconHeight() {
        return SIZE;
    }

    private static Icon getAvatar() {
        UserAvatar avatar = ExtensionFramework.getService(UserAvatar.class);
        return avatar == null ? null : avatar.icon(UserAvatar.AvatarSize.SIZE_24);
    }
}
