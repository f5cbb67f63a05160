package se.pelrabex.extensions.publish;

import java.awt.image.BufferedImage;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * Field content that is a link to an image written with the publication.
 */
public interface ImageLinkFieldContent extends FieldContent {

    @Override
    default String getContentID() {
        return "image-link";
    }

    /**
     * @return the key of the icon among the provider's content icons
     */
    String getIcon();

    boolean openInNewWindow();

    String getTitle(MTLanguage language);

    /**
     * @return the file name the image is written under for the language
     */
    String getImageName(MTLanguage language);

    BufferedImage getImage(MTLanguage language);
}
