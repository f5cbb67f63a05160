/*
 * Dispatches each child element to a handler registered under that element's name, building a tree
 * of handlers as SAX events arrive. On a child start tag it copies the registered prototype with
 * newInstance, gives the copy the tag's attributes, pushes it so the reader sends later events to
 * it, and remembers it. fillImpl then asks each remembered child, in document order, to build its
 * part on the given preference.
 */
package se.pelrabex.config.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.pelrabex.config.ImplConstructor;
import se.pelrabex.config.Preference;
import se.pelrabex.config.Setting;

public abstract class ContainerContentHandler extends StackContentHandler {

    private List<ImplConstructor> implConstructors =
        new ArrayList<ImplConstructor>();
    
    /**
     * Prototypes keyed by setting code; only the copies made with newInstance receive events.
     */
    private Map<String, StackContentHandler> contentHandlers =
        new HashMap<String, StackContentHandler>();
    
    /**
     * Constructor
     * @param stackHelper stack helper
     * @param setting Setting
     */
    public ContainerContentHandler(StackContentHandlerHelper stackHelper, Setting setting) {
        super(stackHelper, setting);
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes)
        throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        StackContentHandler contentHandler = contentHandlers.get(qName);
        if (contentHandler == null) {
            // An unregistered element name stops the whole parse.
            throw new SAXException("No handler defined for: " + qName);
        }
        contentHandler = contentHandler.newInstance();
        contentHandler.setAttributes(attributes);
        stackHelper.push(contentHandler);
        implConstructors.add(contentHandler);
    }

    @Override
    public void fillImpl(Preference preference) {
        for (ImplConstructor implConstructor : implConstructors) {
            implConstructor.createImpl(preference);
        }
    }

    protected void addHandler(StackContentHandler handler) {
        contentHandlers.put(handler.getSetting().getCode(), handler);
    }
    
    protected void removeHandler(StackContentHandler handler) {
        contentHandlers.remove(handler.getSetting().getCode());
    }

    @Override
    public StackContentHandler newInstance() {
        ContainerContentHandler handler = new ContainerContentHandler(stackHelper, setting) {};
        // The copy shares this map rather than a copy of it, so handlers added or removed later on
        // either instance affect both, while its child list starts empty. The anonymous subclass
        // is needed because this class is abstract.
        handler.contentHandlers = contentHandlers;
        return handler;
    }
    
}
