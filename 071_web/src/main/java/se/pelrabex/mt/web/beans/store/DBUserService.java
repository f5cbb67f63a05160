package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.SessionContext;
import jakarta.persistence.NoResultException;
import jakarta.persistence.NonUniqueResultException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.UserService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.web.beans.Permissions;
import se.pelrabex.mt.web.beans.Privileges;
import se.pelrabex.mt.web.beans.entities.GroupEntity;
import se.pelrabex.mt.web.beans.entities.PermissionGroupEntity;
import se.pelrabex.mt.web.beans.entities.RepositoryAccessEntity;
import se.pelrabex.mt.web.beans.entities.RepositoryEntity;
import se.pelrabex.mt.web.beans.entities.UserEntity;
import se.pelrabex.mt.web.beans.entities.UserSettingEntity;
import se.pelrabex.mt.web.beans.entities.UserSettingId;

public class DBUserService extends AbstractDBService implements UserService {
	
	private static final String SQL_USER_PRIVILEGES_FROM_ROLES =
			"SELECT " +
			"   ur.fk_user, r.fk_repository, r.privilege " +
			"FROM " +
			"   roles r, user_roles ur " +
			"WHERE " +
			"   ur.fk_roles = r.id AND " +
			"   ur.fk_user IN ?";
	
	public DBUserService(SessionContext ctx) {
		super(ctx);
	}
	
	/**
	 * Adds a user to a repository, if the user doesn't already have access to it.
	 * The caller needs the {@link Privileges.Privilege#MANAGE_USERS} privilege on the repository
	 * to add a user to the repository, unless the repository is a draft.
	 * A user which is added to a repository automatically gets normal content privileges.
	 * @param repositoryID
	 * @param userId 
	 */
	@Override
	public void addUserToRepository(long repositoryID, String userId) {
		UserEntity user = em.find(UserEntity.class, userId);
		RepositoryEntity repo = em.find(RepositoryEntity.class, repositoryID);
		RepositoryAccessEntity userAccess = getRepositoryUserAccess(repositoryID, userId);
		if (userAccess == null) {
			// only check manage users on repositories that are *not* in draft
			if (!repo.isDraft()) {
				Privileges priv = getPrivileges(repositoryID);
				if (priv == null || !priv.hasPrivilege(Privileges.Privilege.MANAGE_USERS)) {
					throw new AccessDeniedException("No permission to add user to repository.");
				}
			}
			userAccess = new RepositoryAccessEntity(user, repo);
			userAccess.setPrivilege(96L);
			em.persist(userAccess);
			repo.getUsers().add(userAccess);
			user.getRepositories().add(userAccess);
			updateRepositoryLastModified(repo);
		}
	}

	/**
	 * Removes a user from a repository.
	 * The user needs the {@link Privileges.Privilege#MANAGE_USERS} privilege on the repository
	 * to remove a user from the repository.
	 * A user which is removed from a repository looses all normal and group permissions to the repository.
	 * @param repositoryID
	 * @param userId 
	 */
	@Override
	public void removeUserFromRepository(long repositoryID, String userId) {
		Privileges priv = getPrivileges(repositoryID);
		if (priv == null || !priv.hasPrivilege(Privileges.Privilege.MANAGE_USERS)) {
			throw new AccessDeniedException("No permission to remove user from repository.");
		}
		UserEntity user = em.find(UserEntity.class, userId);
		RepositoryAccessEntity userAccess = getRepositoryUserAccess(repositoryID, userId);
		if (userAccess != null) {
			em.remove(userAccess);
			updateRepositoryLastModified(repositoryID);
		}
	}

