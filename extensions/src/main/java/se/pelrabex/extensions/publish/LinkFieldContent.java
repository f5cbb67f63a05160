package se.pelrabex.extensions.publish;

import java.net.URL;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * Field content that is a link with an icon and a title.
 */
public interface LinkFieldContent extends FieldContent {

    @Override
    default String getContentID() {
        return "link";
    }

    /**
     * @return the key of the icon among the provider's content icons
     */
    String getIcon();

    boolean isOpenInNewWindow();

    boolean isOpenInTop();

    String getTitle(MTLanguage language);

    URL getURL(MTLanguage language);
}
