/*
 * Parses a versioned XML document into a tree of preference objects, all within the constructor.
 * The input is first read into a DOM to drop the first checkupdates element, then written back to
 * bytes. Its version is compared with the current one: older data is upgraded through the
 * UpdateFactory and newer data is rejected. The bytes are finally parsed with SAX, with this
 * parser at the bottom of a handler stack handing control to rootHandler at the root element,
 * whose createImpl runs at the end of the document.
 */
package se.pelrabex.config.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import se.pelrabex.config.Setting;
import se.pelrabex.mt.tools.Version;
import se.pelrabex.mt.tools.file.FileUtil;

public abstract class DefaultParser<T> extends DefaultHandler {

    protected static final String W3C_XML_SCHEMA =
        "http://www.w3.org/2001/XMLSchema";
    
    /**
     * rootHandler and rootSetting must be set by init, which runs after stackHelper is created and
     * before parsing starts.
     */
    protected RootHandler<T> rootHandler;
    protected Setting rootSetting;
    protected StackContentHandlerHelper stackHelper;
    
    private final InputStream cleanInputStream;

    /**
     * Parsing happens in this constructor, so init and the other abstract methods run before any
     * subclass constructor body or field initializer; state they need cannot come from subclass
     * fields set there.
     */
    public DefaultParser(InputStream inputStream) throws SAXException, ParserConfigurationException, IOException {
        cleanInputStream = cleanInputStream(inputStream);
        parseSAX();
    }

    /**
     * Valid once construction returns, since the whole document has been parsed by then.
     */
    public T getRootPreference() {
        return rootHandler.getPreference();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes)
        throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        // Only the root element is handled here; once rootHandler is pushed, the reader delivers
        // later events to it instead of this parser.
        if (qName.equals(rootSetting.getCode())) {
            stackHelper.push(rootHandler);
        }
    }

    @Override
    public void endDocument() throws SAXException {
        // The root has no parent preference, so null is passed.
        rootHandler.createImpl(null);
    }

    @Override
    public void error(SAXParseException ex) throws SAXException {
        // Rethrowing turns recoverable parser errors into a failed parse, while warnings below are
        // only logged.
        throw ex;
    }

    @Override
    public void warning(SAXParseException ex) {
        Logger.getLogger(DefaultParser.class.getName()).log(Level.WARNING, null,
                                                        ex);
    }

    protected abstract void init();

    protected abstract InputStream getSchema();

    protected abstract Version readProfileVersion(InputStream inputStream) throws SAXException,
                                                                                  ParserConfigurationException,
                                                                                  IOException;

    protected abstract Version getCurrentVersion();

    protected abstract UpdateFactory getUpdateFactory();
    
    private void parseSAX() throws SAXException, ParserConfigurationException,
                                   IOException {
        // read the input
        byte[] data = FileUtil.readBytes(cleanInputStream);
        // The stream was built in memory by cleanInputStream; every later step reads its own copy
        // of this byte array.
        cleanInputStream.close();
        // load the version of the data
        Version version =
            readProfileVersion(new ByteArrayInputStream(data));
        // compare version from the XML and this class
        int comparison = getCurrentVersion().compareTo(version);
        // if the current version is greater ...
        if (comparison > 0) {
            // Reached when the data is older than the current version; the bytes are replaced by
            // the upgrade result. When both versions are equal, the bytes are parsed unchanged.
            UpdateFactory updateFactory = getUpdateFactory();
            // ... update the data if possible
            data =
                    updateFactory.update(version,
                                         new ByteArrayInputStream(data));
            // if the version is lower ...
        } else if (comparison < 0) {
            // ... throw exception since the data could not be correct
            throw new ParserConfigurationException("Unsupported version: \"" +
                                                   version.toString() + "\"");
        }
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // External general and parameter entities are not loaded, in this parse as in the DOM pass
        // of cleanInputStream.
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        SAXParser sp = spf.newSAXParser();

        stackHelper = new StackContentHandlerHelper(sp);
        // This parser is pushed first so it receives the root start tag and can push rootHandler.
        stackHelper.push(this);
        
        // init runs after stackHelper exists, so the handlers it creates can be given the helper.
        init();
        //parse the input
        sp.parse(new ByteArrayInputStream(data), this);
    }
    
    // removes the first "checkupdates" element and serializes the document again
    private InputStream cleanInputStream(InputStream inputStream)
        throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilderFactory dbf =
            DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(inputStream);
        // getElementsByTagName lists matches in document order at any depth, so only the first
        // checkupdates element is removed, wherever it sits; any others remain.
        NodeList nodeList = doc.getElementsByTagName("checkupdates");
        if (nodeList.getLength() > 0) {
            Element element = (Element) nodeList.item(0);
            element.getParentNode().removeChild(element);
        }
        ByteArrayOutputStream outputStream =
            new ByteArrayOutputStream();
        try {
            // A transformer created without a stylesheet copies the DOM unchanged into the output
            // bytes.
            Transformer transformer =
                TransformerFactory.newInstance().newTransformer();
            transformer.transform(new DOMSource(doc),
                                  new StreamResult(outputStream));
        } catch (TransformerException ex) {
            // Wrapped so callers see only the exception types declared by the constructor.
            throw new IOException(ex);
        }
        return new ByteArrayInputStream(outputStream.toByteArray());
    }

}
