/*
 * Parses application profile XML into an ApplicationProfile by supplying profile-specific pieces
 * to the shared DefaultParser. init sets PROFILE as the root setting and ProfileHandler as the
 * root handler, and getSchema supplies /profile.xsd. getCurrentVersion gives the target version,
 * and getUpdateFactory gives the ProfileUpdateFactory chain of XSLT migrations. readProfileVersion
 * runs a separate SAX pass that reads only the profile element's version attribute and aborts the
 * parse once it has that value. main parses a bundled sample profile and writes it back out as XML
 * on standard output.
 */
package se.pelrabex.config.application.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import se.pelrabex.config.application.ApplicationProfile;
import se.pelrabex.config.application.update.ProfileUpdateFactory;
import se.pelrabex.config.xml.DefaultParser;
import se.pelrabex.config.xml.UpdateFactory;
import se.pelrabex.mt.tools.Version;

public class ApplicationProfileParser extends DefaultParser<ApplicationProfile>
{
    private static final String SCHEMA_SOURCE = "/profile.xsd";
    /**
     * Overwritten by every startElement call this parser receives, so it holds the attribute from
     * the most recent element.
     */
    private Version version;

    public static void main( String[] args )
    {
        InputStream in = null;
        try
        {
            in = ApplicationProfileParser.class.getResourceAsStream("/profile_multiple_servers.xml");
            ApplicationProfileParser m = new ApplicationProfileParser(in);
            ApplicationProfileWriter xml = new ApplicationProfileWriter(System.out);
            // Round trip: the parsed root preference is handed straight to the writer.
            xml.createOutput(m.getRootPreference());
        }
        catch (SAXException ex)
        {
            Logger.getLogger(ApplicationProfileParser.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (ParserConfigurationException ex)
        {
            Logger.getLogger(ApplicationProfileParser.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (IOException ex)
        {
            Logger.getLogger(ApplicationProfileParser.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {

            try
            {
                in.close();
            }
            catch (IOException ex)
            {
                Logger.getLogger(ProfileHandler.class.getName()).log(Level.SEVERE, null, ex);
            }

        }
    }

    public ApplicationProfileParser(InputStream itsInputStream) throws SAXException, ParserConfigurationException, IOException
    {
        super(itsInputStream);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        super.startElement(uri, localName, qName, attributes);
        // Runs for each element, not only the root, because super.startElement is called first and
        // the attribute is read every time.
        version = Version.valueOf(attributes.getValue(ApplicationSetting.VERSION.getCode()));
    }

    @Override
    protected void init()
    {
        rootSetting = ApplicationSetting.PROFILE;
        // ProfileHandler shares the inherited stackHelper, which the nested handlers use.
        rootHandler = new ProfileHandler(stackHelper, rootSetting);
    }

    @Override
    protected InputStream getSchema()
    {
        return ApplicationProfileParser.class.getResourceAsStream(SCHEMA_SOURCE);
    }

    @Override
    protected Version readProfileVersion(InputStream stream) throws SAXException, ParserConfigurationException, IOException
    {
        ReadVersionHandler handler = null;
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        // DTD validation stays off; checking comes from the version schema attached below.
        spf.setValidating(false);
        // Do not resolve external entities in the profile
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
        InputStream xsdStream = null;
        try
        {
            xsdStream = ApplicationProfileParser.class.getResourceAsStream("/profile-version.xsd");
            // Parse the schema file
            spf.setSchema(schemaFactory.newSchema(new StreamSource(xsdStream)));
            SAXParser sp = spf.newSAXParser();
            handler = new ReadVersionHandler();
            // The handler throws TerminatedSAXException at the profile element, so if parse
            // returns normally no profile element was seen and the method falls through to return
            // null.
            sp.parse(stream, handler);
        }
        catch(TerminatedSAXException ex)
        {
            // The expected exit. For example, a document starting <profile version="3"> yields
            // Version.valueOf("3"), and parsing stops at that start tag.
            return handler.getVersion();
        }
        finally
        {
            // Closes the schema stream on every path out of the try, including the early return
            // from the catch.
            if(xsdStream != null)
            {
                xsdStream.close();
            }
        }
        return null;
    }

    @Override
    protected Version getCurrentVersion()
    {
        return ApplicationProfile.VERSION;
    }

    @Override
    protected UpdateFactory getUpdateFactory()
    {
        return new ProfileUpdateFactory();
    }

    /**
     * Matches the element by qualified name, so a prefixed name such as p:profile does not match.
     * When the name matches, it stores the version attribute and throws to abort the parse.
     */
    private class ReadVersionHandler extends DefaultHandler
    {
        private Version version;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            super.startElement(uri, localName, qName, attributes);
            if(qName.equals("profile"))
            {
                version = Version.valueOf(attributes.getValue("version"));
                throw new TerminatedSAXException();
            }
        }

        public Version getVersion()
        {
            return version;
        }
    }

    /**
     * Marker exception that only stops the version pass early; readProfileVersion catches it as
     * the success case.
     */
    private class TerminatedSAXException extends SAXException
    {

    }
}
