/*
 * Describes a stored image that can be named, read as a BufferedImage or bytes, replaced, saved
 * and removed.
 */
package se.pelrabex.extensions.store;

import java.awt.image.BufferedImage;

/**
 * An image stored in a repository.
 */
public interface MTImage {

    Long getID();

    /**
     * Gives the image as a BufferedImage. getImageDataAsBytes gives the same data in byte form.
     */
    BufferedImage getImageData();

    byte[] getImageDataAsBytes();

    String getName();

    String getUUID();

    void remove();

    void save();

    void setImageData(BufferedImage image);

    void setName(String name);

    void setUuid(String uuid);
}
