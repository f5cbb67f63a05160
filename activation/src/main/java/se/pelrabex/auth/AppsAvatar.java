package se.pelrabex.auth;

import javax.swing.Icon;

/**
 * The picture of the signed-in user.
 */
public interface AppsAvatar {

    /**
     * @param size width and height in pixels
     * @return the picture as base64-encoded PNG data, or null when the user has none
     */
    String base64(int size);

    /**
     * @param size width and height in pixels
     * @return the picture, or null when the user has none
     */
    Icon icon(int size);
}
