/*
 * Sets up a namespace-aware SAX parser that validates against a supplied schema and uses this
 * object as both content and error handler. When the root profile element starts, it pushes a
 * RepositoryProfileHandler bound to the destination profile. At endDocument that handler fills the
 * profile, the name and UUID taken from the root are set, and every to-recommendation is checked
 * against the profile's available relation types. The two read methods use small handlers that
 * throw TerminatedSAXException at the root element, stopping the parse early and returning the one
 * captured value.
 */
package se.pelrabex.config.repository.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import se.pelrabex.config.repository.FromRecommendation;
import se.pelrabex.config.repository.ModelObjectTypes;
import se.pelrabex.config.repository.Recommendations;
import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.config.repository.RepositoryConfigurationImpl;
import se.pelrabex.config.repository.RepositoryConfigurationWriter;
import se.pelrabex.config.repository.SymbolSize;
import se.pelrabex.config.repository.ToRecommendation;
import se.pelrabex.config.xml.StackContentHandlerHelper;
import se.pelrabex.mt.tools.Version;

/**
 * A parser for repository profile XML documents. 
 * Parses an XML repository profile to a RepositoryConfigurationImpl.
 */
public class RepositoryProfileParser extends DefaultHandler implements ErrorHandler {

    /**
     * This schema language URI is passed to SchemaFactory.newInstance to select W3C XML Schema.
     */
    private static final String W3C_XML_SCHEMA =
            "http://www.w3.org/2001/XMLSchema";

    /**
     * inputStream and profile are set only by the two-argument constructor; parseSAX and
     * endDocument need both, so the no-argument constructor suits only the readConfiguration
     * methods.
     */
    private InputStream inputStream;
    private StackContentHandlerHelper stackHelper;
    /**
     * This is set only at the root profile start tag, and endDocument needs it to be set by then.
     */
    private RepositoryProfileHandler profileHandler;
    private RepositoryConfigurationImpl profile;
    /**
     * These hold root attributes until endDocument copies name and UUID into the profile.
     */
    private String profileName;
    private String uuid;
    private Version version;

    /**
     * Operating Constructor
     * 
     * @param inputStream to parse in
     * @param prefProfile destination RepositoryConfigurationImpl
     */
    public RepositoryProfileParser(InputStream inputStream,
            RepositoryConfigurationImpl prefProfile) {
        this.inputStream = inputStream;
        this.profile = prefProfile;
    }

    /**
     * Operating Constructor
     */
    public RepositoryProfileParser() {
    }

    /**
     * Parses the input stream into the profile, validating against the given schema.
     * 
     * @param schemaUrl stream of the schema to validate against
     * @throws SAXException
     * @throws ParserConfigurationException
     * @throws IOException
     */
    public void parseSAX(InputStream schemaUrl) throws SAXException,
            ParserConfigurationException, IOException {

        SAXParserFactory spf = SAXParserFactory.newInstance();
        // Validation comes from the schema set below; DTD validation stays off.
        spf.setNamespaceAware(true);
        spf.setValidating(false);
        // These two standard SAX features stop the parser from loading external general and
        // parameter entities.
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        SchemaFactory schemaFactory =
                SchemaFactory.newInstance(W3C_XML_SCHEMA);
        // The schema is compiled from the given stream, and a schema that cannot be built throws
        // SAXException before any parsing starts.
        spf.setSchema(schemaFactory.newSchema(new StreamSource(schemaUrl)));

        SAXParser sp = spf.newSAXParser();
        
        // The helper is tied to this SAX parser and gets this object pushed first, so this object
        // sits below the profile handler pushed in startElement.
        stackHelper = new StackContentHandlerHelper(sp);
        stackHelper.push(this);
        
        // Passing this as a DefaultHandler also makes it the error handler, so schema errors reach
        // error() and abort the parse.
        sp.parse(inputStream, this);
    }

    /** {@inheritDoc} */
    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        // Only the root profile element creates and pushes the handler bound to the destination
        // profile.
        if (qName.equals(RepositorySetting.REPOSITORY_PROFILE.getCode())) {
            profileHandler = new RepositoryProfileHandler(stackHelper, profile);
            stackHelper.push(profileHandler);
        }
        
        // The root's name, UUID and version attribute keys are looked up on the element being
        // started; getValue gives null for an attribute that element lacks.
        profileName = attributes.getValue(
                RepositorySetting.REPOSITORY_PROFILE_NAME_ATTR.getCode());
        
        uuid = attributes.getValue(
                RepositorySetting.REPOSITORY_PROFILE_UUID_ATTR.getCode());
        
