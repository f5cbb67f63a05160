/*
 * Converts user entries read under "AllUsers" into store users, keyed by user name. Seeing a
 * UserEntry in peek starts a fresh record. read then fills in its user name, UUID, first name and
 * last name from the child values, and passes the record to addToResult when the UserEntry itself
 * is read.
 */
package se.pelrabex.mt.exp.converter;

import java.util.Map;
import java.util.zip.ZipFile;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;

public class UserConverter extends AbstractConverter<MTUser> {

	/**
	 * Record currently being filled, shared by peek and read; read depends on a UserEntry having
	 * been peeked first, otherwise no record exists yet.
	 */
	private ConverterDataTypes.User user;

	public UserConverter(MTStore store, ZipFile bmtFile, Map<String, MTLanguage> languages,
			ConverterLookup lookup) {
		super(store, bmtFile, "AllUsers", languages, lookup);
	}

	@Override
	String getKey(MTUser item) {
		return item.getUserName();
	}

	@Override
	public void peek(String name, Map<String, String> attributes) {
        if ("UserEntry".equals(name)) {
        	user = new ConverterDataTypes.User();
        }
	}

	@Override
	public void read(String name, Map<String, String> attributes, String value) {
		if ("UserName".equals(name)) {
        	user.setUsername(value);
        } else if ("UUID".equals(name)) {
        	user.setUUID(value);
        } else if ("FirstName".equals(name)) {
        	user.setFirstName(value);
        } else if ("LastName".equals(name)) {
        	user.setLastName(value);
	    } else if ("UserEntry".equals(name)) {
	        // Each record is added exactly once; the next UserEntry peek replaces it with a new
	        // one.
	        addToResult(user);
		}
	}
}
