/*
 * Keeps a stack of SAX content handlers and points the XML reader at whichever one is on top, so a
 * nested handler takes over events for its subtree and hands them back on pop.
 */
package se.pelrabex.config.xml;

import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class StackContentHandlerHelper {
    
    private Stack<ContentHandler> contentHandlers = new Stack<ContentHandler>();
    private XMLReader reader;

    public StackContentHandlerHelper(SAXParser parser) {
        try {
            // On failure the exception is logged and construction still completes, leaving reader
            // unset.
            reader = parser.getXMLReader();
        } catch (SAXException ex) {
            Logger.getLogger(StackContentHandlerHelper.class.getName()).log(Level.SEVERE,
                                                                        null,
                                                                        ex);
        }
    }
    
    public void push(ContentHandler contentHandler) {
        // Stack.push returns its argument, so the reader is switched to the newly pushed handler.
        reader.
            setContentHandler(contentHandlers.push(contentHandler));
    }

    public void pop() {
        contentHandlers.pop();
        // When the last handler is popped, the reader keeps sending events to it, and the empty
        // stack is only logged.
        if (!contentHandlers.empty()) {
            reader.setContentHandler(contentHandlers.peek());
        } else {
            Logger.getLogger(StackContentHandlerHelper.class.getName()).log(Level.SEVERE,
                                                                        "Stack is empty!");
        }
    }
}
