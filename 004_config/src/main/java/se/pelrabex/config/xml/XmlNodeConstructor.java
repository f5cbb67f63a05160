/*
 * Callback contract for appending child elements to a parent element.
 */
package se.pelrabex.config.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface XmlNodeConstructor {
	
	public void createChildren(Document document, Element parent);

}
