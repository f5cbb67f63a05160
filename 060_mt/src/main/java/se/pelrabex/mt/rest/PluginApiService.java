/*
 * Declares plugin operations: listings come back as JSON arrays or JsonData, and downloads come
 * back as raw byte arrays.
 */
package se.pelrabex.mt.rest;

import org.json.simple.JSONArray;

public interface PluginApiService {

	JSONArray getPlugins();
	
	JsonData getPluginVersons(String pluginName);

	byte[] downloadPluginVersion(String pluginName, String version);

    JSONArray getActivePlugins(String pluginName, int version);

    JSONArray getInstalledPlugins();

	byte[] downloadInstalledPlugin(String pluginName);

}
