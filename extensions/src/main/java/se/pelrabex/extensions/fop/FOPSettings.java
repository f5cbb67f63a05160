package se.pelrabex.extensions.fop;

import java.util.Date;

import javax.xml.transform.URIResolver;

/**
 * Document information and resolving settings of one formatting run. A null value, or -1 for the
 * target resolution, leaves the processor's default.
 */
public interface FOPSettings {

    String getAuthor();

    void setAuthor(String author);

    String getTitle();

    void setTitle(String title);

    /**
     * @return the URL that relative references of the input resolve against
     */
    String getBaseURL();

    void setBaseURL(String baseURL);

    Date getCreationDate();

    String getCreator();

    String getKeywords();

    String getProducer();

    String getSubject();

    /**
     * @return the resolution of bitmap output in dots per inch, or -1 for the default
     */
    float getTargetResolution();

    URIResolver getURIResolver();
}
