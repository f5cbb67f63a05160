/*
 * Checked exception carrying a lock date, a remaining lock time, a user ID and full name, an
 * object ID, a model flag and titles keyed by language ID. No message is passed to Exception, so
 * getMessage() returns null.
 */
package se.pelrabex.mt.server;

import java.util.Calendar;
import java.util.Map;

public class LockException
extends Exception
{
	private final Calendar lockDate;
	private final String userID;
	private final String userFullName;
	private final Map<Long, String> titleMap;
	private final long lockTimeLeft;
	private final boolean isModel;
	private final long id;
	
	public LockException(Calendar lockDate, long lockTimeLeft, String userID, String userFullName, long objectID, boolean isModel, Map<Long, String> nameMap)
	{
		this.lockDate = lockDate;
		this.userID = userID;
		this.userFullName = userFullName;
		this.lockTimeLeft = lockTimeLeft;
		this.id = objectID;
		this.isModel = isModel;
		this.titleMap = nameMap;
	}
	
	public Calendar getLockDate() { return lockDate; }
	
	public String getObjectName(Long languageID) { return this.titleMap.get(languageID); }
	
	public long getId() { return this.id; }
	
	public boolean isModel() { return this.isModel; }
	
	/**
	 * Returns lockTimeLeft, which is the second constructor argument.
	 */
	public long getLockExpirationTime() { return lockTimeLeft; }
	
	public String getUserID() { return userID; }
	
	public String getUserFullName() { return userFullName; }
	
}
