/*
 * Forwards every SAX content event to a wrapped handler, but first polls a supplied abort flag and
 * throws AbortedSAXException once it reports true, so a running parse or transformation can be
 * stopped between events. The flag is read on each callback except setDocumentLocator, which
 * always passes through. The exception carries no message, so callers detect an abort by its type.
 */
package se.pelrabex.fop;

import java.util.function.Supplier;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Wrap a {@link ContentHandler} and abort processing if <code>aborted</code> return true.
 */
public class AbortableContentHandlerDecorator implements ContentHandler {
    private final ContentHandler delegate;
    /**
     * Polled on every guarded callback and may change between calls, so an abort takes effect at
     * the next event rather than midway through one.
     */
    private final Supplier<Boolean> aborted;

    public AbortableContentHandlerDecorator(ContentHandler delegate, Supplier<Boolean> aborted) {
        this.delegate = delegate;
        this.aborted = aborted;
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        delegate.setDocumentLocator(locator);
    }

    @Override
    public void startDocument() throws SAXException {
        assertRunning();
        delegate.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
        assertRunning();
        delegate.endDocument();
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        assertRunning();
        delegate.startPrefixMapping(prefix, uri);
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        assertRunning();
        delegate.endPrefixMapping(prefix);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        assertRunning();
        delegate.startElement(uri, localName, qName, atts);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        assertRunning();
        delegate.endElement(uri, localName, qName);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        assertRunning();
        delegate.characters(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        assertRunning();
        delegate.ignorableWhitespace(ch, start, length);
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        assertRunning();
        delegate.processingInstruction(target, data);
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
        assertRunning();
        delegate.skippedEntity(name);
    }

    /**
     * Throwing here stops whatever is producing the events, and the delegate never receives the
     * event that triggered the abort.
     */
    private void assertRunning() throws SAXException {
        if (aborted.get()) {
            throw new AbortedSAXException();
        }
    }

    /**
     * Callers recognise an abort by this type, for example by checking the cause of an exception
     * that wraps it.
     */
    public static class AbortedSAXException extends SAXException {
    }
}