	/**
	 * Removes a group from a repository.
	 * The user needs the {@link Privileges.Privilege#MANAGE_USERS} privilege on the repository
	 * to remove a group from the repository.
	 * A group which is removed from a repository looses all group permissions to the repository.
	 * @param repositoryID
	 * @param groupID 
	 */
	public void removeGroupFromRepository(long repositoryID, long groupID) {
		Privileges priv = getPrivileges(repositoryID);
		if (priv == null || !priv.hasPrivilege(Privileges.Privilege.MANAGE_USERS)) {
			throw new AccessDeniedException("No permission to remove user from repository.");
		}
		GroupEntity group = em.find(GroupEntity.class, groupID);
		RepositoryAccessEntity groupAccess = getRepositoryGroupAccess(repositoryID, groupID);
		if (groupAccess != null) {
			// loads the users which have access to the repository through
			// the group before the group access is removed
			loadUserAccess(repositoryID);
			em.remove(groupAccess);
			em.flush();
			updateRepositoryLastModified(repositoryID);
		}
	}

	public List<String> getUserNames(boolean includeDisabled) {
		return em.createNamedQuery(includeDisabled
				? "UserService.listUserIds"
				: "UserService.listUserIdsNonDisabled").getResultList();
	}

	@Override
	public List<ValueMap> getUserHeaders(List<String> userIds) {
		return new ArrayList<>(getUsersImpl(userIds, false).values());
	}

