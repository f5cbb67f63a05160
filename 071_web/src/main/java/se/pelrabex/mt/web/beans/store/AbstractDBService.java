package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.SessionContext;
import jakarta.persistence.EntityManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.web.beans.Permissions;
import se.pelrabex.mt.web.beans.Privileges;
import se.pelrabex.mt.web.beans.entities.ChartModelEntity;
import se.pelrabex.mt.web.beans.entities.ExternalDocEntity;
import se.pelrabex.mt.web.beans.entities.GroupEntity;
import se.pelrabex.mt.web.beans.entities.ModelLanguageEntity;
import se.pelrabex.mt.web.beans.entities.RepositoryEntity;
import se.pelrabex.mt.web.beans.entities.SnapshotEntity;
import se.pelrabex.mt.web.beans.entities.SymbolEntity;
import se.pelrabex.mt.web.beans.entities.SymbolLanguageEntity;
import se.pelrabex.mt.web.beans.entities.UserEntity;
import se.pelrabex.mt.web.beans.store.event.EventProvider;
import se.pelrabex.mt.web.beans.store.monitor.StoreMetrics;

/**
 * Database implementation of services.
 * 
 * This class is a non-EJB class providing services to the EJBs.
 */
public abstract class AbstractDBService {
  private static final Logger LOG = 
      Logger.getLogger(AbstractDBService.class.getName());

  public enum DB_PROVIDER {
		H2, MY_SQL, SQL_SERVER, ORACLE, UNKNOWN
	};

	/**
	 * @see EntityManager#unwrap
	 */
	protected DB_PROVIDER getDatabase() {
		try {
			Connection connection =
					em.unwrap(Connection.class);
			
			if(connection != null) {
				DatabaseMetaData metaData = connection.getMetaData();
				
				// Examine product name
				String name = metaData.getDatabaseProductName();
				
				if(name != null) {
					if(name.toLowerCase().contains("oracle"))
						return DB_PROVIDER.ORACLE;
					
					if(name.toLowerCase().contains("sql server"))
						return DB_PROVIDER.SQL_SERVER;
					
					if(name.toLowerCase().contains("mysql"))
						return DB_PROVIDER.MY_SQL;
				}
			}

			// Any product name that is not matched, and a null connection, both fall back to H2.
			// UNKNOWN is returned only when the lookup throws.
			return DB_PROVIDER.H2;
			
		} catch(Exception ex) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
		}
		