        version = Version.valueOf(attributes.getValue(
                RepositorySetting.REPOSITORY_PROFILE_VERSION_ATTR.getCode()));
    }

    /** {@inheritDoc} */
    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        super.endElement(uri, localName, qName);
    }
    
    /** {@inheritDoc} */
    @Override
    public void endDocument() throws SAXException {
        // This runs once the whole document has been read. The profile handler ignores this
        // argument, fills its bound profile, and runs first so recommendations are complete before
        // they are checked below.
        profileHandler.createImpl(profile);
        profile.setName(profileName);
        profile.setUuid(uuid);
        
        // Each to-recommendation is given the full set of relation types available in the profile
        // to validate its relations against.
        Set<String> availableRelations = profile.getAvailableRelationTypes();
        for (FromRecommendation from : profile.getRecommendations().getRecommendations()) {
            for (ToRecommendation to : from.getRecommendations()) {
                to.validateRelations(availableRelations);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void error(SAXParseException ex) throws SAXException {
        // Rethrowing turns recoverable errors, such as schema validation failures, into a failed
        // parse.
        throw ex;
    }

    /** {@inheritDoc} */
    @Override
    public void warning(SAXParseException ex) {
        // Warnings are only logged, at SEVERE level, and parsing continues.
        Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
    }

    /**
     * Reads only the name of the repository profile, stopping at the root element.
     * 
     * @param stream the profile XML
     * @return the profile name, or null if no profile element was found
     * @throws SAXException
     * @throws ParserConfigurationException
     * @throws IOException
     */
    public String readConfigurationName(InputStream stream) throws
            SAXException, ParserConfigurationException, IOException {
        // The parser setup matches parseSAX, but validates against the repository.xsd classpath
        // resource located through RepositoryConfigurationFactory's class.
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        spf.setValidating(false);
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        SchemaFactory schemaFactory =
                SchemaFactory.newInstance(W3C_XML_SCHEMA);
        // The handler is declared outside the try so the catch block can read the name captured
        // before the abort.
        ReadNameHandler handler = null;
        try {
            spf.setSchema(schemaFactory.newSchema(
                    RepositoryConfigurationFactory.class.getResource("/repository.xsd")));
            SAXParser sp = spf.newSAXParser();
            handler = new ReadNameHandler();
            sp.parse(stream, handler);
            return null;
        } catch (TerminatedSAXException ex) {
            // The handler threw at the root start tag, so it has already read the name attribute,
            // which is still null if the attribute is absent.
            return handler.getName();
        }
    }

    /**
     * Captures the profile name and aborts parsing.
     */
    private class ReadNameHandler extends DefaultHandler {

        private String name;

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);

            // This matches the literal qualified name, so a prefixed root such as
            // p:repository-profile is not recognised.
            if (qName.equals("repository-profile")) {
                this.name = attributes.getValue("name");
                throw new TerminatedSAXException();
            }
        }

        public String getName() {

            return name;
        }
    }

    /**
     * Reads only the version of the repository profile, stopping at the root element.
     * 
     * @param stream the profile XML
     * @return the profile version, or null if no profile element was found
     * @throws SAXException
     * @throws ParserConfigurationException
     * @throws IOException
     */
    public Version readConfigurationVersion(InputStream stream)
            throws SAXException, ParserConfigurationException, IOException {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        spf.setValidating(false);
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        SchemaFactory schemaFactory =
                SchemaFactory.newInstance(W3C_XML_SCHEMA);
        ReadVersionHandler handler = null;
        try {
            
            // The version check uses its own repository-version.xsd schema, loaded with
            // getResourceAsStream, rather than repository.xsd.
            InputStream xsdStream = RepositoryProfileParser.class.getResourceAsStream("/repository-version.xsd");
            spf.setSchema(schemaFactory.newSchema(
                    new StreamSource(xsdStream)));
            
            SAXParser sp = spf.newSAXParser();
            handler = new ReadVersionHandler();
            sp.parse(stream, handler);
            return null;
        } catch (TerminatedSAXException ex) {
            // This uses the same early-stop pattern as readConfigurationName: the version was
            // parsed from the root's version attribute before the throw.
            return handler.getVersion();
        }
    }

    /**
     * Captures the profile version and aborts parsing.
     */
    private class ReadVersionHandler extends DefaultHandler {
        private Version version;
        
        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);

            if (qName.equals("repository-profile")) {
                // Version.valueOf runs before the throw, so an exception from it propagates
                // instead of TerminatedSAXException.
                this.version = Version.valueOf(attributes.getValue("version"));
                throw new TerminatedSAXException();
            }
        }

        public Version getVersion() {
            return version;
        }
    }

    /**
     * Thrown to stop parsing once the wanted value has been read.
     */
    private class TerminatedSAXException extends SAXException {
    }

    /**
     * This demonstration entry point loads the repository-example.xml resource through
     * RepositoryConfigurationFactory and writes it back to standard output with
     * RepositoryConfigurationWriter. It then prints a summary of the loaded settings.
     */
    public static void main(String[] args) throws Exception {
        InputStream in = null;
        RepositoryConfigurationImpl profile = null;
        try {
            in = RepositoryProfileParser.class.getResourceAsStream("/repository-example.xml");
            profile = RepositoryConfigurationFactory.loadWritableConfiguration(in);
            profile.getRecommendations().getRecommendation("process", "textobject");
            RepositoryConfigurationWriter writer = new RepositoryConfigurationWriter(System.out);
            writer.createOutput(profile);
        } finally {
            // The stream is closed before the summary is printed; a failure while closing is
            // logged and does not stop the summary.
            try {
                in.close();
            } catch (IOException ex) {
                Logger.getLogger(RepositoryProfileParser.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        // The summary is skipped when loading returned no profile.
        if (profile != null) {
            System.out.println("Profile '" + profile.getName() + "':");
            
            System.out.println("\tReference ID: " + profile.isReferenceID());
            System.out.println("\tLanguage: " + profile.isLanguage());
            System.out.println("\tRevisions: " + profile.isRevisions());
            System.out.println("\tObject types (" + (profile.isObjectTypesInclusive() ? "inclusive" : "exclusive") + "):");
            for (String s : profile.getObjectTypes()) {
                System.out.println("\t\t" + s);
            }
            
            System.out.println("\tRelation types (" + (profile.isRelationTypesInclusive() ? "inclusive" : "exclusive") + "):");
            for (String s : profile.getRelationTypes()) {
                System.out.println("\t\t" + s);
            }
            
            System.out.println("\tModel types (" + (profile.isModelTypesInclusive() ? "inclusive" : "exclusive") + "):");
            for (String s : profile.getModelTypes()) {
                System.out.println("\t\t" + s);
            }
            
            System.out.println("\tModel rules: ");
            for (ModelObjectTypes rule : profile.getObjectTypesPerModel()) {
                System.out.println("\t\t" + rule.getModelType() + " (" + (rule.isInclusive() ? "inclusive" : "exclusive") + "):");
                for (String obj : rule.getObjectTypes()) {
                    System.out.println("\t\t\t" + obj);
                }
            }
            
            Recommendations r = profile.getRecommendations();
            System.out.println("\tRecommendations, are force: " + (r.isForced() ? "yes" : "no"));
            // The output is printed as a tree: each from symbol, its to symbols, and each target's
            // default and allowed relations.
            for (FromRecommendation fromRec : r.getRecommendations()) {
                System.out.println("\t\tFrom: " + fromRec.getFromSymbol());
                for (ToRecommendation toRec : fromRec.getRecommendations()) {
                    System.out.println("\t\t\tTo: " + toRec.getToSymbol());
                    System.out.println("\t\t\t\tDefault: " + toRec.getDefaultRelation());
                    System.out.println("\t\t\t\tEdges: ");
                    for (String s : toRec.getAllowedRelations(false)) {
                        System.out.println("\t\t\t\t" + s);
                    }
                }
            }
            
            System.out.println("\tFont editing rules:");
            System.out.println("\t\tCan edit labels: " + profile.isLabelFontEditingOn());
            System.out.println("\t\tCan edit documents: " + profile.isDocumentFontEditingOn());
            System.out.println("\t\tCan edit descriptions: " + profile.isDescriptionFontEditingOn());
            
            System.out.println("\tColor profile rules:");
            System.out.println("\t\tCan create: " + profile.canCreateColors());
            System.out.println("\t\tCan edit: " + profile.canEditColors());
            System.out.println("\t\tCan change: " + profile.canChangeColors());
            
            System.out.println("\tSymbol sizes: ");
            // For each symbol size it prints whether the size can change and what its default
            // width and height are.
            for (SymbolSize size : profile.getSymbolSizes()) {
                System.out.println("\t\tType: " + size.getSymbol() + " can " + (size.isEditable() ? "" : "not ") + "change size.");
                System.out.println("\t\tDefault size: [" + size.getWidth() + ", " + size.getHeight() + "]");
            }
            
        }
    }
}
