/*
 * Checked exception carrying a local date and a server date, a user ID and full name, an object
 * ID, a model flag and titles keyed by language ID. No message is passed to Exception, so
 * getMessage() returns null.
 */
package se.pelrabex.mt.server;

import java.util.Calendar;
import java.util.Map;

public class OutOfDateException
extends Exception
{
	private final Calendar localDate;
	private final Calendar serverDate;
	private final String userID;
	private final String userFullName;
	private final long id;
	private final boolean isModel;
	private final Map<Long, String> titleMap;
	
	public OutOfDateException(Calendar localDate, Calendar serverDate, String userID, String userFullName, long objectID, boolean isModel, Map<Long, String> nameMap)
	{
		this.localDate = localDate;
		this.serverDate = serverDate;
		this.userID = userID;
		this.userFullName = userFullName;
		this.isModel = isModel;
		this.id = objectID;
		this.titleMap = nameMap;
	}
	
	public long getId() { return this.id; }
	
	/**
	 * Reads the constructor's map by language ID. The map is stored by reference, not copied.
	 */
	public String getObjectName(Long languageID) { return this.titleMap.get(languageID); }
	
	public boolean isModel() { return this.isModel; }
	
	public String getUserID() { return this.userID; }
	
	public String getUserFullName() { return this.userFullName; }
	
	public Calendar getLocalDate() { return this.localDate; }
	
	public Calendar getServerDate() { return this.serverDate; }
	
}
