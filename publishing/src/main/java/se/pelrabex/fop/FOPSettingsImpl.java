/*
 * Holds the document metadata and base URL of one formatting run in plain fields that the setters
 * fill before the settings are handed on, while the remaining getters return fixed values.
 */
package se.pelrabex.fop;

import java.util.Date;

import javax.xml.transform.URIResolver;

import se.pelrabex.extensions.fop.FOPSettings;

/**
 * Settings of one formatting run. Only author, title and base URL can be set; every other value
 * is left to the processor's default.
 */
public class FOPSettingsImpl implements FOPSettings {

    /**
     * Author, title and base URL stay null until their setters are called, and each setter
     * replaces the value without checking it.
     */
    private String author;
    private String title;
    private String baseURL;

    @Override
    public String getAuthor() {
        return author;
    }

    @Override
    public void setAuthor(String author) {
        this.author = author;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getBaseURL() {
        return baseURL;
    }

    @Override
    public void setBaseURL(String baseURL) {
        this.baseURL = baseURL;
    }

    @Override
    public Date getCreationDate() {
        return null;
    }

    @Override
    public String getCreator() {
        return null;
    }

    @Override
    public String getKeywords() {
        return null;
    }

    @Override
    public String getProducer() {
        return null;
    }

    @Override
    public String getSubject() {
        return null;
    }

    /**
     * Returns -1 rather than null because the return type is a primitive float.
     */
    @Override
    public float getTargetResolution() {
        return -1;
    }

    @Override
    public URIResolver getURIResolver() {
        return null;
    }
}