		return DB_PROVIDER.UNKNOWN;
	}
	
	/**
	 * Partition a list into multiple lists no greater than 500 elements.
	 * 
	 * @param idList Long ID list to partition
	 * @return List IDs partition
	 */
	protected List<List<Long>> partitionIdList(List<Long> idList) {
		// Example: 1200 ids give slices [0,500), [500,1000) and [1000,1200). An empty list gives
		// no partitions. Each slice is copied, so later changes to idList do not reach the result.
		int MAX_ELEMENT_SZ = 500;
		
		int start = 0, end = 
				(MAX_ELEMENT_SZ > idList.size()) ? 
						idList.size() : 
						MAX_ELEMENT_SZ;
		
		List<List<Long>> result = 
				new ArrayList<List<Long>>();
		
		while((end <= idList.size()) && (start < idList.size())) {
			List<Long> partition = 
					idList.subList(start, end);
			
			result.add(new ArrayList<Long>(partition));
			
			start = end;
			end = (end + MAX_ELEMENT_SZ) > idList.size() ?
					idList.size() : (end + MAX_ELEMENT_SZ);
		}
		
		return result;
	}
	
	/**
   * Partition a list into multiple comma-separated lists no greater
   * than 500 elements, each enclosed in parentheses.
   * 
   * @param idList Long ID list to partition
   * @return List IDs partitions
   */
  protected List<String> partitionIdListToInLists(List<Long> idList) {
    List<String> out = new ArrayList<>();
    
    // Each partition becomes text such as "(3,7,9)" for use in a SQL IN clause. An empty id list
    // yields no strings.
    return partitionIdList(idList).stream().map((List<Long> idSubList) -> {
      return idSubList.stream().map(id -> id.toString())
          .collect(Collectors.joining(",", "(", ")"));
    }).collect(Collectors.toList());
  }

	public static class FieldValue {
		private String fieldName;
		private Class fieldClass;
		private Object value;
		
		public FieldValue(String fieldName, Class fieldClass, Object value) {
			this.fieldName = fieldName;
			this.fieldClass = fieldClass;
			this.value = value;
		}
		
		public String getFieldName() {
			return fieldName;
		}
		
		public Class getFieldClass() {
			return fieldClass;
		}
		
		public Object getValue() {
			return value;
		}
	}
	
	/** Lock to synchronize on when updating the value cache */
	private final Object cacheLock = new Object();
	
	/** Time for which objects that have been edited are reserved, checked in milliseconds */
	public final int LOCK_TIME_MILLIS = 30000;

	/** Session context, use this if in a service context */
	private SessionContext ctx;
	
	/** User ID, this may be used if not in a session context */
	private String userId;
	
	private UserEntity user;
	
	/** JPA entity manager */
	protected EntityManager em;
	protected javax.sql.DataSource dataSource;
	protected Set<String> currentUserGroups = Collections.EMPTY_SET;
	
	/** The calling host */
	protected ClientCall clientCall;
	protected EventProvider eventProvider;
	protected StoreMetrics metrics;
	
	public AbstractDBService(SessionContext ctx) {
		this.ctx = ctx;
	}
	
	public boolean isLocalRepository() {
		return ctx == null;
	}
	
	/**
	 * @param methodName Method name
	 * @return True if this service has a public method called methodName.
	 * Throws if there is more than one such method.
	 */
	public boolean hasServiceMethod(String methodName) {
		Method result = null;
		
		// getMethods includes inherited public methods, so an overload or an inherited method with
		// the same name also causes the throw.
		for(Method m : getClass().getMethods()) {
			if(m.getName().equals(methodName)) {
				if(result != null)
					throw new RuntimeException("Service interface " + 
							getClass().getName() + " can only have one method called " + methodName);
				
				result = m;
			}
		}
		
		return result != null;
	}
	
	/**
	 * Set the programmatically bound entity manager.
	 * This is used by non-EJBs.
	 * 
	 * @param em New entity manager to set
	 */
	public void setEntityManager(EntityManager em) {
		this.em = em;
	}
	
	/**
	 * Set the programmatically bound datasource.
	 * This is used by non-EJBs.
	 * 
	 * @param dataSource Datasource to set
	 */
	public void setDataSource(javax.sql.DataSource dataSource) {
		this.dataSource = dataSource;
	}
	
	public void setGroups(Set<String> groups) {
		// The set is wrapped in a read-only view, so later changes made by the owner of the set
		// still show through.
		this.currentUserGroups = Collections.unmodifiableSet(groups);
	}
	
	public void setClientCall(ClientCall clientCall) {
		this.clientCall = clientCall;
	}
	
	public void setMetrics(StoreMetrics metrics) {
		this.metrics = metrics;
	}
	
  public void setEventProvider(EventProvider provider) {
    // A service created by createService has no provider yet, so the warning appears only when a
    // provider is set a second time.
    if (eventProvider != null) {
      Logger.getLogger(getClass().getName()).log(Level.WARNING,
          "Someone is resetting the event provider.");
    }
	  this.eventProvider = provider;
	}
	
	public void setUserId(String userId) {
	  this.userId = userId;
	  this.user = null;
	}
	
	/**
	 * Get the user name of the currently logged in user
	 * 
	 * @return User name
	 */
	protected String getUserId() {
	  if (ctx == null) {
	    return userId;
	  } else {
	    return ctx.getCallerPrincipal().getName();
	  }
	}
	
	protected UserEntity getUser() {
	  // The user is loaded once and cached. setUserId clears the cache, but with a session context
	  // the caller principal is used regardless.
	  if (user == null) {
	    user = em.find(UserEntity.class, getUserId());
	  }
	  return user;
	}
	
	/**
	 * Returns a one-element set of -1 instead of an empty one, so an IN list built from the result
	 * is never empty.
	 */
	protected Collection<Long> getGroupIDs() {
	  var groupIds = getUser().getGroups().stream()
	      .map(GroupEntity::getId)
	      .collect(Collectors.toSet());
	  if (groupIds.isEmpty()) {
	    return Set.of(-1L);
	  }
	  return groupIds;
	}
	
	protected boolean isUserInGroup(String groupUUID) {
		return getUser().getGroups().stream()
		    .map(GroupEntity::getUuid)
		    .anyMatch(groupUUID::equals);
	}
	
	protected boolean isUserInRole(String role) {
		// Needs a session context.
		return ctx.isCallerInRole(role);
	}

	protected <T extends AbstractDBService> T createService(Class<T> serviceClass) {
    return createService(serviceClass, ctx, em, dataSource, getUserId(),
        eventProvider, metrics);
	}
	
	/**
	 * For each consecutive N elements of <tt>all</tt>, execute <tt>subListConsumer</tt>.
	 * 
	 * @param all
	 * @param maxElements
	 * @param subListConsumer 
	 */
	protected static <T> void subLists(Collection<T> all, int maxElements, Consumer<List<T>> subListConsumer) {
		// call subListConsumer with N lists, no more than maxElements each
		List<T> _all = new ArrayList<>(all);
		
		List<T> subset;
		// Works on a copy, so the caller's collection is not emptied. Example: 7 elements with
		// maxElements 3 reach the consumer as 3, 3 and 1. A maxElements of 0 or less never calls
		// the consumer.
		while((subset = removeFirstNElements(_all, maxElements)).size() > 0) {
			subListConsumer.accept(subset);
		}
	}
	
	/**
	 * Remove and return N elements from <tt>collection</tt>
	 * 
	 * @param collection Collection to remove from
	 * @param n Number of elements
	 * @return N elements
	 */
	protected static <T> List<T> removeFirstNElements(Collection<T> collection, int n) {
		List<T> result = new ArrayList<>();
		int count = 0;
		Iterator<T> it = collection.iterator();
		
		// Removes the taken elements from the given collection through the iterator, so the
		// collection must support removal.
		while((count++ < n) && it.hasNext()) {
			result.add(it.next());
			it.remove();
		}
		
		return result;
	}
	
	/**
	 * Use with <code>SELECT ... WHERE ...list_property IN ?</code>
	 */
	protected String prepareNativeSQL(String sql, String ... params) {
		// Every '?' is replaced by the next param as raw text. Callers therefore pass values that
		// are already formatted, such as a number or a "(1,2,3)" string from
		// partitionIdListToInLists. split drops trailing empty parts, but a '?' at the very end
		// still gets its param, because a param is appended after each part.
		String[] parts = sql.split("\\?");
		StringBuilder builder = new StringBuilder();
		int paramIndex = 0;

		if(sql.startsWith("?"))
			builder.append(params[paramIndex++]);
			
		for(int i = (sql.startsWith("?") ? 1 : 0);i < parts.length; i++, paramIndex++) {
			builder.append(parts[i]);

			if(paramIndex < params.length)
				builder.append(params[paramIndex]);
		}

		return builder.toString();
	}

	/**
	 * Removes the items from <tt>idList</tt> that the current user can not access for reading.
	 * Only LongProperties specifying an ID/OID is supported.
	 * 
	 * @param idList ID/OID list
	 * @param repositoryID Repository specifying ACL
	 */
	public void filterReadable(Class entityClass, long repositoryID, List<Long> idList) {
		filter(entityClass, repositoryID, idList, false);
	}

	/**
	 * Returns list of JsonData items from <tt>data</tt> that the current user can access for reading.
	 * 
	 * @param repositoryID Repository specifying ACL
	 * @param data List of JsonData items; data must include the following items for ACL checking:
	 * 		(1) id - the ID of the entity to filter,
	 * 		(2) ownerRead, ownerWrite, groupRead, groupWrite, allRead, allWrite - ACL settings
	 * 		(3) group - the group of the entity to filter
	 * 		(4) owner - the owner of the entity to filter
	 * 
	 * @return JsonData items from <tt>data</tt> that the current user can access for reading.
	 */
	public List<JsonData> filterReadable(long repositoryID, Collection<JsonData> data) { 
		// check if is not a service or ACL is not needed for the repository
		RepositoryEntity repo = em.find(RepositoryEntity.class, repositoryID);
		// The result is a new list in input order, returned unfiltered in standalone mode, for
		// empty data, for a missing repository, or when permissions are off.
		if ((ctx == null) ||
			data.isEmpty() ||
			(repo == null) || !repo.isEnablePermissions()) {
			
			// maintain ordering so caller can still use the input list for sorting 
			return data.stream().collect(Collectors.toList());
		}

		return data.stream()
			.filter(this::isReadable)
			.collect(Collectors.toList());
	}
	
	/**
	 * Check if entityID can be accessed for reading by the current user.
	 * 
	 * @param entityID An entity ID/OID
	 * @param repositoryID Repository specifying ACL
	 * @return True if the ID can be accessed for reading
	 */
	public boolean isReadable(Class entityClass, long repositoryID, long entityID) {
		List<Long> idList = new ArrayList<>();

		idList.add(entityID);
		filterReadable(entityClass, repositoryID, idList);
		
		// The single-element list is emptied by the filter when access is denied.
		return !idList.isEmpty();
	}
	
	/**
	 * Internal check if the current user can access content specified by <tt>data</tt> for reading.
	 * 
	 * @param data JsonData describing content to check on
	 * 
	 * @return <code>true</code> if data should be shown to the user, <code>false</code> otherwise
	 */
	private boolean isReadable(JsonData data) {
		// The id and ACL flags must be present in data. group and owner may be absent and then
		// count as null.
		AccessControlled ac = new AccessControlled(data.getLong("id"), 
				data.getBoolean("ownerRead"), data.getBoolean("ownerWrite"),
				data.getBoolean("groupRead"), data.getBoolean("groupWrite"),
				data.getBoolean("allRead"), data.getBoolean("allWrite"),
				data.get("group") != null ? ((JsonData) data.get("group")).getString("uuid") : null, 
				data.get("owner") != null ? ((JsonData) data.get("owner")).getString("username") : null
			);
		
		return ac.isReadAccess();
	}	

	/**
	 * Removes the items from <tt>idList</tt> that the current user can not access for writing.
	 * Only LongProperties specifying an ID/OID is supported.
	 * 
	 * @param idList ID/OID list
	 * @param repositoryID Repository specifying ACL
	 */	
	public void filterWritable(Class entityClass, long repositoryID, List<Long> idList) {
		filter(entityClass, repositoryID, idList, true);
	}

	/**
	 * Check if entityID can be accessed for writing by the current user.
	 * 
	 * @param entityID An entity ID/OID
	 * @param repositoryID Repository specifying ACL
	 * @return True if the ID can be accessed for writing
	 */
	public boolean isWritable(Class entityClass, long repositoryID, long entityID) {
		List<Long> idList = new ArrayList<>();

		idList.add(entityID);
		filterWritable(entityClass, repositoryID, idList);
		
		return !idList.isEmpty();
	}
	
	/**
	 * Get privileges on a specific repository for the currently logged in user
	 * 
	 * @param repositoryID Repository ID to check privileges on
	 * 
	 * @return Privileges, <tt>null</tt> if the user does not have any privileges
	 */
	public Privileges getPrivileges(long repositoryID) {
		if(isUserAdmin())
			return new Privileges(Privileges.Privilege.all());

		Privileges priv = null;
		Long privBits = null;
		JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("AbstractService.userPrivileges")
				.setParameter("userID", getUserId())
				.setParameter("repositoryID", repositoryID)
				.getResultList()
			);
		
		// Check UID permissions
		if(rs.nextRow()) {
			rs.nextString();	// skip GUID
			privBits = rs.nextLong();
		}
		
		// Check group permissions
		String sql = prepareNativeSQL(SQL_GROUP_PRIVILEGES, repositoryID + "");
		
		rs = new JPQLResultSet(em.createNativeQuery(sql).getResultList());
		
		// Only groups the user belongs to are merged. The first matching source, whether the user
		// row or a group row, is taken as it is, and later groups are combined into it. If there
		// is no user row and no matching group, the method returns null rather than empty
		// privileges.
		while(rs.nextRow()) {
			String groupId = rs.nextString();
			long groupPriv = rs.nextLong();
			
			if(isUserInGroup(groupId)) {
				// User is in a group providing some additional privileges
				if(privBits == null) {
					privBits = groupPriv;
				} else {
					// Bits 7, 8, 9 and 11 are merged with AND, all other bits with OR
					long NEGATE = (0x1l << 7) | (0x1l << 8) | (0x1l << 9) | (0x1l << 11);
					
					// Special care must be taken with on/off bits
					privBits = (privBits ^ NEGATE) | (groupPriv ^ NEGATE);
					// Flipping bits 7, 8, 9 and 11 before the OR and flipping them back here turns
					// the OR into an AND on those bits only. For example, if bit 7 is 1 in
					// privBits and 0 in groupPriv, the flipped values are 0 and 1, the OR gives 1,
					// and flipping back gives 0. Every other bit is XORed with 0 both times and
					// keeps its plain OR.
					privBits ^= NEGATE;
				}
			}
		}
		
		return (privBits == null) ? 
				null :
				new Privileges(privBits);
	}
	
	/**
	 * Sort a list of ValueMaps after an attribute.
	 * 
	 * @param maps Value maps to sort
	 * @param idKey Key of the ID property in <tt>maps</tt>
	 * @param idList IDs in the order to sort by
	 */
	protected void sortValueMaps(List<ValueMap> maps, final String idKey, final List idList) {
		Collections.sort(maps, new Comparator<ValueMap>() {
			@Override
			public int compare(ValueMap o1, ValueMap o2) {
				Object id1 = o1.getObject(idKey), id2 = o2.getObject(idKey);
			
				// An id that is not in idList gets index -1 and sorts before all listed ids.
				// Collections.sort is stable, so maps with equal positions keep their relative
				// order.
				return idList.indexOf(id1) - idList.indexOf(id2);
			}
		});
	}
	
	protected boolean isUserAdmin() {
		// Without a session context every caller counts as admin, which also protects isUserInRole
		// from a missing context.
		if(ctx == null)
			return true;	// standalone repository, no rights management
		
		return isUserInRole("ADMIN");		
	}
	
	protected void lockSymbol(long symbolID, Date clientDate) throws LockException, OutOfDateException {
		lockSymbol(em.find(SymbolEntity.class, symbolID), clientDate);
	}
	
	/**
	 * Internal method, lock symbol
	 * 
	 * @param symbol Symbol
	 * @param clientDate Client last date, used to check for out of date exceptions
	 * @throws LockException
	 * @throws OutOfDateException
	 */
	protected void lockSymbol(SymbolEntity symbol, Date clientDate) throws LockException, OutOfDateException {
		if(ctx == null)
			return;	// standalone-operation -> isn't needed
		
		// The lock is checked before the symbol is stamped, so a rejected lock leaves the symbol
		// unchanged. A symbol lock always lasts the fixed LOCK_TIME_MILLIS from now.
		tryLock(symbol, clientDate);
		
		Date now = new Date();
		
		symbol.setLocked(now);
		symbol.setLockedBy(getUserId());
	}
	
	protected void lockModel(long modelID, Date clientDate) throws LockException, OutOfDateException {
		lockModel(modelID, clientDate, LOCK_TIME_MILLIS);
	}
	
	/**
	 * Internal method, lock model
	 * 
	 * @param modelID Model OID
	 * @param clientDate Client last date, used to check for out of date exceptions
	 * @throws LockException
	 * @throws OutOfDateException
	 */
	protected void lockModel(long modelID, Date clientDate, long duration) throws LockException, OutOfDateException {
		lockModel(em.find(ChartModelEntity.class, modelID), clientDate, duration);
	}
	
	protected void lockModel(ChartModelEntity model, Date clientDate) throws LockException, OutOfDateException {
		lockModel(model, clientDate, LOCK_TIME_MILLIS);
	}
	
	/**
	 * Internal method, lock model
	 * 
	 * @param model Model
	 * @param clientDate Client last date, used to check for out of date exceptions
	 * @throws LockException
	 * @throws OutOfDateException
	 */
	protected void lockModel(ChartModelEntity model, Date clientDate, long duration) throws LockException, OutOfDateException {
		if(ctx == null)
			return;	// standalone-operation -> isn't needed
		
		Date now = new Date();
		Date lockedDate = model.getLocked();
		
		// A lock counts as live for LOCK_TIME_MILLIS after its stamp. It blocks only when another
		// user holds it. A lock with a null holder, or one held by the caller, does not block.
		if(lockedDate != null) {
			Date lockExpireTime = new Date(lockedDate.getTime() + LOCK_TIME_MILLIS);
			
			if(lockExpireTime.after(new Date())) {
				// Model has been locked in forward time
				String lockedBy = (model.getLockedBy() == null) ? null : model.getLockedBy().trim();
				
				if((lockedBy != null) && !getUserId().trim().equalsIgnoreCase(lockedBy)) {
					Calendar cal = Calendar.getInstance();
					
					cal.setTime(lockedDate);
					
					long timeUntilExpire = lockExpireTime.getTime() - now.getTime();
					
					Map<Long, String> titleMap = new HashMap<>();
					for (ModelLanguageEntity lang : model.getLanguages()) {
						long langId = lang.getLanguageEntity().getId();
						titleMap.put(langId, model.getTitle(lang.getLanguageEntity()));						
					}					
					
					UserEntity u = em.find(UserEntity.class, model.getLockedBy());

					String fullName = u.getFirstName() + " " + u.getLastName();												
					throw new LockException(
							cal, 
							timeUntilExpire, 
							model.getLockedBy(), 
							fullName, 
							model.getId(), 
							true, 
							titleMap);
				}
			}
		}
		
		Date serverDate = model.getLastModified();
		
		// Both dates are cut to whole seconds before they are compared, so a client date that
		// differs from the server date only in milliseconds is not treated as older. For example,
		// 12345 ms becomes 12000.
		serverDate = new Date((serverDate.getTime() / 1000) * 1000);
		
		if(clientDate != null)
			clientDate = new Date((clientDate.getTime() / 1000) * 1000);

		Map<Long, String> titleMap = new HashMap<Long, String>();
		for (ModelLanguageEntity lang : model.getLanguages()) {
			long langId = lang.getLanguageEntity().getId();
			titleMap.put(langId, model.getTitle(lang.getLanguageEntity()));
		}
						
		// An older client date is accepted only if the caller holds the lock or was the last
		// modifier. Both checks trim and ignore case. A null client date always raises
		// OutOfDateException, reported with a client time of 0.
		if(clientDate != null) {
			if( clientDate.before(serverDate) )	{
				boolean ok = false;
				if(model.isLocked() && (model.getLockedBy() != null)) {
					ok = model.getLockedBy().trim().equalsIgnoreCase(getUserId().trim());
				} else {
					ok = model.getLastModifiedBy().getUserId().
							trim().equalsIgnoreCase(getUserId().trim());
				}
				
				if(!ok) {
					// Not the last one to update the model
					Calendar client = Calendar.getInstance();
					client.setTime(clientDate);
					Calendar server = Calendar.getInstance();
					server.setTime(serverDate);
										
					UserEntity u = model.getLastModifiedBy();
					String fullName = u.getFirstName() + " " + u.getLastName();							
					throw new OutOfDateException(
							client, server, 
							u.getUserId(), 
							fullName, 
							model.getId(), 
							true, 
							titleMap);
				}				
			}

			// Lock to increment model, reserve enough time for increments
			// to finish before lock ends
			long forwardTime = Math.max(0l, duration - LOCK_TIME_MILLIS);
			
			long lockTime = now.getTime() + forwardTime;

			if((model.getLocked() == null) || 
					(lockTime > model.getLocked().getTime())) {
				model.setLocked(new Date(lockTime));
			}
			
			model.setLockedBy(getUserId());
		} else {
			Calendar server = Calendar.getInstance();
			server.setTime(serverDate);
			Calendar client = Calendar.getInstance();
			client.setTime(new Date(0L));
			UserEntity u = model.getLastModifiedBy();
			String fullName = u.getFirstName() + " " + u.getLastName();							
			throw new OutOfDateException(
					client, server, 
					u.getUserId(), 
					fullName, 
					model.getId(), 
					false, 
					titleMap);
		}
	}
	
	/**
	 * Internal method, test for lock on symbol
	 * 
	 * @param symbol Symbol
	 * @param clientDate Client last date, used to check for out of date exceptions
	 * @throws LockException
	 * @throws OutOfDateException
	 */
	protected void tryLock(SymbolEntity symbol, Date clientDate) throws LockException, OutOfDateException {
		if(ctx == null)
			return;	// standalone-operation -> isn't needed
		
		Date now = new Date();
		Date lockedDate = symbol.getLocked();
		
		if(lockedDate != null) {
			Date lockExpireTime = new Date(lockedDate.getTime() + LOCK_TIME_MILLIS);
			
			if(lockExpireTime.after(now)) {
				// Symbol has been locked in forward time
				String lockedBy = (symbol.getLockedBy() == null) ? null : symbol.getLockedBy().trim();
				
				// The holder is compared trimmed and case-insensitively, the same way the model
				// lock does it.
				if((lockedBy != null) && !getUserId().trim().equalsIgnoreCase(lockedBy)) {
					Calendar cal = Calendar.getInstance();
					
					cal.setTime(lockedDate);

					long timeUntilExpire = lockExpireTime.getTime() - now.getTime();

					Map<Long, String> titleMap = new HashMap<Long, String>();
					for (SymbolLanguageEntity lang : symbol.getLanguages()) {
						long langId = lang.getLanguageEntity().getId();
						titleMap.put(langId, symbol.getTitle(lang.getLanguageEntity()));						
					}					
					
					UserEntity u = em.find(UserEntity.class, symbol.getLockedBy());

					String fullName = u.getFirstName() + " " + u.getLastName();							
					throw new LockException(cal, timeUntilExpire, symbol.getLockedBy(), fullName, 
							symbol.getId(), false, titleMap);
				}
			}
		}
		
		Date serverDate = symbol.getLastModified();
		
		serverDate = new Date((serverDate.getTime() / 1000) * 1000);
		
		if(clientDate != null)
			clientDate = new Date((clientDate.getTime() / 1000) * 1000);
		
		Map<Long, String> titleMap = new HashMap<Long, String>();
		for (SymbolLanguageEntity lang : symbol.getLanguages()) {
			long langId = lang.getLanguageEntity().getId();
			titleMap.put(langId, symbol.getTitle(lang.getLanguageEntity()));
		}
						
		if(clientDate != null) {
			if( clientDate.before(serverDate) )	{
				boolean ok = false;
				
				if(symbol.isLocked() && (symbol.getLockedBy() != null)) {
					ok = symbol.getLockedBy().trim().equalsIgnoreCase(ctx.getCallerPrincipal().getName().trim());
				} else {
					ok = symbol.getLastModifiedBy().getUserId().
							trim().equalsIgnoreCase(ctx.getCallerPrincipal().getName().trim());
				}
				
				if(!ok) {
					// Not the last one to update the symbol
					Calendar client = Calendar.getInstance();
					client.setTime(clientDate);
					Calendar server = Calendar.getInstance();
					server.setTime(serverDate);
										
					UserEntity u = symbol.getLastModifiedBy();

					String fullName = u.getFirstName() + " " + u.getLastName();							
					throw new OutOfDateException(client, server, u.getUserId(), fullName, symbol.getId(), false, titleMap);
				}				
			}
		} else {
			Calendar server = Calendar.getInstance();
			server.setTime(serverDate);
			Calendar client = Calendar.getInstance();
			client.setTime(new Date(0L));
			UserEntity u = symbol.getLastModifiedBy();
			String fullName = u.getFirstName() + " " + u.getLastName();							
			throw new OutOfDateException(client, server, u.getUserId(), fullName, symbol.getId(), false, titleMap);
		}
	}	
	
	private void filter(Class entityClass, long repositoryID, List<Long> idList, boolean isWrite) {
		// check if is not a service or ACL is not needed for the repository
		RepositoryEntity repo = em.find(RepositoryEntity.class, repositoryID);
		// The list is left untouched in standalone mode, for an empty list, for a missing
		// repository, for a repository with permissions off, and for admins.
		if ((ctx == null) || 
			idList.isEmpty() ||
			(repo == null) || !repo.isEnablePermissions()) {
			
			return;
		}
		
		if(isUserAdmin())
			return;
		
		// Duplicate ids are collapsed for the query. retainAll then keeps the caller's order and
		// duplicates. Any id with no matching row is removed.
		Collection<AccessControlled> acs = loadAccessControlled(entityClass, new HashSet<Long>(idList));
		
		Set<Long> accepted = (isWrite) ? 
				acs.stream().filter(AccessControlled::isWriteAccess).map(AccessControlled::getEntityID).collect(Collectors.toSet()) :
				acs.stream().filter(AccessControlled::isReadAccess).map(AccessControlled::getEntityID).collect(Collectors.toSet());
		
		idList.retainAll(accepted);
	}
	
	/**
	 * The SQL is chosen by class, and any class other than documents and models falls back to the
	 * symbol query. The read order below must match the column order of all three queries.
	 */
	private Collection<AccessControlled> loadAccessControlled(Class entityClass, Set<Long> idList) {
		HashSet<AccessControlled> result = new HashSet<AccessControlled>();
		
		if(!idList.isEmpty()) {
			String sql = null;
			
			if(entityClass == ExternalDocEntity.class) {
				sql = SQL_DOC_PERMISSIONS_ID_LIST;
			} else if(entityClass == ChartModelEntity.class) {
				sql = SQL_MODEL_PERMISSIONS_ID_LIST;
			} else {
				sql = SQL_SYMBOL_PERMISSIONS_ID_LIST;
			}
			
			JPQLResultSet rs = new NativeQuery.Longs(em, sql).setListParam(1, idList).getResultSet();
			
			while(rs.nextRow()) {
				long id = rs.nextLong();
				boolean ownerRead = rs.nextBoolean();
				boolean ownerWrite = rs.nextBoolean();
				boolean groupRead = rs.nextBoolean();
				boolean groupWrite = rs.nextBoolean();
				boolean allRead = rs.nextBoolean();
				boolean allWrite = rs.nextBoolean();
				String groupUUID = rs.nextString();
				String ownerID = rs.nextString();
				
				result.add(new AccessControlled(id, ownerRead, ownerWrite, groupRead, groupWrite, 
						allRead, allWrite, groupUUID, ownerID));
			}
		}
		
		return result;
	}
	
	/**
	 * The '?' after IN takes the whole id list. The left join keeps rows that have no group and
	 * gives a null uuid for them.
	 */
	private static final String SQL_DOC_PERMISSIONS_ID_LIST = 
			"SELECT " +
			"doc.id, doc.owner_read, doc.owner_write, doc.group_read, doc.group_write, doc.all_read, doc.all_write, g.uuid, doc.fk_owner " +
			"FROM " +
			"external_doc doc left join customer_group g on doc.fk_group = g.id " +
			"WHERE " +
			"doc.id IN ?";
	
	private static final String SQL_MODEL_PERMISSIONS_ID_LIST = 
      "SELECT " +
      "m.model_id, m.owner_read, m.owner_write, m.group_read, m.group_write, " +
      "m.all_read, m.all_write, g.uuid, m.fk_owner " +
      "FROM " +
      "model m left join customer_group g on m.fk_group = g.id " +
      "WHERE " +
      "m.model_id IN ?";
	
	private static final String SQL_SYMBOL_PERMISSIONS_ID_LIST = 
      "SELECT " +
      "s.id, s.owner_read, s.owner_write, s.group_read, s.group_write, s.all_read, s.all_write, g.uuid, s.fk_owner " +
      "FROM " +
      "symbol s left join customer_group g on s.fk_group = g.id " +
      "WHERE " +
      "s.id IN ?";
	
	/**
	 * The '?' is filled in as text by prepareNativeSQL with the repository id.
	 */
	private static final String SQL_GROUP_PRIVILEGES = 
			"SELECT " +
			"   g.uuid, r.privilege " +
			"FROM " +
			"   repository_access r, customer_group g " +
			"WHERE " +
			"   r.fk_group = g.id and " +
			"   r.fk_repository = ?";

	/**
	 * Creates a service outside of a session bean
	 * 
	 * @param <T> Type of class to create
	 * @param serviceClass New instance to create
	 * @param ctx Session context
	 * @param em Entity manager
	 * @return Newly created service, <tt>null</tt> if it could not be created
	 */
	public static <T extends AbstractDBService> T createService(
	    Class<T> serviceClass, 
			SessionContext ctx, 
			EntityManager em,
			javax.sql.DataSource dataSource,
			String userId,
			EventProvider eventProvider,
			StoreMetrics metrics) {
		try {
			// The service class needs a public constructor that takes a SessionContext. Any
			// failure is logged and gives null. Groups and client call are not passed on, so the
			// new service starts with an empty group set.
			Constructor<T> ctor = serviceClass.getConstructor(SessionContext.class);
			T service = ctor.newInstance(ctx);
			
			service.setDataSource(dataSource);
			service.setEntityManager(em);
			service.setEventProvider(eventProvider);
      service.setUserId(userId);
			service.setMetrics(metrics);
			
			return service;
		} catch(Throwable t) {
			Logger.getLogger(AbstractDBService.class.getName()).log(Level.SEVERE, "Failed to create service", t);
		}
		
		return null;
	}
	
  /**
   * Update the repository last modified date with the current date.
   * 
   * @param repositoryId - the ID of the repository to update
   */
  protected void updateRepositoryLastModified(Long repositoryId) {
    // A repository id that does not exist is ignored.
    Optional.ofNullable(em.find(RepositoryEntity.class, repositoryId))
        .ifPresent(repositoryEntity -> repositoryEntity.setLastModifiedDate(new Date()));
  }
	
  /**
   * Update the repository last modified date with the current date.
   * 
   * @param repository - the Repository to update
   */
  protected void updateRepositoryLastModified(RepositoryEntity repository) {
    repository.setLastModifiedDate(new Date());
  }
	
  /**
   * Update the last modified date of the repository associated with the 
   * snapshot with the current date.
   * 
   * @param snapshotId - the ID of the snapshot in the repository to update
   */
  protected void updateRepositoryLastModifiedWithSnapshotId(Long snapshotId) {
    // A missing snapshot is ignored.
    Optional.ofNullable(em.find(SnapshotEntity.class, snapshotId))
        .map(SnapshotEntity::getRepository)
        .ifPresent(repository -> repository.setLastModifiedDate(new Date()));
  }
	
	/**
	 * Data describing access rights to a specific resource stored in the repository/DB.
	 */
	private class AccessControlled {
		long entityID;
		Permissions permissions;
		String groupUUID;
		String ownerID;
		
		public AccessControlled(long entityID, boolean ownerRead, boolean ownerWrite,
				boolean groupRead, boolean groupWrite, boolean allRead, boolean allWrite,
				String groupUUID, String ownerID) {
			super();
			
			this.entityID = entityID;
			this.permissions = new Permissions(ownerRead, ownerWrite, groupRead, groupWrite, allRead, allWrite);
			this.groupUUID = groupUUID;
			this.ownerID = ownerID;
		}
		
		public long getEntityID() {
			return entityID;
		}
		
		/**
		 * @return True if the current user can access the associated resource for reading.
		 */
		public boolean isReadAccess() {
			// A group-read grant with no group (the left join gives a null uuid) applies to every
			// user. The owner check is case-sensitive, unlike the lock-holder checks.
			return permissions.isAllRead() ||
				(permissions.isGroupRead() && ((groupUUID == null) || isUserInGroup(groupUUID))) ||
				(permissions.isOwnerRead() && getUserId().equals(ownerID));
		}
	
		/**
		 * @return True if the current user can access the associated resource for writing.
		 */
		public boolean isWriteAccess() {
			return permissions.isAllWrite() ||
				(permissions.isGroupWrite() && ((groupUUID == null) || isUserInGroup(groupUUID))) ||
				(permissions.isOwnerWrite() && getUserId().equals(ownerID));
		}
	}
}
