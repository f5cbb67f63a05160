/*
 * Wraps a user record held in a ValueMap from the user service, copying its fields into Java
 * fields on construction and writing the editable ones back in toValueMap. Users come either new,
 * with a full map flagged "new", or from a server map whose entity type must be "UserEntity".
 * Repository privileges are kept per repository ID as lists decoded from bit masks, and each grant
 * or revoke also records a pending bit change in the map's "addedPrivileges"/"removedPrivileges"
 * entries. save() sends the map and then clears those pending changes and the changed-settings
 * buffer. Permission checks go through hasPrivileges and hasServerPrivileges, which grant
 * everything to local stores and admins.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.UserService;
import se.pelrabex.mt.server.ValueMap;

public class MTUserImpl extends AbstractMTImpl implements MTUser, BulkSaveable
{
	private ValueMap valueMap;
	private String userId;
	private String firstName;
	private String lastName;
	private boolean admin;
	private Set<String> groups;
	private boolean enabled;
	/**
	 * Repository ID to the privileges the user holds there; the value lists are edited in place by
	 * addPrivilege and removePrivilege.
	 */
	private final Map<Long, List<RepositoryPrivilege>> privileges = new HashMap<>();
	private final Map<String, String> settings = new HashMap<>();
	/**
	 * Only the settings changed since the last successful save; toValueMap sends these rather than
	 * the full settings map.
	 */
	private final Map<String, String> updatedSettings = new HashMap<>();
	private List<ServerPrivilege> serverPrivileges = new ArrayList<>();
	private String globalID;
	private Icon avatar24;
	
	MTUserImpl(MTStoreImpl store, String userId)
	{
		super(store);
		// A new user always starts out with a full value map
		valueMap = new ValueMap(ValueMap.Type.FULL, "UserEntity");
		valueMap.putBoolean("new", true);
		this.userId = userId;
		firstName = "";
		lastName = "";
		enabled = false;
		admin = false;
		groups = new HashSet<>();
	}
	
	/**
	 * Builds a user from a server map, rejecting any map whose entity type is not "UserEntity"
	 * with IllegalArgumentException.
	 */
	MTUserImpl(MTStoreImpl store, ValueMap valueMap)
	{
		super(store);
		this.valueMap = valueMap;
		if (!"UserEntity".equals(valueMap.getEntityTypeName()))
			throw new IllegalArgumentException("Wrong entity type name: "
				+ valueMap.getEntityTypeName() + ": Expected \"UserEntity\"");
			
		userId = valueMap.getString("userId");
		globalID = valueMap.getString("globally_unique_user_identifier");
		firstName = valueMap.getString("firstName");
		lastName = valueMap.getString("lastName");
		admin = valueMap.getBoolean("admin");
		groups = new HashSet<>();
		// Every user is always a member of this base group
		groups.add("8ea77d81-d79c-40f8-8cfc-279fe9e7b2eb");
		// The groups value is cast to a raw Collection, so its element type is not checked here.
		groups.addAll((Collection) valueMap.getObject("groups"));
		enabled = valueMap.getBoolean("enabled");
		
		// Each stored mask is decoded with parsePrivileges; a missing "privileges" map leaves the
		// user with no repository privileges.
		Map<Long, Long> privMap = valueMap.getMap("privileges");
		if (privMap != null)
		{
			for (Map.Entry<Long, Long> entry : privMap.entrySet())
				privileges.put(entry.getKey(), parsePrivileges(entry.getValue()));
		}
		
		Long serverLong = valueMap.getLong("serverPrivileges");
		if (serverLong != null)
			serverPrivileges = parseServerPrivileges(serverLong);
		
		if (valueMap.containsKey("settings"))
			settings.putAll(valueMap.getMap("settings"));
	}
	
	/**
	 * Writes the editable fields into the same ValueMap instance this user holds and returns it,
	 * so the result is not a copy. Admin, enabled, groups and server privileges are not written
	 * here.
	 */
	ValueMap toValueMap()
	{
		valueMap.putString("userId", userId);
		valueMap.putString("firstName", firstName);
		valueMap.putString("lastName", lastName);
		
		Map<Long, Long> privMap = new HashMap<>();
		for (Map.Entry<Long, List<RepositoryPrivilege>> entry : privileges.entrySet())
			privMap.put(entry.getKey(), toValuePrivilege(entry.getValue()));
		valueMap.putMap("privileges", privMap);
		
		valueMap.putMap("settings", updatedSettings);
		
		// added/removedPrivileges is handled in add/removePrivilege()
		return valueMap;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof MTUserHeader)
		{
			MTUserHeader other = (MTUserHeader)obj;
			return getUserId().equals(other.getUserId());
		}
		return false;
	}
	
	@Override
	public int hashCode()
	{
		return getUserId().hashCode();
	}

	@Override
	public String getUserId()
	{
		return userId;
	}

	@Override
	public Optional<String> getGlobalID()
	{
		// A disabled user reports no global ID even when one was loaded.
		return isEnabled() ? Optional.ofNullable(globalID) : Optional.empty();
	}
	
	public String getFirstName()
	{
		return firstName;
	}

	public String getLastName()
	{
		return lastName;
	}
	
	@Override
	public String getFullName()
	{
		// Example: first " Ann ", last "" gives "Ann"; last "Lee" gives "Ann Lee".
		String first = getFirstName().trim();
		String last = getLastName().trim();
		return (first + (last.isEmpty() ? "" : (" " + last)));
	}

	@Override
	public boolean isAdmin()
	{
		// In a local store every user counts as admin, whatever the stored flag says.
		if (getStore().isLocal())
			return true;
			
		return admin;
	}
	
	public void setFirstName(String firstName)
	{
		// The name is validated before the full-map check, and the field changes only after both
		// pass.
		firstName = validate(firstName);
		valueMap.assertFull();
		this.firstName = firstName;
	}

	public void setLastName(String lastName)
	{
		lastName = validate(lastName);
		valueMap.assertFull();
		this.lastName = lastName;
	}

	@Override
	public Set<String> getGroups()
	{
		// Callers get a read-only view that still reflects later changes to the set.
		return Collections.unmodifiableSet(groups);
	}

	/**
	 * Synchronized so concurrent callers build and cache the icon once; a map without "avatar24"
	 * data gets a placeholder icon.
	 */
	@Override
	public synchronized Icon getAvatar24()
	{
		if (avatar24 == null)
		{
			String imageData = valueMap.getString("avatar24");
			if (imageData == null)
				avatar24 = new NoAvatarIcon(this, 24);
			else
				avatar24 = new RoundAvatarIcon(24, imageData);
		}
		return avatar24;
	}

	/**
	 * Every requested privilege must be held in one single repository; holdings split over
	 * repositories do not count. With no arguments it is true as soon as the user has any
	 * repository entry.
	 */
	public boolean hasPrivilegesInAnyRepository(RepositoryPrivilege... privileges)
	{
		if (isAdmin())
			return true;
			
		List<RepositoryPrivilege> list = Arrays.asList(privileges);
		
		for (List<RepositoryPrivilege> inRepo : this.privileges.values())
		{
			if (inRepo.containsAll(list))
				return true;
		}
		return false;
	}

	public boolean hasPrivileges(RepositoryPrivilege... privileges)
	{
		return hasPrivileges(getStore().getCurrentRepository(), privileges);
	}
	
	public boolean hasPrivileges(Collection<RepositoryPrivilege> privileges)
	{
		return hasPrivileges(getStore().getCurrentRepository(), privileges);
	}
	
	public boolean hasPrivileges(MTRepositoryHeader repository,
		RepositoryPrivilege... privileges)
	{
		// A missing repository is logged and treated as no privileges rather than failing.
		if (repository == null)
		{
			Logger.getLogger(getClass().getName()).log(Level.SEVERE,
				"repository is null, can not check privileges");
			return false;
		}
		return hasPrivileges(repository, Arrays.asList(privileges));
	}
	
	public boolean hasPrivileges(MTRepositoryHeader repository,
		Collection<RepositoryPrivilege> privileges)
	{
		// The full-map check comes before the local and admin shortcuts, so it applies to those
		// callers too.
		valueMap.assertFull();
		if (getStore().isLocal())
			return true;

		if (isAdmin())
			return true;

		List<RepositoryPrivilege> list = this.privileges.get(repository.getID());
		return list != null && list.containsAll(privileges);
	}
	
	/**
	 * Returns this user when already full; otherwise loads the full record and returns a new
	 * instance, leaving this one unchanged, or null when the server finds no such user.
	 */
	public MTUser expand() throws MTAccessException
	{
		if (valueMap.isFull())
			return this;
			
		try
		{
			List<ValueMap> result = service(UserService.class)
				.getUsers(idList(getUserId()));
			return result.isEmpty() ? null : new MTUserImpl(getStore(), result.get(0));
		}
		catch (AccessDeniedException t)
		{
			throw new MTAccessException("Error expanding user with username=" +
				getUserId(), t);
		}
		catch (ServiceConnectException ex)
		{
			throw new MTConnectException(ex);
		}
	}
	
	public void save() throws MTAccessException
	{
		valueMap.assertFull();
		try
		{
			// The pending privilege changes and changed settings are cleared only after the
			// service call returns, so after a failure they stay queued for the next save.
			service(UserService.class).saveUser(toValueMap());
			
			valueMap.remove("addedPrivileges");
			valueMap.remove("removedPrivileges");
			updatedSettings.clear();
			
			// Am I saving myself?
			if (equals(getStore().getCurrentUser()))
				getStore().setCurrentUser(this);
		}
		catch (AccessDeniedException t)
		{
			throw new MTAccessException("Error saving user:", t);
		}
		catch (ServiceConnectException ex)
		{
			throw new MTConnectException(ex);
		}
	}

	@Override
	public ValueMap getBulkSaveValueMap()
	{
		return toValueMap();
	}

	@Override
	public void postBulkSave(BulkOperationResult result)
	{
	}
	
	/**
	 * For a normal privilege the bit goes into the added set; for an inverted one, granting means
	 * clearing the bit, so it goes into the removed set. A bit already pending in the opposite set
	 * is dropped instead, cancelling the earlier change: remove then add of the same normal
	 * privilege leaves both sets without it.
	 */
	public void addPrivilege(MTRepository repository, RepositoryPrivilege priv)
	{
		List<RepositoryPrivilege> privs = privileges.get(repository.getID());
		if (privs == null)
		{
			privs = new ArrayList<>();
			privileges.put(repository.getID(), privs);
		}
		
		if (!privs.contains(priv))
			privs.add(priv);
			
		if (priv.isInverted())
		{
			if (getAddedPrivileges(repository).contains(priv.bit()))
				getAddedPrivileges(repository).remove(priv.bit());
			else
				getRemovedPrivileges(repository).add(priv.bit());
		}
		else
		{
			if (getRemovedPrivileges(repository).contains(priv.bit()))
				getRemovedPrivileges(repository).remove(priv.bit());
			else
				getAddedPrivileges(repository).add(priv.bit());
		}
	}

	/**
	 * Mirror of addPrivilege: revoking a normal privilege queues its bit as removed, revoking an
	 * inverted one queues it as added, and an opposite pending entry is cancelled instead.
	 */
	public void removePrivilege(MTRepository repository, RepositoryPrivilege priv)
	{
		List<RepositoryPrivilege> privs = privileges.get(repository.getID());
		if (privs != null)
			privs.remove(priv);
			
		if (priv.isInverted())
		{
			if (getRemovedPrivileges(repository).contains(priv.bit()))
				getRemovedPrivileges(repository).remove(priv.bit());
			else
				getAddedPrivileges(repository).add(priv.bit());
		}
		else
		{
			if (getAddedPrivileges(repository).contains(priv.bit()))
				getAddedPrivileges(repository).remove(priv.bit());
			else
				getRemovedPrivileges(repository).add(priv.bit());
		}
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}

	@Override
	public String getSetting(String key)
	{
		return settings.get(key);
	}

	/**
	 * Updates both the local view and the changed-settings buffer that the next save sends.
	 */
	public void setSetting(String key, String value)
	{
		settings.put(key, value);
		updatedSettings.put(key, value);
	}
	
	/**
	 * Normal privileges are present when their bit is set, inverted ones when their bit is clear.
	 * Example: mask 0b0101 with an inverted privilege on bit 0b0010 gives 0b0111, which differs
	 * from the mask, so that privilege is held.
	 */
	public static List<RepositoryPrivilege> parsePrivileges(Long value)
	{
		if (value == null)
			return new ArrayList<>();

		List<RepositoryPrivilege> list = new ArrayList<>();
		for (RepositoryPrivilege priv : RepositoryPrivilege.values())
		{
			if (priv.isInverted())
			{
				if ((value.longValue() | priv.bit()) != value.longValue())
					list.add(priv);
			}
			else if ((value.longValue() & priv.bit()) != 0)
				list.add(priv);
		}
		return list;
	}

	/**
	 * Inverse of parsePrivileges: inverted privileges set their bit only when absent from the
	 * list, normal ones when present.
	 */
	public static long toValuePrivilege(List<RepositoryPrivilege> privList)
	{
		long result = 0;
		for (RepositoryPrivilege p : RepositoryPrivilege.values())
		{
			if (p.isInverted() && !privList.contains(p))
				result |= p.bit();
		}

		for (RepositoryPrivilege p : privList)
		{
			if (!p.isInverted())
				result |= p.bit();
		}
		return result;
	}

	private List<ServerPrivilege> parseServerPrivileges(long value)
	{
		List<ServerPrivilege> list = new ArrayList<>();
		for (ServerPrivilege priv : ServerPrivilege.values())
		{
			if ((value & priv.bit()) != 0)
				list.add(priv);
		}
		return list;
	}
	
	private long toValueServerPrivilege(List<ServerPrivilege> privList)
	{
		long result = 0;
		for (ServerPrivilege priv : privList)
			result |= priv.bit();
		return result;
	}
	
	/**
	 * Creates the "addedPrivileges" map and the per-repository set on first use, so callers can
	 * add to the returned set directly.
	 */
	@SuppressWarnings("unchecked")
	private Set<Long> getAddedPrivileges(MTRepository repository)
	{
		Map<Long, Set<Long>> map = valueMap.getMap("addedPrivileges");
		if (map == null)
		{
			map = new HashMap<>();
			valueMap.putMap("addedPrivileges", map);
		}
		Set<Long> set = map.get(repository.getID());
		if (set == null)
		{
			set = new HashSet<>();
			map.put(repository.getID(), set);
		}
		
		return set;
	}
	
	@SuppressWarnings("unchecked")
	private Set<Long> getRemovedPrivileges(MTRepository repository)
	{
		Map<Long, Set<Long>> map = valueMap.getMap("removedPrivileges");
		if (map == null)
		{
			map = new HashMap<>();
			valueMap.putMap("removedPrivileges", map);
		}
		Set<Long> set = map.get(repository.getID());
		if (set == null)
		{
			set = new HashSet<>();
			map.put(repository.getID(), set);
		}
		return set;
	}

	public void addPrivilege(ServerPrivilege priv)
	{
		if (!serverPrivileges.contains(priv))
			serverPrivileges.add(priv);
	}

	public void removePrivilege(ServerPrivilege priv)
	{
		serverPrivileges.remove(priv);
	}

	public boolean hasServerPrivileges(Collection<ServerPrivilege> privileges)
	{
		valueMap.assertFull();
		if (getStore().isLocal())
			return true;
		
		// Copies the argument so removing admin privileges never changes the caller's collection.
		privileges = new ArrayList<>(privileges);
		if (isAdmin())
		{
			// For an admin, admin-level server privileges are dropped from the requirement; only
			// the rest must be granted explicitly.
			for (ServerPrivilege p : ServerPrivilege.values())
				if (p.isAdminPrivilege())
					privileges.remove(p);
		}

		// An empty requirement, or one fully covered by admin status, is always met.
		return privileges.isEmpty() || (serverPrivileges != null &&
			serverPrivileges.containsAll(privileges));
	}

	public boolean hasServerPrivileges(ServerPrivilege... privileges)
	{
		return hasServerPrivileges(Arrays.asList(privileges));
	}
}
