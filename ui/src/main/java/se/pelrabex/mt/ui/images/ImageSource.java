package se.pelrabex.mt.ui.images;

import java.net.URL;

import javax.swing.JComponent;

/**
 * A source of images in an image chooser, for example the images of a repository. Each source
 * is one page of the chooser.
 */
public interface ImageSource {

    /**
     * @return the name of the page of this source
     */
    String getSourceName();

    /**
     * @return the component of the page
     */
    JComponent getUIComponent();

    /**
     * @return the chosen image, or null for none
     */
    URL getSelectedImage();

    /**
     * @param imageURL the image to mark as chosen, or null to clear the choice
     */
    void setSelectedImage(URL imageURL);

    /**
     * @return true if the choice on this page can be confirmed
     */
    boolean isInputValid();

    /**
     * Frees what the source holds, such as listeners; called when the chooser closes.
     */
    void dispose();
}
