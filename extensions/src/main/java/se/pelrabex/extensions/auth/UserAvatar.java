package se.pelrabex.extensions.auth;

import javax.swing.Icon;

/**
 * The picture of the signed-in user.
 */
public interface UserAvatar {

    public enum AvatarSize {
        SIZE_24,
        SIZE_48,
        SIZE_64,
        SIZE_256
    }

    /**
     * @return the picture as base64-encoded image data
     */
    String base64(AvatarSize size);

    Icon icon(AvatarSize size);
}
