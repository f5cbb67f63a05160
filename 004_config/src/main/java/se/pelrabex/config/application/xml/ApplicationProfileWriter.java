/*
 * Writes an ApplicationProfile as XML under a PROFILE root element in the profile namespace, and
 * the profile's own writeXML fills in the body. validateOutput checks the produced XML by parsing
 * it again with ApplicationProfileParser. Any SAX, parser configuration or IO failure from that
 * parse reaches the caller.
 */
package se.pelrabex.config.application.xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import se.pelrabex.config.application.ApplicationProfile;
import se.pelrabex.config.xml.XmlConstructor;

public class ApplicationProfileWriter extends XmlConstructor<ApplicationProfile>
{

    public ApplicationProfileWriter(OutputStream outputStream)
    {
        super(outputStream, ApplicationSetting.PROFILE, "http://www.2c8.com/ns/profile");
    }

    public ApplicationProfileWriter(File fOutputProfile) throws FileNotFoundException
    {
        // The file stream opens here, so FileNotFoundException surfaces before the superclass is
        // set up.
        this(new FileOutputStream(fOutputProfile));
    }

    @Override
    protected void createChildren(ApplicationProfile preferences, Element parent)
    {
        preferences.writeXML(document, parent);
    }

    @Override
    protected void validateOutput(InputStream in) throws SAXException, ParserConfigurationException, IOException
    {
        // Validate this by loading it into an application profile parser.
        new ApplicationProfileParser(in);
    }
}
