package se.pelrabex.config.application;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import se.pelrabex.config.ComplexPreference;
import se.pelrabex.config.Preference;
import se.pelrabex.config.PreferenceValue;
import se.pelrabex.config.SimplePreference;
import se.pelrabex.config.application.xml.ApplicationSetting;

/**
 * Implementation of complex setting SERVER
 */
public class ServerComplexPreference<T extends Preference>
		extends ComplexPreference {

	
	/**
	 * Kept outside the settings map, so it is written only as an attribute through getAttributes
	 * and never as a child setting.
	 */
	private String uuid;
	
	/**
	 * Constructor
	 */
	public ServerComplexPreference(){
		super(ApplicationSetting.SERVER, false);
		// Each new instance gets its own random UUID. A server read from XML has it replaced
		// through setUuid.
		uuid = UUID.randomUUID().toString();
		
		// Every getter and setter below casts the entry for its key, so each key must be
		// registered here with the value type that accessor expects.
		settings.put(ApplicationSetting.SERVER_NAME, new SimplePreference<String>(ApplicationSetting.SERVER_NAME, "server"));
		settings.put(ApplicationSetting.SERVER_DESCRIPTION, new SimplePreference<String>(ApplicationSetting.SERVER_DESCRIPTION, ""));
		settings.put(ApplicationSetting.SERVER_HOSTNAME, new SimplePreference<String>(ApplicationSetting.SERVER_HOSTNAME, "localhost"));
		settings.put(ApplicationSetting.SERVER_HTTPPORT, new SimplePreference<Integer>(ApplicationSetting.SERVER_HTTPPORT, 8080));
		settings.put(ApplicationSetting.SERVER_SSL, new SimplePreference<Boolean>(ApplicationSetting.SERVER_SSL, false));
		
	}
	

	/**
	 * Getter for simple value: SERVER_NAME
	 * @return String
	 */
	public String getName() {
		return ((SimplePreference<String>)getSetting(ApplicationSetting.SERVER_NAME)).getValue();
	}

	
	/**
	 * Getter for simple value: SERVER_DESCRIPTION
	 * @return String
	 */
	public String getDescription() {
		return ((SimplePreference<String>)getSetting(ApplicationSetting.SERVER_DESCRIPTION)).getValue();
	}

	
	/**
	 * Getter for simple value: SERVER_HOSTNAME
	 * @return String
	 */
	public String getHostname() {
		return ((SimplePreference<String>)getSetting(ApplicationSetting.SERVER_HOSTNAME)).getValue();
	}

	
	/**
	 * Getter for simple value: SERVER_HTTPPORT
	 * @return Integer
	 */
	public Integer getHttpPort() {
		return ((SimplePreference<Integer>)getSetting(ApplicationSetting.SERVER_HTTPPORT)).getValue();
	}

	
	/**
	 * Getter for simple value: SERVER_SSL
	 * @return Boolean
	 */
	public Boolean isSSL() {
		return ((SimplePreference<Boolean>)getSetting(ApplicationSetting.SERVER_SSL)).getValue();
	}

	
	/**
	 * Setter for simple value: SERVER_NAME
	 * @param name
	 */
	public void setName(String name) {
		((SimplePreference<String>)getSetting(ApplicationSetting.SERVER_NAME)).set(name);
	}

	
	/**
	 * Setter for simple value: SERVER_DESCRIPTION
	 * @param description
	 */
	public void setDescription(String description) {
		((SimplePreference<String>)getSetting(ApplicationSetting.SERVER_DESCRIPTION)).set(description);
	}

	
	/**
	 * Setter for simple value: SERVER_HOSTNAME
	 * @param hostname
	 */
	public void setHostname(String hostname) {
		((SimplePreference<String>)getSetting(ApplicationSetting.SERVER_HOSTNAME)).set(hostname);
	}

	
	/**
	 * Setter for simple value: SERVER_HTTPPORT
	 * @param httpPort
	 */
	public void setHttpPort(int httpPort) {
		((SimplePreference<Integer>)getSetting(ApplicationSetting.SERVER_HTTPPORT)).set(httpPort);
	}

	
	/**
	 * Setter for simple value: SERVER_SSL
	 * @param ssl
	 */
	public void setSSL(boolean ssl) {
		((SimplePreference<Boolean>)getSetting(ApplicationSetting.SERVER_SSL)).set(ssl);
	}


	/**
	 * Builds a new list on each call, and the UUID is its only entry.
	 */
	@Override
	public List<PreferenceValue> getAttributes() {
		List<PreferenceValue> attribs = new ArrayList<PreferenceValue>();
		attribs.add(new SimplePreference<String>(ApplicationSetting.SERVER_UUID, uuid));
		return attribs;
	}

	/**
	 * No check is made, so a null or duplicate UUID is stored as given.
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	public String getUuid(){
		return uuid;
	}
	
	
}
