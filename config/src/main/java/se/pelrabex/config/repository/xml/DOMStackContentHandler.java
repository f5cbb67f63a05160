/*
 * Builds a detached DOM copy of one XML element while SAX events stream in. The constructor
 * creates the root element named by the setting's code, and setAttributes fills in its attributes.
 * Each later start, text and end event extends the tree below that root. current is the node that
 * new children go under: it moves down on a start and back up on an end, and the root's own end
 * passes the finished element to done.
 */
package se.pelrabex.config.repository.xml;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.pelrabex.config.Setting;
import se.pelrabex.config.xml.StackContentHandler;
import se.pelrabex.config.xml.StackContentHandlerHelper;

/**
 * Reads its element into a DOM element and hands it to done when the element ends.
 */
abstract class DOMStackContentHandler extends StackContentHandler {

    private final Document document;
    private Element element;
    private Node current;

    DOMStackContentHandler(StackContentHandlerHelper stackHelper, Setting setting) {
        super(stackHelper, setting);
        try {
            // Each handler owns its own empty Document, in which the root and every child and text
            // node are created.
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException ex) {
            throw new IllegalStateException(ex);
        }
        element = document.createElement(setting.getCode());
        current = element;
    }

    @Override
    public void setAttributes(Attributes attributes) {
        for (int i = 0; i < attributes.getLength(); i++) {
            element.setAttribute(attributes.getQName(i), attributes.getValue(i));
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        Element child = document.createElement(qName);
        for (int i = 0; i < attributes.getLength(); i++) {
            child.setAttribute(attributes.getQName(i), attributes.getValue(i));
        }
        // appendChild returns the child it added, so current moves down into the new element.
        current = current.appendChild(child);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        current.appendChild(document.createTextNode(new String(ch, start, length)));
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The root's end tag arrives while current is still the root. Each nested end tag only
        // climbs back to the parent.
        if (current == element) {
            done(element);
        } else {
            current = current.getParentNode();
        }
        super.endElement(uri, localName, qName);
    }

    /**
     * Called with the whole element once it has ended.
     */
    abstract void done(Element element);
}
