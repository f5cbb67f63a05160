/*
 * Turns one server element into a server preference. Each child element is looked up by name in a
 * map of prototype handlers, cloned, given its attributes, pushed onto the helper stack and kept
 * in order. Later, createImpl asks the parent servers container for a new server, sets the uuid
 * attribute on it and lets each kept child handler fill it in.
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
import se.pelrabex.config.application.ServerComplexPreference;
import se.pelrabex.config.application.ServersComplexPreference;
import se.pelrabex.config.application.xml.ApplicationSetting;

public class ServerContentHandler extends StackContentHandler {

	protected List<ImplConstructor> implConstructors = new ArrayList<ImplConstructor>();
	protected Map<String, StackContentHandler> map = new HashMap<String, StackContentHandler>();
	private String uuid;
	
	


	public ServerContentHandler(StackContentHandlerHelper stackHelper, Setting setting) {
		super(stackHelper, setting);
	}
	
	

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// Element names are matched against the setting codes registered through addHandler.
		StackContentHandler contentHandler = map.get(qName);
		if (contentHandler == null) {
			throw new SAXException("No handler defined for: " + qName);
		}
		contentHandler = contentHandler.newInstance();
		contentHandler.setAttributes(attributes);
		stackHelper.push(contentHandler);
		implConstructors.add(contentHandler);
	}
	
	

	@Override
	public void setAttributes(Attributes attributes) {
		// SAX getValue yields null when the attribute is absent, so fillImpl then replaces the
		// server's generated uuid with null.
		uuid = attributes.getValue(ApplicationSetting.SERVER_UUID.getCode());
	}

	@Override
	public void createImpl(Preference parent) {
		ServersComplexPreference servers = (ServersComplexPreference) parent;
		ServerComplexPreference newServerPreference = servers.createServer();
		fillImpl(newServerPreference);
	}
	
	@Override
	public void fillImpl(Preference preference) {
		((ServerComplexPreference<?>)preference).setUuid(uuid);
		for (ImplConstructor implConstructor : implConstructors){
			implConstructor.createImpl(preference);
		}
	}
	
	
	protected void addHandler(StackContentHandler handler){
		map.put(handler.getSetting().getCode(), handler);
	}
	
	@Override
	public StackContentHandler newInstance() {
		// The clone shares the prototype map but starts with its own empty child list and no uuid,
		// so repeated server elements don't mix their children.
		ServerContentHandler handler = new ServerContentHandler(stackHelper, setting){};
		handler.map = this.map; 
		return handler;
	}

}