	public List<ValueMap> getUserHeadersInRepository(long repoID) {
		JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("UserService.listUserHeadersInRepository")
				.setParameter("repositoryID", repoID)
				.getResultList());
		List<ValueMap> result = getUserHeadersFromResult(rs);
		// map by user ID, which also drops duplicates
		Map<String,ValueMap> mappedResult = new HashMap<>();
		for(ValueMap map:result) {
			String username = map.getString("userId");
			mappedResult.put(username, map);
		}
		loadPrivileges(mappedResult, true);
		return new ArrayList<>(mappedResult.values());
	}

	/**
	 * Returns the users with accesses to the given repository as value maps.
	 * If includeGroupAccess is <code>true</code> and the repository is not
	 * local, users that have access via a group are included as well.
	 * @param repoID
	 * @param includeGroupAccess
	 * @return 
	 */
	public List<ValueMap> getUsersInRepository(long repoID, boolean includeGroupAccess) {
		if (includeGroupAccess && !isLocalRepository()) {
			return getUsers(new ArrayList<>(loadUserAccess(repoID).keySet()));
		} else {
			return getUserHeadersInRepository(repoID).stream()
					.peek(vm -> vm.setType(ValueMap.Type.FULL))
					.collect(Collectors.toList());
		}
	}
	
	/**
	 * Returns the groups with access to the given repository, including their privileges.
	 * @param repoID
	 * @return 
	 */
	public List<ValueMap> getGroupsInRepository(long repoID) {
		JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("UserService.listGroupsInRepository")
				.setParameter("repositoryID", repoID)
				.getResultList());
		List<ValueMap> result = new ArrayList<>();
		while (rs.nextRow()) {
			result.add(groupVM(
					rs.nextLong(),
					rs.nextString(),
					rs.nextString(),
					repoID,
					rs.nextLong(),
					null));
		}
		return result;
	}

	/**
	 * Returns the set of permission groups in the given repository.
	 * @param repoID
	 * @return 
	 */
	public List<ValueMap> getPermissionGroups(long repoID) {
		JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("UserService.listPermissionGroups")
				.setParameter("repositoryID", repoID)
				.getResultList());
		List<ValueMap> result = new ArrayList<>();
		while (rs.nextRow()) {
			result.add(groupVM(
					rs.nextLong(),
					rs.nextString(),
					rs.nextString(),
					repoID,
					null,
					new Permissions(
							rs.nextBoolean(),
							rs.nextBoolean(),
							rs.nextBoolean(),
							rs.nextBoolean(),
							rs.nextBoolean(),
							rs.nextBoolean())));
		}
		return result;
	}

	public List<ValueMap> getUsers(List<String> userIds) {
		return getUsersWith(userIds, true);
	}
	
	/**
	 * Returns the list of users as value maps, including privileges. If
	 * includeGroupPermissionsForCurrentUser is <code>true</code> a group
	 * containing the calling user will add permissions from groups to the
	 * calling user's permissions.
	 * @param userIds
	 * @param includeGroupPermissionsForCurrentUser
	 * @return 
	 */
	public List<ValueMap> getUsersWith(List<String> userIds, boolean includeGroupPermissionsForCurrentUser) {
		Map<String,ValueMap> headers = getUsersImpl(userIds, true, includeGroupPermissionsForCurrentUser);
		for (ValueMap vm : headers.values()) {
			vm.setType(ValueMap.Type.FULL);
		}
		return new ArrayList<>(headers.values());
	}
	
	/**
	 * Creates or updates the user specified in the value map.
	 * Note the following:
	 * - Group membership is managed by GroupService.
	 * - Server privileges aren't saved here.
	 * - Adding LANGUAGE_EDIT also adds THROW_OUT.
	 * - Settings are only saved if the user is the calling user.
	 * @param vm The value map to update.
	 */
	public void saveUser(ValueMap vm) {
		String userId = vm.getString("userId");
		UserEntity user = em.find(UserEntity.class, userId);
		if (!"UserEntity".equals(vm.getEntityTypeName())) {
			throw new IllegalArgumentException("Not a user value map, type is: \""
					+ vm.getEntityTypeName() + "\"");
		}
		if (Boolean.TRUE.equals(vm.getBoolean("new"))) {
			if (vm.getType() == ValueMap.Type.HEADER) {
				throw new IllegalArgumentException("Cannot save a header value map");
			}
			if (user != null) {
				throw new RuntimeException("username taken");
			}
			user = new UserEntity(userId,
					vm.getString("firstName"),
					vm.getString("lastName"),
					false,
					true);
			em.persist(user);
			
		} else {
			if (user == null) {
				throw new IllegalArgumentException("User not found: " + userId);
			}
			
			// add privileges
			// this map maps from domain ID to privileges
			@SuppressWarnings("unchecked")
			Map<Long,Set<Long>> addedPrivileges = (Map<Long, Set<Long>>) vm.getMap("addedPrivileges");
			if (addedPrivileges != null) {
				for (RepositoryAccessEntity repoUser : user.getRepositories()) {
					if (addedPrivileges.containsKey(repoUser.getRepositoryEntity().getId())) {
						Privileges priv = getPrivileges(repoUser.getRepositoryEntity().getId());
						if (priv == null || !priv.hasPrivilege(Privileges.Privilege.MANAGE_USERS)) {
							throw new AccessDeniedException("No permission to update user privileges in repository.");
						}
						long bits = repoUser.getPrivilege();
						for (long addedBit : addedPrivileges.get(repoUser.getRepositoryEntity().getId())) {
							if (addedBit == Privileges.Privilege.LANGUAGE_EDIT.bit()) {
								addedBit |= Privileges.Privilege.THROW_OUT.bit();
							}
							bits |= addedBit;
						}
						repoUser.setPrivilege(bits);
						updateRepositoryLastModified(repoUser.getRepositoryEntity());
					}
				}
			}
			
			// remove privileges
			@SuppressWarnings("unchecked")
			Map<Long,Set<Long>> removedPrivileges = (Map<Long, Set<Long>>) vm.getMap("removedPrivileges");
			if (removedPrivileges != null) {
				for (RepositoryAccessEntity repoUser : user.getRepositories()) {
					if (removedPrivileges.containsKey(repoUser.getRepositoryEntity().getId())) {
						Privileges priv = getPrivileges(repoUser.getRepositoryEntity().getId());
						if (priv == null || !priv.hasPrivilege(Privileges.Privilege.MANAGE_USERS)) {
							throw new AccessDeniedException("No permission to update user privileges in repository.");
						}
						long bits = repoUser.getPrivilege();
						for (long removedBit : removedPrivileges.get(repoUser.getRepositoryEntity().getId())) {
							bits &= ~removedBit;
						}
						repoUser.setPrivilege(bits);
						updateRepositoryLastModified(repoUser.getRepositoryEntity());
					}
				}
			}
			
			// update user settings
			Map<String,String> settings = (Map<String, String>) vm.getMap("settings");
			if (settings != null && userId.equals(getUserId())) {
				// update only current user, contains all settings so clear/update/add
				settings.forEach((key,value) -> {
					UserSettingEntity setting = em.find(UserSettingEntity.class,
							new UserSettingId(userId, key));
					if (setting == null && value != null && !value.isBlank()) {
						// add if missing and not null and not blank
						setting = new UserSettingEntity(userId, key);
						setting.setValue(value);
						em.persist(setting);
					} else if (value != null && !value.isBlank()) {
						// modify non-blank value
						setting.setValue(value);
					} else if (setting != null) {
						// remove if null or blank
						em.remove(setting);
					}
				});
			}
		}
	}

	public void saveGroup(ValueMap vm) {
		GroupEntity group = em.find(GroupEntity.class, vm.getLong("id"));
		if (group == null) {
			return; // TODO exception
		}
		Long repositoryId = vm.getLong("repositoryID");
		if (repositoryId != null) {
			Privileges repoPrivileges = getPrivileges(repositoryId);
			if (repoPrivileges == null || !repoPrivileges.hasPrivilege(Privileges.Privilege.MANAGE_USERS)) {
				throw new AccessDeniedException("No permission to update group in repository.");
			}
			Long privBits = vm.getLong("privileges");
			if (privBits != null) {
				RepositoryAccessEntity groupAccess = getRepositoryGroupAccess(repositoryId, group.getId());
				if (groupAccess != null) {
					groupAccess.setPrivilege(privBits);
					updateRepositoryLastModified(groupAccess.getRepositoryEntity());
				} else {
					RepositoryEntity repository = em.find(RepositoryEntity.class, repositoryId);
					groupAccess = new RepositoryAccessEntity(group, repository);
					groupAccess.setPrivilege(privBits);
					em.persist(groupAccess);
					repository.getUsers().add(groupAccess);
					updateRepositoryLastModified(repository);
				}
			}
			Integer permissionBits = vm.getInteger("permissions");
			if (permissionBits != null) {
				PermissionGroupEntity permissionGroup = getPermissionGroup(repositoryId, group.getId());
				if (permissionGroup != null) {
					permissionGroup.setPermissions(permissionBits);
					updateRepositoryLastModified(permissionGroup.getRepositoryEntity());
				} else {
					RepositoryEntity repository = em.find(RepositoryEntity.class, repositoryId);
					permissionGroup = new PermissionGroupEntity(group, repository);
					permissionGroup.setPermissions(permissionBits);
					em.persist(permissionGroup);
					repository.getPermissionGroups().add(permissionGroup);
					repository.setEnablePermissions(true);
					updateRepositoryLastModified(repository);
				}
			}
		}
	}

	/**
	 * Removes a permission group from a repository. This also unassigns the
	 * group from content in the given repository.
	 * @param repositoryId
	 * @param groupId 
	 */
	public void removePermissionsGroup(long repositoryId, long groupId) {
		Privileges repoPrivileges = getPrivileges(repositoryId);
		if (repoPrivileges == null || !repoPrivileges.hasPrivilege(Privileges.Privilege.MANAGE_USERS)) {
			throw new AccessDeniedException("No permission to update group in repository.");
		}
		PermissionGroupEntity permissionGroup = getPermissionGroup(repositoryId, groupId);
		if (permissionGroup != null) {
			em.remove(permissionGroup);
			permissionGroup.getRepositoryEntity().getPermissionGroups().remove(permissionGroup);
			if (permissionGroup.getRepositoryEntity().getPermissionGroups().isEmpty()) {
				permissionGroup.getRepositoryEntity().setEnablePermissions(false);
			}
			updateRepositoryLastModified(permissionGroup.getRepositoryEntity());
			// TODO: extract queries to somewhere else
			em.createQuery("update ChartModelEntity m set m._group = null where m.repositoryID = :repo and m.groupID = :group")
					.setParameter("repo", repositoryId)
					.setParameter("group", groupId)
					.executeUpdate();
			em.createQuery("update SymbolEntity s set s._group = null where s.repositoryID = :repo and s.groupID = :group")
					.setParameter("repo", repositoryId)
					.setParameter("group", groupId)
					.executeUpdate();
			em.createQuery("update ExternalDocEntity d set d._group = null where d.repositoryID = :repo and d.groupID = :group")
					.setParameter("repo", repositoryId)
					.setParameter("group", groupId)
					.executeUpdate();
		}
	}

	/**
	 * Updates permissions for content assigned to the given group in the given
	 * repository to the permissions of the group.
	 * @param repositoryId
	 * @param groupId 
	 */
	public void updateContentPermissions(long repositoryId, long groupId) {
		Privileges repoPrivileges = getPrivileges(repositoryId);
		if (repoPrivileges == null || !repoPrivileges.hasPrivilege(Privileges.Privilege.MANAGE_USERS)) {
			throw new AccessDeniedException("No permission to update group in repository.");
		}
		PermissionGroupEntity permissionGroup = getPermissionGroup(repositoryId, groupId);
		if (permissionGroup != null) {
			boolean ownerRead = permissionGroup.isOwnerRead();
			boolean ownerWrite = permissionGroup.isOwnerWrite();
			boolean groupRead = permissionGroup.isGroupRead();
			boolean groupWrite = permissionGroup.isGroupWrite();
			boolean allRead = permissionGroup.isAllRead();
			boolean allWrite = permissionGroup.isAllWrite();
			// TODO: extract queries to somewhere else
			em.createQuery("update ChartModelEntity m set "
							+ "m.ownerRead = :ownerRead, "
							+ "m.ownerWrite = :ownerWrite, "
							+ "m.groupRead = :groupRead, "
							+ "m.groupWrite = :groupWrite, "
							+ "m.allRead = :allRead, "
							+ "m.allWrite = :allWrite "
							+ "where m.repositoryID = :repoID and m.groupID = :groupID")
					.setParameter("repoID", repositoryId)
					.setParameter("groupID", groupId)
					.setParameter("ownerRead", ownerRead)
					.setParameter("ownerWrite", ownerWrite)
					.setParameter("groupRead", groupRead)
					.setParameter("groupWrite", groupWrite)
					.setParameter("allRead", allRead)
					.setParameter("allWrite", allWrite)
					.executeUpdate();
			em.createQuery("update SymbolEntity s set "
							+ "s.ownerRead = :ownerRead, "
							+ "s.ownerWrite = :ownerWrite, "
							+ "s.groupRead = :groupRead, "
							+ "s.groupWrite = :groupWrite, "
							+ "s.allRead = :allRead, "
							+ "s.allWrite = :allWrite "
							+ "where s.repositoryID = :repoID and s.groupID = :groupID")
					.setParameter("repoID", repositoryId)
					.setParameter("groupID", groupId)
					.setParameter("repoID", repositoryId)
					.setParameter("groupID", groupId)
					.setParameter("ownerRead", ownerRead)
					.setParameter("ownerWrite", ownerWrite)
					.setParameter("groupRead", groupRead)
					.setParameter("groupWrite", groupWrite)
					.setParameter("allRead", allRead)
					.setParameter("allWrite", allWrite)
					.executeUpdate();
			em.createQuery("update ExternalDocEntity d set "
							+ "d.ownerRead = :ownerRead, "
							+ "d.ownerWrite = :ownerWrite, "
							+ "d.groupRead = :groupRead, "
							+ "d.groupWrite = :groupWrite, "
							+ "d.allRead = :allRead, "
							+ "d.allWrite = :allWrite "
							+ "where d.repositoryID = :repoID and d.groupID = :groupID")
					.setParameter("repoID", repositoryId)
					.setParameter("groupID", groupId)
					.setParameter("repoID", repositoryId)
					.setParameter("groupID", groupId)
					.setParameter("ownerRead", ownerRead)
					.setParameter("ownerWrite", ownerWrite)
					.setParameter("groupRead", groupRead)
					.setParameter("groupWrite", groupWrite)
					.setParameter("allRead", allRead)
					.setParameter("allWrite", allWrite)
					.executeUpdate();
			updateRepositoryLastModified(permissionGroup.getRepositoryEntity());
		}
	}

	/**
	 * Sets the user that matches userId as current user and disables all other users.
	 * Sets the actual name and the global ID. Creates the user if it doesn't exist.
	 * 
	 * @param userId
	 * @param email
	 * @param firstName
	 * @param lastName
	 * @return The user info as a value map.
	 */
	public ValueMap initLocalUser(String userId, String email, String firstName, String lastName) {
		if (!isLocalRepository()) {
			// on server
			throw new IllegalStateException("Cannot update user on server.");
		}
		List<UserEntity> users = em.createQuery("select u from UserEntity u", UserEntity.class).getResultList();
		// unset the global ID of existing users with the new ID before using the new ID
		UserEntity currentUser = null;
		if (email != null) {
			for (UserEntity user : users) {
				if (email.equals(user.getGlobalID())) {
					user.setGlobalID(null);
				}
			}
		}
		for (UserEntity user : users) {
			if (userId.equals(user.getUserId())) {
				user.setDisabled(false);
				user.setFirstName(firstName);
				user.setLastName(lastName);
				user.setGlobalID(email);
				currentUser = user;
			} else {
				user.setDisabled(true);
			}
		}
		if (currentUser == null) {
			currentUser = new UserEntity(userId, firstName, lastName, true, false);
			currentUser.setGlobalID(email);
			em.persist(currentUser);
		}
		return getUsers(Arrays.asList(userId)).get(0);
	}

	/**
	 * Returns the groups with the given IDs as value maps.
	 * @param idList
	 * @return 
	 */
	@Override
	public List<ValueMap> getGroups(List<Long> idList) {
		return idList.isEmpty()
				? new ArrayList<>()
				: getGroupsFromResult(new JPQLResultSet(em.createNamedQuery("UserService.listGroupHeaders")
						.setParameter("idList", idList)
						.getResultList()));
	}
	
	/**
	 * Returns a header of all groups.
	 * @return 
	 */
	public List<ValueMap> getAllGroups() {
		return getGroupsFromResult(new JPQLResultSet(em.createNamedQuery("UserService.listAllGroupHeaders")
				.getResultList()));
	}
	
	/**
	 * Loads repository user entities for the given repository, that relate users and
	 * groups to a repository via the privileges of the given repository. This method
	 * does not consider group membership. This means you may get a group entity
	 * in the result while there's no user entity in the result.
	 * @param repositoryId The ID of the repository to load user entities for.
	 * @return
	 */
	public Collection<RepositoryAccessEntity> loadRepositoryAccess(long repositoryId) {
		return em.createQuery("select ra from RepositoryAccessEntity ra where ra.repositoryID = :repoID", RepositoryAccessEntity.class)
				.setParameter("repoID", repositoryId)
				.getResultList();
	}
	/**
	 * Loads users with access to the given repository. Users may have access
	 * directly via repository privileges or by being a member in a group that
	 * has privileges for the given repository.
	 * This method returns a map from actual user IDs to IDs of either users or groups.
	 * If a user is registered directly with a repository the {@link UserEntity}
	 * ID is used as source ID. If a user has access to a repository because
	 * they are member of a {@link GroupEntity}, the group UUID is used as source
	 * of permission to access the repository. A user may have several sources,
	 * if it has access via the user itself and via groups.
	 * @param repositoryId The ID of the repository to load users for.
	 * @return The set of users. The key is the actual user ID, the values are
	 * group UUIDs and user IDs.
	 */
	public Map<String,Set<String>> loadUserAccess(long repositoryId) {
		Map<String,Set<String>> result = new HashMap<>();
		
		// populate lookup map of all users with their assigned groups
		Map<String,Set<String>> userGroups = new HashMap<>();
		List<UserEntity> users = em.createQuery("select u from UserEntity u where u.disabled = false and u.groups is not empty")
				.getResultList();
		for (UserEntity user : users) {
			userGroups.put(user.getUserId(), user.getGroups().stream()
					.map(GroupEntity::getUuid)
					.collect(Collectors.toSet()));
		}
		
		// map each user to the sources of their access
		loadRepositoryAccess(repositoryId).forEach(access -> {
			if (access.getUserEntity() != null) {
				boolean disabled = access.getUserEntity().isDisabled();
				if (!disabled) {
					String userId = access.getUserEntity().getUserId();
					result.computeIfAbsent(userId, key -> new HashSet<>()).add(userId);
				}
			} else if (access.getGroupEntity() != null) {
				userGroups.forEach((groupUserId,groups) -> {
					String groupId = access.getGroupEntity().getUuid();
					if (groups.contains(groupId)) {
						result.computeIfAbsent(groupUserId, key -> new HashSet<>()).add(groupId);
					}
				});
			}
		});

		return result;
	}
	
	/**
	 * Returns user specific settings of the calling user. 
	 * @return 
	 */
	public Map<String,String> getUserSettings() {
		Map<String,String> result = new HashMap<>();
		JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("UserService.settings")
				.setParameter("userId", getUserId())
				.getResultList());
		while (rs.nextRow()) {
			result.put(rs.nextString(), rs.nextString());
		}
		return result;
	}
	
	private List<ValueMap> getUserHeadersFromResult(JPQLResultSet rs) {
		List<ValueMap> list = new ArrayList<>();
		while (rs.nextRow()) {
			list.add(createUserHeaderValueMap(rs));
		}
		return list;
	}
	
	private Map<String,ValueMap> getUsersImpl(List<String> userNames, boolean loadPrivileges) {
		return getUsersImpl(userNames, loadPrivileges, true);
	}
	
	private Map<String,ValueMap> getUsersImpl(List<String> userNames, boolean loadPrivileges, boolean includeGroupPermissionsForCurrentUser) {
		Map<String,ValueMap> result = new HashMap<>();
		if (userNames.isEmpty()) {
			return result;
		}
		JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("UserService.listUserHeaders")
				.setParameter("userIds", userNames)
				.getResultList());
		while (rs.nextRow()) {
			ValueMap map = createUserHeaderValueMap(rs);
			result.put(map.getString("userId"), map);
		}
		if (loadPrivileges) {
			loadPrivileges(result, includeGroupPermissionsForCurrentUser);
		}
		return result;
	}
	
	private void loadPrivileges(Map<String,ValueMap> userIDtoUserVM, boolean includeGroupPermissionsForCurrentUser) {
		if (userIDtoUserVM.isEmpty()) {
			return;
		}
		if (isLocalRepository()) {
			// privileges are not loaded for local repositories
			return;
		}
		JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("UserService.userPrivileges")
				.setParameter("userIds", userIDtoUserVM.keySet())
				.getResultList());
		while (rs.nextRow()) {
			String username = rs.nextString();
			long repoID = rs.nextLong();
			long priv = rs.nextLong();
			ValueMap vm = userIDtoUserVM.get(username);
			if (vm != null) {
				Map privMap = vm.getMap("privileges");
				if (privMap == null) {
					privMap = new HashMap();
					vm.putMap("privileges", privMap);
				}
				privMap.put(repoID, priv);
			}
		}
		
		if (includeGroupPermissionsForCurrentUser && userIDtoUserVM.containsKey(getUserId())) {
			rs = new JPQLResultSet(em.createNamedQuery("UserService.groupPrivileges")
					.setParameter("groupIds", getGroupIDs())
					.getResultList());
			while (rs.nextRow()) {
				long repoID = rs.nextLong();
				long priv = rs.nextLong();
				ValueMap vm = userIDtoUserVM.get(getUserId());
				Map<Long,Long> privMap = (Map<Long, Long>) vm.getMap("privileges");
				if (privMap == null) {
					privMap = new HashMap<>();
					vm.putMap("privileges", privMap);
				}
				if (privMap.containsKey(repoID)) {
					// update existing value
					long current = privMap.get(repoID);
					// TODO update to new constants
					// the bits in invertedBits are combined with AND, all others with OR
					long invertedBits = 2944;
					// invert the bits of current
					current = current ^ invertedBits;
					// add the inverted bits of the new priv
					current = current | (priv ^ invertedBits);
					// invert the bits back
					current = current ^ invertedBits;
					privMap.put(repoID, current);
				} else {
					// use new priv directly
					privMap.put(repoID, priv);
				}
			}
		}
	}

	private List<ValueMap> getGroupsFromResult(JPQLResultSet rs) {
		List<ValueMap> list = new ArrayList<>();
		while (rs.nextRow()) {
			list.add(groupVM(rs));
		}
		return list;
	}
	
	private ValueMap createUserHeaderValueMap(JPQLResultSet rs) {
		ValueMap map = new ValueMap(ValueMap.Type.HEADER, "UserEntity");
		UserEntity user = (UserEntity) rs.nextObject();
		map.putString("userId", user.getUserId());
		map.putString("firstName", user.getFirstName());
		map.putString("lastName", user.getLastName());
		map.putBoolean("admin", user.isAdministrator());
		map.putLong("serverPrivileges", user.getPrivilege());
		Long lastSeen = user.getLastSeen();
		map.putBoolean("loggedIn", UserEntity.isLoggedIn(lastSeen));
		map.putBoolean("enabled", !user.isDisabled());
		map.putString("globally_unique_user_identifier", user.getGlobalID());
		map.putList("groups", new ArrayList(user.getGroups().stream()
				.map(GroupEntity::getUuid)
				.collect(Collectors.toList())));
		map.putString("avatar24", user.getAvatar24());
		return map;
	}
	
	private ValueMap groupVM(JPQLResultSet rs) {
		return groupVM(rs.nextLong(), rs.nextString(), rs.nextString(), null, null, null);
	}
	
	private ValueMap groupVM(long id, String uuid, String name, Long repoId, Long privileges, Permissions permissions) {
		ValueMap map = new ValueMap(ValueMap.Type.FULL, "GroupEntity");
		map.putLong("id", id);
		map.putString("uuid", uuid);
		map.putString("name", name);
		if (repoId != null) {
			map.putLong("repositoryID", repoId);
		}
		if (privileges != null) {
			map.putLong("privileges", privileges);
		}
		if (permissions != null) {
			map.putInteger("permissions", permissions.getInt());
		}
		return map;
	}

	private RepositoryAccessEntity getRepositoryUserAccess(long repositoryId, String userId) {
		try {
			return em.createQuery("select ra from RepositoryAccessEntity ra where ra.repositoryID = :repo and ra.userID = :user",
							RepositoryAccessEntity.class)
					.setParameter("repo", repositoryId)
					.setParameter("user", userId)
					.getSingleResult();
		} catch (NoResultException | NonUniqueResultException ex) {
			return null;
		}
	}

	private RepositoryAccessEntity getRepositoryGroupAccess(long repositoryId, long groupId) {
		try {
			return em.createQuery("select ra from RepositoryAccessEntity ra where ra.repositoryID = :repo and ra.groupID = :group",
							RepositoryAccessEntity.class)
					.setParameter("repo", repositoryId)
					.setParameter("group", groupId)
					.getSingleResult();
		} catch (NoResultException | NonUniqueResultException ex) {
			return null;
		}
	}
	
	private PermissionGroupEntity getPermissionGroup(long repositoryId, long groupId) {
		try {
			return em.createQuery("select pg from PermissionGroupEntity pg where pg.repositoryID = :repo and pg.groupID = :group",
							PermissionGroupEntity.class)
					.setParameter("repo", repositoryId)
					.setParameter("group", groupId)
					.getSingleResult();
		} catch (NoResultException | NonUniqueResultException ex) {
			return null;
		}
	}

}
