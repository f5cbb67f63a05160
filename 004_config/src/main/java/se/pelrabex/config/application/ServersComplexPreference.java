/*
 * Holds an ordered list of server entries and a map of simple settings that starts with EDITABLE
 * set to true. createServer wraps a fresh ServerComplexPreference in a list entry and appends it,
 * and removeServer drops the first entry equal to a given server. isDefault starts true and turns
 * false once a list entry is added or a setting is set.
 */
package se.pelrabex.config.application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.config.Preference;
import se.pelrabex.config.PreferenceContainer;
import se.pelrabex.config.PreferenceListContainer;
import se.pelrabex.config.PreferenceListEntry;
import se.pelrabex.config.PreferenceValue;
import se.pelrabex.config.Setting;
import se.pelrabex.config.SimplePreference;
import se.pelrabex.config.application.xml.ApplicationSetting;

/**
 * Implementation of setting SERVERS
 */
public class ServersComplexPreference<T extends Preference> 
		implements PreferenceListContainer<Preference>, PreferenceContainer<Preference> {

	/**
	 * Server entries in insertion order; removeServer casts every entry's content to
	 * ServerComplexPreference, so only such entries belong here.
	 */
	private List<PreferenceListEntry<? extends Preference>> settingsList = new ArrayList<PreferenceListEntry<? extends Preference>>();

	private Setting setting = ApplicationSetting.SERVERS;

	private boolean isDefault;

	private Map<Setting, Preference> settingsMap = new LinkedHashMap<Setting, Preference>();

	
	/**
	 * Constructor
	 */
	public ServersComplexPreference() {
		settingsMap.put(ApplicationSetting.EDITABLE, new SimplePreference<Boolean>(ApplicationSetting.EDITABLE, true, true));
		isDefault = true;
	}
		
	
	public ServerComplexPreference createServer(){
		PreferenceListEntry<ServerComplexPreference> preference = 
				new PreferenceListEntry<ServerComplexPreference>(new ServerComplexPreference(), ApplicationSetting.SERVER);
		// Resolves to the list-entry overload, so the server is appended to settingsList and
		// isDefault becomes false.
		addPreference(preference);
		return preference.getEntry();
	}
	
	public void removeServer(ServerComplexPreference server){
		for (Iterator<PreferenceListEntry<? extends Preference>> it = settingsList.iterator(); it.hasNext();){
			PreferenceListEntry<? extends Preference> preferenceListEntry = it.next();
			ServerComplexPreference other = (ServerComplexPreference)preferenceListEntry.getEntry();
			// Only the first equal entry is removed; a server not in the list leaves it unchanged.
			if (server.equals(other)){
				it.remove(); 
				break;
			}
		}
	}

	@Override
	public void addPreference(PreferenceListEntry<? extends Preference> preference) throws IllegalArgumentException {
		settingsList.add(preference);
		isDefault = false;
	}


	@Override
	public List<PreferenceListEntry<? extends Preference>> getList() {
		// Returns the live list, so changes made by callers go straight into this container
		// without touching isDefault.
		return settingsList;
	}


	@Override
	public Setting getSetting() {
		return setting;
	}


	@Override
	public boolean isDefault() {
		return isDefault;
	}


	@Override
	public Preference getSetting(Setting s) throws IllegalArgumentException {
		// Asking for a setting never put in the map fails here rather than returning null.
		if (!settingsMap.containsKey(s)) {
			throw new IllegalArgumentException("Preference container does not contain setting: " + s.getCode());
		}
		return settingsMap.get(s);
	}


	@Override
	public void set(Setting s, Preference value) throws IllegalArgumentException {
		settingsMap.put(s, value);
		isDefault = false;
	}


	@Override
	public Set<Map.Entry<Setting, Preference>> entrySet() {
		return settingsMap.entrySet();
	}


	@Override
	public List<PreferenceValue> getAttributes() {
		return Collections.EMPTY_LIST;
	}

	
	
	/**
	 * Unlike the list overload and set, this writes to the settings map, keyed by the preference's
	 * own setting, and leaves isDefault as it is.
	 */
	protected void addPreference(T preference){
		settingsMap.put(preference.getSetting(), preference);
	}


}
