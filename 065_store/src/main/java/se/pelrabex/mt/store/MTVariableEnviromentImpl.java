/*
 * Exposes one process environment variable as a read-only MTVariable of type "env". The value is
 * read from System.getenv once at construction, so it is null when the variable is unset and later
 * environment changes are not seen. Setters and save do nothing, while remove and the history's
 * mutating methods throw UnsupportedOperationException.
 */
package se.pelrabex.mt.store;

import java.util.Date;
import java.util.UUID;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTHistory;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTVariable;

public class MTVariableEnviromentImpl implements MTVariable
{
	private String key;
	private String value;
	
	public MTVariableEnviromentImpl(String key)
	{
		this.key = key;
		this.value = System.getenv(key);
	}

	public Date getLastModified()
	{
		// Returns the current time on each call.
		return new Date();
	}

	public MTHistory getHistory()
	{
		return new MTHistory()
		{
			@Override
			public String getPath()
			{
				// A new random path on each call, so two calls never return the same path.
				return UUID.randomUUID().toString();
			}

			@Override
			public boolean isEdited()
			{
				return true;
			}

			public void lock()
			{
				throw new UnsupportedOperationException("Not supported yet.");
			}

			public void update(String path, boolean edited)
			{
				throw new UnsupportedOperationException("Not supported yet.");
			}

			public void save()
			{
				throw new UnsupportedOperationException("Not supported yet.");
			}

			public void lock(MTBulkOperations ops)
			{
				throw new UnsupportedOperationException("Not supported yet.");
			}
		};
	}

	public void setLastModified(Date lastModified)
	{
	}

	@Override
	public long getID()
	{
		return 0;
	}

	public String getType()
	{
		return "env";
	}

	public void setType(String type)
	{
	}

	@Override
	public String getKey()
	{
		return key;
	}

	@Override
	public String getUUID()
	{
		// The key doubles as the UUID, so variables are identified by name.
		return getKey();
	}

	public void setKey(String key)
	{
	}

	@Override
	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
	}

	public String getTitle()
	{
		return "";
	}

	public String getTitle(MTLanguageHeader language)
	{
		return "";
	}

	public void setTitle(String value)
	{
	}

	public void setTitle(MTLanguageHeader lang, String value)
	{
	}

	public void save() throws MTAccessException
	{
	}

	public void remove() throws MTAccessException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
	/**
	 * Compares keys only, so this equals any MTVariable with the same key, whatever its type or
	 * value.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof MTVariable)
		{
			MTVariable other = (MTVariable)obj;
			return other.getKey().equals(getKey());
		}
		return false;
	}
	
	@Override
	public int hashCode()
	{
		return getKey().hashCode();
	}
}
