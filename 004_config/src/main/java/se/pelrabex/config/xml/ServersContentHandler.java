/*
 * Collects the handlers for the children of a servers element and later hands the servers
 * container to each of them. Child elements are matched by name against a shared map of prototype
 * handlers, and an unknown name aborts parsing with a SAXException.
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

public class ServersContentHandler extends StackContentHandler {

	
	protected List<ImplConstructor> implConstructors = new ArrayList<ImplConstructor>();
	protected Map<String, StackContentHandler> map = new HashMap<String, StackContentHandler>();
	
	


	public ServersContentHandler(StackContentHandlerHelper stackHelper, Setting setting) {
		super(stackHelper, setting);
	}
	
	

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		StackContentHandler contentHandler = map.get(qName);
		if (contentHandler == null) {
			throw new SAXException("No handler defined for: " + qName);
		}
		contentHandler = contentHandler.newInstance();
		contentHandler.setAttributes(attributes);
		stackHelper.push(contentHandler);
		// Kept in start order so that fillImpl builds the children in document order.
		implConstructors.add(contentHandler);
	}

	
	@Override
	public void fillImpl(Preference parent) {
		for (ImplConstructor implConstructor : implConstructors){
			// Each child receives the container itself, so its own createImpl decides what to add
			// to it.
			implConstructor.createImpl(parent);
		}
	}
	
	
	protected void addHandler(StackContentHandler handler){
		map.put(handler.getSetting().getCode(), handler);
	}



	@Override
	public StackContentHandler newInstance() {
		// Shares the prototype map but gets its own empty child list.
		ServersContentHandler handler = new ServersContentHandler(stackHelper, setting);
		handler.map = this.map; 
		return handler;
	}

}
