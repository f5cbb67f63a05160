/*
 * Parses a whole XML text into a DOM document and returns the trimmed text of the first element
 * with a given tag name, searching in document order. Null or blank text gives null without
 * parsing.
 */
package se.pelrabex.mt.backend.utils;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads values from XML text.
 */
public final class XMLUtils {

    private XMLUtils() {
    }

    /**
     * The trimmed text of the first element with the given name, or null when there is none.
     */
    public static String getValueFromXML(String xml, String elementName)
            throws ParserConfigurationException, SAXException, IOException {
        if (xml == null || xml.isBlank()) {
            return null;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // Any DOCTYPE declaration makes parse throw a SAXException, so no DTD or entity
        // definitions are processed.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        NodeList nodes = document.getElementsByTagName(elementName);
        if (nodes.getLength() == 0) {
            return null;
        }
        // getTextContent joins the text of all descendants, so for <a> x<b>y</b> </a> the result
        // is "xy".
        return nodes.item(0).getTextContent().trim();
    }
}
