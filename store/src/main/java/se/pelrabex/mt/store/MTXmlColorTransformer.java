package se.pelrabex.mt.store;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTColorTransformer;

/**
 * A colour transformer that a colour scheme stores as an XML element.
 */
public interface MTXmlColorTransformer extends MTColorTransformer {

    /**
     * Writes this transformer into the element.
     */
    void write(Element element, Document doc);

    /**
     * Replaces this transformer's values with those in the element.
     */
    void read(Element element);
}
