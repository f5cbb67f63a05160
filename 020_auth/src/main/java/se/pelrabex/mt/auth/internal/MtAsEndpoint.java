/*
 * Reads the current user's web folders from the server that AppsAuth exposes and presents each one
 * as a WebFolder. getWebFolders fetches the JSON list with the IDP access token and wraps each
 * object in a view that reads its fields only when asked. A folder's ticket is requested only when
 * its supplier is called.
 */
package se.pelrabex.mt.auth.internal;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.auth.AppsAuth;
import se.pelrabex.extensions.auth.WebFolder;
import se.pelrabex.mt.tools.URLS;

/**
 * Endpoints from AS needed by Multitool.
 *
 * At this point only WebFolders from /users/me/webfolders
 *
 */
public class MtAsEndpoint {

	private final Logger LOG = Logger.getLogger(getClass().getName());

	/**
	 * Every element of the array must be a JSON object, or the cast fails. Any IOException,
	 * including a failed connection while getting the token, is logged and gives an empty list.
	 */
	public List<WebFolder> getWebFolders() {
		try {
			String path = "users/me/webfolders";
			return AppsAuth
				.getAS()
				.get(JsonArray.class, path, AppsAuth.getIDPAccessToken())
				.stream()
				.map(JsonObject.class::cast)
				.map(this::createWebFolder)
				.collect(Collectors.toList());
		} catch (IOException ex) {
			LOG.log(Level.WARNING, "Failed to get web folders", ex);
			return new ArrayList<>();
		}
	}

	private WebFolder createWebFolder(JsonObject data) {
		return new WebFolder() {
			@Override
			public String getID() {
				// asset, name and url are read without defaults, so a folder missing one of them
				// fails when that getter is called, not when the list is built.
				return data.getString("asset");
			}

			@Override
			public String getName() {
				return data.getString("name");
			}

			@Override
			public String getDescription() {
				return data.getString("description", "");
			}

			@Override
			public URL getURL() {
				return URLS.createURL(data.getString("url"));
			}

			@Override
			public boolean isNotifySubscribers() {
				JsonObject props = data.getJsonObject("properties");
				if (props != null) {
					// Only the exact string "true" counts; "TRUE", a missing properties object or
					// a missing key all give false.
					String prop = props.getString("notify-subscribers", null);
					if (prop != null) {
						return "true".equals(prop);
					}
				}
				return false;
			}

			@Override
			public String getSourceServer() {
				JsonObject props = data.getJsonObject("properties");
				if (props != null) {
					return props.getString("source-server-id", null);
				}
				return null;
			}

			@Override
			public String getSourceRepository() {
				JsonObject props = data.getJsonObject("properties");
				if (props != null) {
					return props.getString("source-repository-id", null);
				}
				return null;
			}

			@Override
			public Supplier<String> ticket() {
				// The UUID is the asset with the length of "/webfolders/" cut from the front, e.g.
				// "/webfolders/ab12" gives "ab12". The request runs again on every call to the
				// supplier.
				return () -> getWebFolderTicket(data.getString("asset").substring("/webfolders/".length()));
			}
		};
	}

	/**
	 * Returns the ticket string from the server's reply, or logs and returns null when the request
	 * fails with an IOException.
	 */
	private String getWebFolderTicket(String uuid) {
		try {
			String path = "users/me/webfolders/" + uuid + "/ticket";
			return AppsAuth
				.getAS()
				.get(JsonObject.class, path, AppsAuth.getIDPAccessToken())
				.getString("ticket");
		} catch (IOException ex) {
			LOG.log(Level.WARNING, "Failed to get web folder ticket for " + uuid, ex);
			return null;
		}
	}

}
