/*
 * Loads users and user headers through the user service, converting each returned map into an
 * MTUserImpl and sorting by full name or user name, compared lower-cased with AlphaNumComparator.
 * The two list methods fetch maps for the given names; the two iterator methods fetch every user
 * name and pass the sorted names to a batch iterator. Service access and connection failures are
 * rethrown as MTAccessException and MTConnectException.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTUserStore;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.UserService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.tools.text.AlphaNumComparator;

class MTUserStoreImpl extends AbstractMTImpl implements MTUserStore
{
	public MTUserStoreImpl(MTStoreImpl store)
	{
		super(store);
	}

	@Override
	public List<MTUserHeader> findUserHeaders(List<String> usernames) throws MTAccessException
	{
		try
		{
			List<MTUserHeader> result = new ArrayList<>();
			for (ValueMap vm : service(UserService.class).
				getUserHeaders(usernames))
			{
				// Header maps become full MTUserImpl objects, so calling methods that need a full
				// map on these headers is not possible until expand().
				result.add(new MTUserImpl(getStore(), vm));
			}
			// Results are sorted here rather than in the order the service returned them.
			result.sort((o1, o2) -> new AlphaNumComparator().compare(
				o1.getFullName().toLowerCase(), o2.getFullName().toLowerCase()));
			return result;
		}
		catch (AccessDeniedException t)
		{
			throw new MTAccessException("Error loading user headers:", t);
		}
		catch (ServiceConnectException ex)
		{
			throw new MTConnectException(ex);
		}
	}
	
	@Override
	public List<MTUser> findUsers(List<String> usernames) throws MTAccessException
	{
		try
		{
			List<MTUser> result = new ArrayList<>();
			for (ValueMap vm : service(UserService.class).
				getUsers(usernames))
			{
				result.add(new MTUserImpl(getStore(), vm));
			}
			result.sort((o1, o2) -> new AlphaNumComparator().
				compare(o1.getFullName().toLowerCase(),
					o2.getFullName().toLowerCase()));

			return result;
		}
		catch (AccessDeniedException t)
		{
			throw new MTAccessException("Error loading users:", t);
		}
		catch (ServiceConnectException ex)
		{
			throw new MTConnectException(ex);
		}
	}
	
	public MTIterator<MTUser> findUsers() throws MTAccessException
	{
		try
		{
			// Only the names are fetched here; the batch iterator loads the users themselves.
			List<String> usernames = service(UserService.class).
				getUserNames(false);
			usernames.sort((o1, o2) -> new AlphaNumComparator().
				compare(o1.toLowerCase(), o2.toLowerCase()));
			return new MTBatchIterator.Users(getStore(), usernames);
		}
		catch (AccessDeniedException t)
		{
			throw new MTAccessException("Error loading user iterator.", t);
		}
		catch (ServiceConnectException ex)
		{
			throw new MTConnectException(ex);
		}
	}

	@Override
	public MTIterator<MTUserHeader> findUserHeaders() throws MTAccessException
	{
		try
		{
			List<String> usernames = service(UserService.class).
				getUserNames(false);
			// Names are sorted here, so headers come out in user-name order, unlike the full-name
			// order of the list methods.
			usernames.sort((o1, o2) -> new AlphaNumComparator().
				compare(o1.toLowerCase(), o2.toLowerCase()));
			return new MTBatchIterator.UserHeaders(getStore(), usernames);
		}
		catch (AccessDeniedException t)
		{
			throw new MTAccessException("Error loading user iterator.", t);
		}
		catch (ServiceConnectException ex)
		{
			throw new MTConnectException(ex);
		}
	}
}
