/*
 * Writes a repository configuration as XML under the repository profile root element and leaves
 * the child elements to the configuration itself.
 */
package se.pelrabex.config.repository;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import se.pelrabex.config.repository.xml.RepositorySetting;
import se.pelrabex.config.xml.XmlConstructor;

public class RepositoryConfigurationWriter extends XmlConstructor<RepositoryConfigurationImpl> {

    public RepositoryConfigurationWriter(OutputStream output) {
        super(output, RepositorySetting.REPOSITORY_PROFILE, "http://www.2c8.com/ns/config");
    }

    public RepositoryConfigurationWriter(File file) throws FileNotFoundException {
        this(new FileOutputStream(file));
    }


    /**
     * Appends the configuration's own elements under the root, using the document inherited from
     * the base class.
     */
    @Override
    protected void createChildren(RepositoryConfigurationImpl preferences, Element parent) {
        preferences.writeXML(document, parent);
    }

    /**
     * Checks the written output by loading it again through the factory. Output that fails the
     * version check, an upgrade or schema validation throws here.
     */
    @Override
    protected void validateOutput(InputStream input)
            throws SAXException, ParserConfigurationException, IOException {
        RepositoryConfigurationFactory.loadWritableConfiguration(input);
    }
}
