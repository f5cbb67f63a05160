/*
 * Decides which repository content the calling user may read or write, and manages the
 * per-repository accessor records that grant users or groups access. Entity-level checks go
 * through filter: it loads permission rows by native SQL, wraps each in an AccessControlled, and
 * keeps only the IDs whose owner, group or everyone flags match the caller. Caller identity and
 * roles come from RequestInfo, and group membership comes from the HTTP session. During indexing
 * (IndexingContext), the caller counts as both admin and application, so every filter passes
 * unchanged. Accessor create, update and delete require admin or application access and record
 * each change through LoggingBean.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.LocalBean;
import jakarta.ejb.Stateless;
import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.NotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.jpaqueryframework.ejb.AccessController;
import se.pelrabex.mt.backend.ResourceNotFoundAppException;
import se.pelrabex.mt.backend.dto.MtbAccessorDto;
import se.pelrabex.mt.backend.dto.MtbPrivilegesDto;
import se.pelrabex.mt.backend.dto.enums.AccessorType;
import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.ejb.Privileges;
import se.pelrabex.mt.backend.ejb.beans.live.search.IndexingContext;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.ExternalDocEntity;
import se.pelrabex.mt.backend.web.db.entities.GroupEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryAccessEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolEntity;
import se.pelrabex.mt.backend.web.db.entities.UserEntity;
import se.pelrabex.mt.backend.web.utils.JPQLResultSet;
import se.pelrabex.mt.backend.web.utils.NativeQuery;

@Stateless
@LocalBean
public class AccessBean implements AccessController {

    @Inject
    private Logger logger;

    @PersistenceContext(unitName = "mt-backend")
    private EntityManager em;

    @Inject
    private Provider<HttpServletRequest> httpRequest;

    @Inject
    private RequestInfo requestInfo;

    @Inject
    private RepositoryBean repositoryBean;

    @Inject
    private UserBean userBean;

    @Inject
    private GroupBean groupBean;

    @Inject
    private LoggingBean loggingBean;

    /**
     * All three permission queries select the same nine columns in the same order (id, six flags,
     * group UUID, owner). This lets loadAccessControlled read every entity type with one reader.
     * The left join keeps rows with no group, giving a null group UUID. The ? is bound to the ID
     * set as a list parameter.
     */
    private static final String SQL_DOC_PERMISSIONS_ID_LIST = "SELECT doc.id, doc.owner_read, doc.owner_write, "
            + "doc.group_read, doc.group_write, doc.all_read, doc.all_write, g.uuid, doc.fk_owner "
            + "FROM external_doc doc left join customer_group g on doc.fk_group = g.id "
            + "WHERE doc.id IN ?";

    private static final String SQL_MODEL_PERMISSIONS_ID_LIST = "SELECT m.model_id, m.owner_read, m.owner_write, "
            + "m.group_read, m.group_write, m.all_read, m.all_write, g.uuid, m.fk_owner "
            + "FROM model m left join customer_group g on m.fk_group = g.id "
            + "WHERE m.model_id IN ?";

    private static final String SQL_SYMBOL_PERMISSIONS_ID_LIST = "SELECT s.id, s.owner_read, s.owner_write, "
            + "s.group_read, s.group_write, s.all_read, s.all_write, g.uuid, s.fk_owner "
            + "FROM symbol s left join customer_group g on s.fk_group = g.id "
            + "WHERE s.id IN ?";

    public void filterReadableModels(long repositoryID, List<Long> modelIDs) {
        filterReadable(ChartModelEntity.class, repositoryID, modelIDs);
    }

    public void filterWritableModels(long repositoryID, List<Long> modelIDs) {
        filterWritable(ChartModelEntity.class, repositoryID, modelIDs);
    }

    public void filterReadableSymbols(long repositoryID, List<Long> symbolIDs) {
        filterReadable(SymbolEntity.class, repositoryID, symbolIDs);
    }

    public void filterWritableSymbols(long repositoryID, List<Long> symbolIDs) {
        filterWritable(SymbolEntity.class, repositoryID, symbolIDs);
    }

    public boolean isSymbolReadable(Long repositoryID, Long symbolID) {
        return isReadable(SymbolEntity.class, repositoryID, symbolID);
    }

    public boolean isSymbolWritable(Long repositoryID, Long symbolID) {
        return isWritable(SymbolEntity.class, repositoryID, symbolID);
    }

    public boolean isModelReadable(Long repositoryID, Long modelID) {
        return isReadable(ChartModelEntity.class, repositoryID, modelID);
    }

    public boolean isModelWritable(Long repositoryID, Long modelID) {
        return isWritable(ChartModelEntity.class, repositoryID, modelID);
    }

    /**
     * Narrows idList in place to the IDs the caller may read. The list is left untouched when
     * permissions do not apply (see filter).
     */
    public void filterReadable(Class<?> entityClass, long repositoryID, List<Long> idList) {
        validateEntityClass(entityClass);
        filter(entityClass, repositoryID, idList, false);
    }

    /**
     * Wraps the single ID in a mutable list, runs the read filter, and reports whether the ID
     * survived. Example: if entity 42 is readable, [42] stays [42] and the result is true.
     */
    public boolean isReadable(Class<?> entityClass, long repositoryID, long entityID) {
        validateEntityClass(entityClass);
        List<Long> idList = new ArrayList<>();
        idList.add(entityID);
        filterReadable(entityClass, repositoryID, idList);
        return !idList.isEmpty();
    }

    public void filterWritable(Class<?> entityClass, long repositoryID, List<Long> idList) {
        validateEntityClass(entityClass);
        filter(entityClass, repositoryID, idList, true);
    }

    /**
     * Same single-ID approach as isReadable, but it applies the write flags.
     */
    public boolean isWritable(Class<?> entityClass, long repositoryID, long entityID) {
        validateEntityClass(entityClass);
        List<Long> idList = new ArrayList<>();
        idList.add(entityID);
        filterWritable(entityClass, repositoryID, idList);
        return !idList.isEmpty();
    }

    /**
     * Admins and applications always pass. Anyone else must appear as a key in the user-access map
     * built for the repository, either by a direct grant or through a group grant.
     */
    public boolean isAllowedAccessTo(final UUID repositoryUUID) {
        return isApplication() 
            || isUserAdmin()
            || loadUserAccess(repositoryUUID).containsKey(getUserId());
    }

    /**
     * Returns a map from user ID to the reasons that user has access: the user ID itself for a
     * direct grant, or the UUID of each granting group.
     */
    public Map<String, Set<String>> loadUserAccess(long repositoryId) {
        return loadUserAccess(loadRepositoryAccess(repositoryId));
    }
    
    public Map<String, Set<String>> loadUserAccess(final UUID repositoryUUID) {
        return loadUserAccess(loadRepositoryAccess(repositoryUUID));
    }
    
    public Collection<RepositoryAccessEntity> loadRepositoryAccess(long repositoryId) {
        return em.createQuery("select ra from RepositoryAccessEntity ra where ra.repositoryID = :repoID",
                              RepositoryAccessEntity.class)
            .setParameter("repoID", repositoryId)
            .getResultList();
    }
    
    /**
     * The repository is matched by its UUID string through the join, because the UUID is compared
     * as text.
     */
    public Collection<RepositoryAccessEntity> loadRepositoryAccess(final UUID repositoryUUID) {
        return em.createQuery("select ra from RepositoryAccessEntity ra join ra.repositoryEntity r "
            + "where r.uuid = :repoUUID", RepositoryAccessEntity.class)
        .setParameter("repoUUID", repositoryUUID.toString())
            .getResultList();
    }
    
    /**
     * getSingleResult throws NoResultException when no row matches, and this is mapped to an empty
     * Optional. If more than one row matches, the NonUniqueResultException is not caught and
     * reaches the caller.
     */
    public Optional<RepositoryAccessEntity> loadRepositoryAccessForUser(final UUID repositoryUUID, final UUID userUUID) {
        try {
            return Optional.of(
                em.createQuery("select ra from RepositoryAccessEntity ra where ra.repositoryEntity.uuid = :repoUUID and "
                    + "ra.userID = :userUUID", RepositoryAccessEntity.class)
                .setParameter("repoUUID", repositoryUUID.toString())
                .setParameter("userUUID", userUUID.toString())
                .getSingleResult()
            );  
        }catch (NoResultException nre) {
            return Optional.empty();
        }
    }
    
    /**
     * An unknown repository yields an empty Optional, which counts as not having the privilege.
     */
    public boolean hasPrivilege(final UUID repositoryUUID, final Privileges.Privilege privilege) {
        Optional<Privileges> privileges = repositoryBean.getPrivileges(repositoryUUID);
        return privileges.map((p) -> p.hasPrivilege(privilege)).orElse(false);
    }
    
    /**
     * Only these three entity classes have permission queries. loadAccessControlled treats any
     * class other than the first two as a symbol, so this guard must run before filtering.
     */
    private void validateEntityClass(Class<?> entityClass) {
        if (entityClass != ExternalDocEntity.class
                && entityClass != ChartModelEntity.class
                && entityClass != SymbolEntity.class) {
            throw new IllegalArgumentException("Unsupported entity class for access control: " + entityClass.getName());
        }
    }

    /**
     * The list is returned unchanged in three cases: it is empty, the repository does not exist,
     * or permissions are disabled on the repository. In all three, every ID is treated as allowed.
     */
    private void filter(Class<?> entityClass, long repositoryID, List<Long> idList, boolean isWrite) {
        RepositoryEntity repo = em.find(RepositoryEntity.class, repositoryID);
        if (idList.isEmpty()
                || repo == null
                || !repo.isEnablePermissions()) {
            return;
        }
        // Admins and application callers, including any indexing run, bypass per-entity flags.
        if (isUserAdmin() || isApplication()) {
            return;
        }

        // A set is passed so that duplicate IDs are queried once. IDs with no permission row never
        // reach accepted, so retainAll removes them. Example: given [5,7,9], row 5 has allRead,
        // row 7 has ownerRead with the caller as owner, and row 9 only has groupRead for a group
        // the caller is not in. The read filter leaves [5,7].
        Collection<AccessControlled> acs = loadAccessControlled(entityClass, new HashSet<>(idList));
        Set<Long> accepted = isWrite
                ? acs.stream().filter(AccessControlled::isWriteAccess).map(AccessControlled::getEntityID).collect(Collectors.toSet())
                : acs.stream().filter(AccessControlled::isReadAccess).map(AccessControlled::getEntityID).collect(Collectors.toSet());

        // Filter the list to only include allowed IDs
        idList.retainAll(accepted);
    }

    /**
     * Returns true without consulting roles while indexing runs, so background indexing sees all
     * content.
     */
    public boolean isUserAdmin() {
        if (IndexingContext.isIndexing()) {
            return true;
        }
        return isUserInRole("admin");
    }

    /**
     * Indexing short-circuits to true here as well, so indexing passes both the admin and the
     * application checks.
     */
    public boolean isApplication() {
        if (IndexingContext.isIndexing()) {
            return true;
        }
        return isUserInRole("application");
    }

    public boolean isUserInGroup(String groupUUID) {
        // getSession(false) does not create a session. A request with no session is therefore
        // treated as belonging to no groups.
        HttpSession session = httpRequest.get().getSession(false);
        if (session == null) {
            return false;
        }

        // The groups attribute must be a non-blank String of comma-separated group UUIDs. Any
        // other type, or a missing value, means no group membership.
        Object groupsAttr = session.getAttribute("user.groups");
        if (!(groupsAttr instanceof String) || ((String) groupsAttr).isBlank()) {
            return false;
        }

        // Only the whole string is trimmed, not each entry, so a UUID matches only if it sits
        // exactly between commas. Example: "a,b" contains "b".
        List<String> groups = List.of(((String) groupsAttr).trim().split(","));
        return groups.contains(groupUUID);
    }

    public boolean isUserInRole(String role) {
        return requestInfo.isUserInRole(role);
    }

    public String getUserId() {
        return requestInfo.getUserId();
    }

    /**
     * True for admin or application callers, including during indexing. This is the gate for all
     * accessor management methods.
     */
    public boolean isAdminAccess() {
        return isUserAdmin() || isApplication();
    }

    /**
     * Throws IllegalStateException when there is no caller ID. Throws ResourceNotFoundAppException
     * when the ID has no user record.
     */
    public UserEntity getCallingUser() {
        String userId = getUserId();
        if (userId == null) {
            throw new IllegalStateException("No userId found in accessBean");
        }
        return userBean.getUserBy(userId).orElseThrow(() -> new ResourceNotFoundAppException("User with id %s does not exist.".formatted(userId)));
    }

    /**
     * Access is checked first, then the repository and the user or group are validated, and only
     * then is the record built. The privileges null check comes after the user or group lookup. So
     * a request with both an unknown user and missing privileges fails on the user.
     */
    public MtbAccessorDto  createRepositoryAccessor(final UUID repositoryUuid, final MtbAccessorDto mtbAccessorDto) {
        if (!isAdminAccess()) {
            throw new ForbiddenException();
        }

        RepositoryEntity repository = validateCreateAccessorRequest(repositoryUuid, mtbAccessorDto);

        RepositoryAccessEntity repositoryAccessEntity = null;
        // validateCreateAccessorRequest has already rejected a null type and any type other than
        // USER or GROUP, so the else branch here always means GROUP.
        if (mtbAccessorDto.getType().equals(AccessorType.USER)) {
            UserEntity user = userBean.getUserBy(String.valueOf(mtbAccessorDto.getUser()))
                    .orElseThrow(() -> new BadRequestException("User not found with UUID: " + mtbAccessorDto.getUser()));
            repositoryAccessEntity = new RepositoryAccessEntity(user, repository);
        } else {
            GroupEntity group = groupBean.getGroupBy(String.valueOf(mtbAccessorDto.getGroup()))
                    .orElseThrow(() -> new BadRequestException("Group not found with UUID: " + mtbAccessorDto.getGroup()));
            repositoryAccessEntity = new RepositoryAccessEntity(group, repository);
        }
        if (mtbAccessorDto.getPrivileges() == null) {
            throw new BadRequestException("Privileges cannot be null.");
        }
        // On create, only privileges explicitly provided as true are set on a fresh Privileges
        // value. Fields that are omitted or false do not add any privilege.
        repositoryAccessEntity.setPrivilege(getPrivilegeFromDtoForCreate(mtbAccessorDto.getPrivileges()));

        em.persist(repositoryAccessEntity);

        // The accessor UUID is read after persist and passed to the log.
        loggingBean.logCreate(RepositoryAccessEntity.class.getSimpleName(), repositoryAccessEntity.getUuid());

        return convertAccessorEntityToDTO(repositoryAccessEntity);
    }

    /**
     * The lookup requires the accessor to belong to the given repository. An accessor UUID from
     * another repository therefore gives NotFoundException rather than a deletion.
     */
    public void deleteAccessor(final UUID repositoryUuid, final UUID repositoryAccessorUuid) {
        if (!isAdminAccess()) {
            throw new ForbiddenException();
        }

        RepositoryAccessEntity repositoryAccessEntity = validateUpdateOrDeleteAccessorRequest(repositoryUuid, repositoryAccessorUuid);

        em.remove(repositoryAccessEntity);

        // The removed entity object is still usable in memory, so its UUID can be logged after
        // remove.
        loggingBean.logDelete(RepositoryAccessEntity.class.getSimpleName(), repositoryAccessEntity.getUuid());

    }

    /**
     * No persist or merge is called. The entity returned by the query is managed, so changes to it
     * are written when the container transaction commits.
     */
    public void updateRepositoryAccessor(final UUID repositoryUuid, final UUID accessorUuid, final MtbAccessorDto  mtbAccessorDto) {
        if (!isAdminAccess()) {
            throw new ForbiddenException();
        }

        RepositoryAccessEntity repositoryAccessEntity = validateUpdateOrDeleteAccessorRequest(repositoryUuid, accessorUuid);

        // A null privileges object leaves the stored privileges as they are, but the update is
        // still logged.
        if (mtbAccessorDto.getPrivileges() != null) {
            repositoryAccessEntity.setPrivilege(getPrivilegeFromDtoForPatch(repositoryAccessEntity.getPrivilege(), mtbAccessorDto.getPrivileges()));
        }

        loggingBean.logUpdate(RepositoryAccessEntity.class.getSimpleName(), repositoryAccessEntity.getUuid());
    }

    /**
     * First builds userId to group UUIDs for every enabled user, then resolves each access record.
     * A direct grant maps the user to its own ID, and a group grant maps every enabled member to
     * that group's UUID. Example: a direct grant to u1 plus a grant to group g1 containing u1 and
     * u2 gives {u1:{u1,g1}, u2:{g1}}.
     */
    private Map<String, Set<String>> loadUserAccess(Collection<RepositoryAccessEntity> repositoryAccessEntities) {
        final Map<String, Set<String>> result = new HashMap<>();

        // Load groups for all enabled users
        final Map<String, Set<String>> userGroups = new HashMap<>();
        // The inner join drops enabled users who belong to no group, so those users can only gain
        // access through a direct grant.
        JPQLResultSet rs = new JPQLResultSet(em.createQuery("select u.userId, g.uuid from UserEntity u "
                + "join u.groups g "
                + " where u.disabled = false").getResultList());
        while (rs.nextRow()) {
            final String userId = rs.nextString();
            final String groupId = rs.nextString();
            userGroups.computeIfAbsent(userId, key -> new HashSet<>()).add(groupId);
        }

        // process repository Access which is list of direct userEntity and groupEntity for giving
        // access to the given repository
        repositoryAccessEntities.forEach(access -> {
            // Disabled users are skipped for direct grants. The group query already excludes
            // disabled users for group grants.
            if (access.getUserEntity() != null) {
                final boolean disabled = access.getUserEntity().isDisabled();
                if (!disabled) {
                    final String userId = access.getUserEntity().getUserId();
                    result.computeIfAbsent(userId, key -> new HashSet<>()).add(userId); // add user for giving access to the repository
                }
            } else if (access.getGroupEntity() != null) {
                // Every enabled user's group set is scanned for each group grant. The cost
                // therefore grows with the number of group grants times the number of users with
                // groups.
                userGroups.forEach((userId, groups) -> {
                    final String groupId = access.getGroupEntity().getUuid();
                    if (groups.contains(groupId)) {
                        result.computeIfAbsent(userId, key -> new HashSet<>()).add(groupId);
                    }
                });
            }
        });
        
        return result;
    }
    
    /**
     * Returns an empty set without querying when no IDs are given. IDs that have no row in the
     * table produce no entry.
     */
    private Collection<AccessControlled> loadAccessControlled(Class<?> entityClass, Set<Long> idList) {
        HashSet<AccessControlled> result = new HashSet<>();

        if (!idList.isEmpty()) {
            String sql = null;
            if (entityClass == ExternalDocEntity.class) {
                sql = SQL_DOC_PERMISSIONS_ID_LIST;
            } else if (entityClass == ChartModelEntity.class) {
                sql = SQL_MODEL_PERMISSIONS_ID_LIST;
            } else {
                sql = SQL_SYMBOL_PERMISSIONS_ID_LIST;
            }

            JPQLResultSet rs = new NativeQuery.Longs(em, sql)
                    .setListParam(1, idList)
                    .getResultSet();

            // Each next* call advances one column. The read order must match the SELECT column
            // order, or flags and IDs would be mixed up.
            while (rs.nextRow()) {
                long id = rs.nextLong();
                boolean ownerRead = rs.nextBoolean();
                boolean ownerWrite = rs.nextBoolean();
                boolean groupRead = rs.nextBoolean();
                boolean groupWrite = rs.nextBoolean();
                boolean allRead = rs.nextBoolean();
                boolean allWrite = rs.nextBoolean();
                // Can be null when the row has no group, because of the left join.
                String groupUUID = rs.nextString();
                String ownerID = rs.nextString();

                result.add(new AccessControlled(id, ownerRead, ownerWrite, groupRead, groupWrite, allRead, allWrite, groupUUID, ownerID));
            }
        }
        return result;
    }

    /**
     * Checks that the repository exists, then that the type is USER or GROUP with a matching,
     * existing user or group. Missing fields give BadRequestException and unknown user or group
     * UUIDs give NotFoundException. Returns the repository for the caller to link the new record
     * to.
     */
    private RepositoryEntity validateCreateAccessorRequest(final UUID repositoryUuid, final MtbAccessorDto  mtbAccessorDto) {
        RepositoryEntity repository = repositoryBean.validateAndGetRepository(repositoryUuid);
        if (mtbAccessorDto.getType() == null) {
            throw new BadRequestException("Accessor type cannot be null.");
        }

        if (mtbAccessorDto.getType() == AccessorType.USER) {
            if (mtbAccessorDto.getUser() == null) {
                throw new BadRequestException("User cannot be null when accessor type is USER.");
            }
            UserEntity user = userBean.getUserBy(mtbAccessorDto.getUser().toString()).orElse(null);
            if (user == null) {
                throw new NotFoundException("User with UUID " + mtbAccessorDto.getUser() + " does not exist.");
            }
        } else if (mtbAccessorDto.getType() == AccessorType.GROUP) {
            if (mtbAccessorDto.getGroup() == null) {
                throw new BadRequestException("Group cannot be null when accessor type is GROUP.");
            }
            GroupEntity group = groupBean.getGroupBy(mtbAccessorDto.getGroup().toString()).orElse(null);
            if (group == null) {
                throw new NotFoundException("Group with UUID " + mtbAccessorDto.getGroup() + " does not exist.");
            }
        } else {
            throw new BadRequestException("Invalid accessor type: " + mtbAccessorDto.getType());
        }
        return repository;
    }

    /**
     * Turns the DTO into a privilege bit mask for a new accessor. Each field is checked with
     * isValueProvided before its value is read, so omitted fields do not change the result.
     */
    private long getPrivilegeFromDtoForCreate(MtbPrivilegesDto privilegesDto) {
        Privileges privileges = new Privileges();
        if (privilegesDto.getThrowOut().isValueProvided() && Boolean.TRUE.equals(privilegesDto.getThrowOut().getValue())) {
            privileges.addPrivilege(Privileges.Privilege.THROW_OUT);
        }
        if (privilegesDto.getSnapshotLock().isValueProvided() && Boolean.TRUE.equals(privilegesDto.getSnapshotLock().getValue())) {
            privileges.addPrivilege(Privileges.Privilege.SNAPSHOT_LOCK);
        }
        if (privilegesDto.getLanguageEdit().isValueProvided() && Boolean.TRUE.equals(privilegesDto.getLanguageEdit().getValue())) {
            privileges.addPrivilege(Privileges.Privilege.LANGUAGE_EDIT);
        }
        if (privilegesDto.getSnapshotCreate().isValueProvided() && Boolean.TRUE.equals(privilegesDto.getSnapshotCreate().getValue())) {
            privileges.addPrivilege(Privileges.Privilege.SNAPSHOT_CREATE);
        }
        if (privilegesDto.getManageUsers().isValueProvided() && Boolean.TRUE.equals(privilegesDto.getManageUsers().getValue())) {
            privileges.addPrivilege(Privileges.Privilege.MANAGE_USERS);
        }
        if (privilegesDto.getManageLayers().isValueProvided() && Boolean.TRUE.equals(privilegesDto.getManageLayers().getValue())) {
            privileges.addPrivilege(Privileges.Privilege.MANAGE_LAYERS);
        }
        if (privilegesDto.getManageLists().isValueProvided() && Boolean.TRUE.equals(privilegesDto.getManageLists().getValue())) {
            privileges.addPrivilege(Privileges.Privilege.MANAGE_LISTS);
        }
        // This privilege and a few below are handled with an explicit add or remove branch. Others
        // only add on true. For a freshly created Privileges, the add step is the one that decides
        // the bit.
        if (privilegesDto.getExportData().isValueProvided()) {
            if (Boolean.TRUE.equals(privilegesDto.getExportData().getValue())) {
                privileges.addPrivilege(Privileges.Privilege.EXPORT_DATA);
            } else {
                privileges.removePrivilege(Privileges.Privilege.EXPORT_DATA);
            }
        }
        if (privilegesDto.getPublish().isValueProvided()) {
            if (Boolean.TRUE.equals(privilegesDto.getPublish().getValue())) {
                privileges.addPrivilege(Privileges.Privilege.PUBLISH);
            } else {
                privileges.removePrivilege(Privileges.Privilege.PUBLISH);
            }
        }
        if (privilegesDto.getManageFields().isValueProvided()) {
            if (Boolean.TRUE.equals(privilegesDto.getManageFields().getValue())) {
                privileges.addPrivilege(Privileges.Privilege.MANAGE_FIELDS);
            } else {
                privileges.removePrivilege(Privileges.Privilege.MANAGE_FIELDS);
            }
        }
        if (privilegesDto.getLockPrefix().isValueProvided() && Boolean.TRUE.equals(privilegesDto.getLockPrefix().getValue())) {
            privileges.addPrivilege(Privileges.Privilege.LOCK_PREFIX);
        }
        if (privilegesDto.getManageWorkflow().isValueProvided()) {
            if (Boolean.TRUE.equals(privilegesDto.getManageWorkflow().getValue())) {
                privileges.addPrivilege(Privileges.Privilege.MANAGE_WORKFLOW);
            } else {
                privileges.removePrivilege(Privileges.Privilege.MANAGE_WORKFLOW);
            }
        }
        if (privilegesDto.getEditApproved().isValueProvided() && Boolean.TRUE.equals(privilegesDto.getEditApproved().getValue())) {
            privileges.addPrivilege(Privileges.Privilege.EDIT_APPROVED);
        }
        return privileges.asBitMask();
    }

    /**
     * Patch semantics: starts from the stored mask. For each field that is provided, true sets the
     * privilege and false clears it; omitted fields keep their current state. Example: stored mask
     * has PUBLISH and EXPORT_DATA, the patch sends publish=false and omits exportData; the result
     * keeps only EXPORT_DATA.
     */
    private long getPrivilegeFromDtoForPatch(long privilege, MtbPrivilegesDto privilegesDto) {
        Privileges privileges = new Privileges(privilege);
        if (privilegesDto.getThrowOut().isValueProvided()) {
            if (Boolean.TRUE.equals(privilegesDto.getThrowOut().getValue())) {
                privileges.addPrivilege(Privileges.Privilege.THROW_OUT);
            } else {
                privileges.removePrivilege(Privileges.Privilege.THROW_OUT);
            }
        }
        if (privilegesDto.getSnapshotLock().isValueProvided()) {
            if (Boolean.TRUE.equals(privilegesDto.getSnapshotLock().getValue())) {
                privileges.addPrivilege(Privileges.Privilege.SNAPSHOT_LOCK);
            } else {
                privileges.removePrivilege(Privileges.Privilege.SNAPSHOT_LOCK);
            }
        }
        if (privilegesDto.getLanguageEdit().isValueProvided()) {
            if (Boolean.TRUE.equals(privilegesDto.getLanguageEdit().getValue())) {
                privileges.addPrivilege(Privileges.Privilege.LANGUAGE_EDIT);
            } else {
                privileges.removePrivilege(Privileges.Privilege.LANGUAGE_EDIT);
            }
        }
        if (privilegesDto.getSnapshotCreate().isValueProvided()) {
            if (Boolean.TRUE.equals(privilegesDto.getSnapshotCreate().getValue())) {
                privileges.addPrivilege(Privileges.Privilege.SNAPSHOT_CREATE);
            } else {
                privileges.removePrivilege(Privileges.Privilege.SNAPSHOT_CREATE);
            }
        }
        if (privilegesDto.getManageUsers().isValueProvided()) {
            if (Boolean.TRUE.equals(privilegesDto.getManageUsers().getValue())) {
                privileges.addPrivilege(Privileges.Privilege.MANAGE_USERS);
            } else {
                privileges.removePrivilege(Privileges.Privilege.MANAGE_USERS);
            }
        }
        if (privilegesDto.getManageLayers().isValueProvided()) {
            if (Boolean.TRUE.equals(privilegesDto.getManageLayers().getValue())) {
                privileges.addPrivilege(Privileges.Privilege.MANAGE_LAYERS);
            } else {
                privileges.removePrivilege(Privileges.Privilege.MANAGE_LAYERS);
            }
        }
        if (privilegesDto.getManageLists().isValueProvided()) {
            if (Boolean.TRUE.equals(privilegesDto.getManageLists().getValue())) {
                privileges.addPrivilege(Privileges.Privilege.MANAGE_LISTS);
            } else {
                privileges.removePrivilege(Privileges.Privilege.MANAGE_LISTS);
            }
        }
        if (privilegesDto.getExportData().isValueProvided()) {
            if (Boolean.TRUE.equals(privilegesDto.getExportData().getValue())) {
                privileges.addPrivilege(Privileges.Privilege.EXPORT_DATA);
            } else {
                privileges.removePrivilege(Privileges.Privilege.EXPORT_DATA);
            }
        }
        if (privilegesDto.getPublish().isValueProvided()) {
            if (Boolean.TRUE.equals(privilegesDto.getPublish().getValue())) {
                privileges.addPrivilege(Privileges.Privilege.PUBLISH);
            } else {
                privileges.removePrivilege(Privileges.Privilege.PUBLISH);
            }
        }
        if (privilegesDto.getManageFields().isValueProvided()) {
            if (Boolean.TRUE.equals(privilegesDto.getManageFields().getValue())) {
                privileges.addPrivilege(Privileges.Privilege.MANAGE_FIELDS);
            } else {
                privileges.removePrivilege(Privileges.Privilege.MANAGE_FIELDS);
            }
        }
        if (privilegesDto.getLockPrefix().isValueProvided()) {
            if (Boolean.TRUE.equals(privilegesDto.getLockPrefix().getValue())) {
                privileges.addPrivilege(Privileges.Privilege.LOCK_PREFIX);
            } else {
                privileges.removePrivilege(Privileges.Privilege.LOCK_PREFIX);
            }
        }
        if (privilegesDto.getManageWorkflow().isValueProvided()) {
            if (Boolean.TRUE.equals(privilegesDto.getManageWorkflow().getValue())) {
                privileges.addPrivilege(Privileges.Privilege.MANAGE_WORKFLOW);
            } else {
                privileges.removePrivilege(Privileges.Privilege.MANAGE_WORKFLOW);
            }
        }
        if (privilegesDto.getEditApproved().isValueProvided()) {
            if (Boolean.TRUE.equals(privilegesDto.getEditApproved().getValue())) {
                privileges.addPrivilege(Privileges.Privilege.EDIT_APPROVED);
            } else {
                privileges.removePrivilege(Privileges.Privilege.EDIT_APPROVED);
            }
        }
        return privileges.asBitMask();
    }

    /**
     * Validates the repository first, which rejects unknown repository UUIDs. The named query then
     * matches on both UUIDs, so the accessor must belong to that repository. findFirst takes one
     * result if several match.
     */
    private RepositoryAccessEntity validateUpdateOrDeleteAccessorRequest(UUID repositoryUuid, UUID accessorUuid) {
       repositoryBean.validateAndGetRepository(repositoryUuid);

        return em.createNamedQuery("QueryService.findRepositoryAccessByUuidAndRepositoryUuid", RepositoryAccessEntity.class)
                .setParameter("repositoryUuid", repositoryUuid.toString())
                .setParameter("repositoryAccessUuid", accessorUuid.toString())
                .getResultList()
                .stream()
                .findFirst()
                .orElseThrow(() -> new NotFoundException("No accessor found with UUID: " + accessorUuid));
    }

    /**
     * The accessor type is USER when a user entity is linked, otherwise GROUP, in which case the
     * group entity is read. UUID.fromString throws IllegalArgumentException if a stored user ID or
     * UUID is not in UUID form.
     */
    private MtbAccessorDto  convertAccessorEntityToDTO(final RepositoryAccessEntity repositoryAccessEntity) {
        MtbAccessorDto mtbAccessorDto = new MtbAccessorDto();
        mtbAccessorDto.setUuid(UUID.fromString(repositoryAccessEntity.getUuid()));
        mtbAccessorDto.setType(repositoryAccessEntity.getUserEntity() != null ? AccessorType.USER : AccessorType.GROUP);
        if (repositoryAccessEntity.getUserEntity() != null) {
            mtbAccessorDto.setUser(UUID.fromString(repositoryAccessEntity.getUserEntity().getUserId()));
        } else {
            mtbAccessorDto.setGroup(UUID.fromString(repositoryAccessEntity.getGroupEntity().getUuid()));
        }

        // Each stored privilege flag is wrapped as a provided InputField, so the returned DTO
        // describes the full privilege set.
        MtbPrivilegesDto mtbPrivilegesDto = new MtbPrivilegesDto();
        mtbPrivilegesDto.setThrowOut(InputField.ofNullable(repositoryAccessEntity.isThrowOut()));
        mtbPrivilegesDto.setSnapshotLock(InputField.ofNullable(repositoryAccessEntity.isSnaptshotLock()));
        mtbPrivilegesDto.setLanguageEdit(InputField.ofNullable(repositoryAccessEntity.isLanguageEdit()));
        mtbPrivilegesDto.setSnapshotCreate(InputField.ofNullable(repositoryAccessEntity.isSnapshotCreate()));
        mtbPrivilegesDto.setManageUsers(InputField.ofNullable(repositoryAccessEntity.isManageUsers()));
        mtbPrivilegesDto.setManageLayers(InputField.ofNullable(repositoryAccessEntity.isManageLayers()));
        mtbPrivilegesDto.setManageLists(InputField.ofNullable(repositoryAccessEntity.isManageLists()));
        mtbPrivilegesDto.setExportData(InputField.ofNullable(repositoryAccessEntity.isExportData()));
        mtbPrivilegesDto.setPublish(InputField.ofNullable(repositoryAccessEntity.isPublish()));
        mtbPrivilegesDto.setManageFields(InputField.ofNullable(repositoryAccessEntity.isManageFields()));
        mtbPrivilegesDto.setLockPrefix(InputField.ofNullable(repositoryAccessEntity.isLockPrefix()));
        mtbPrivilegesDto.setManageWorkflow(InputField.ofNullable(repositoryAccessEntity.isManageWorkflow()));
        mtbPrivilegesDto.setEditApproved(InputField.ofNullable(repositoryAccessEntity.isEditApproved()));
        mtbAccessorDto.setPrivileges(mtbPrivilegesDto);

        return mtbAccessorDto;
    }

    /**
     * Non-static inner class: its access checks call the enclosing bean's isUserInGroup and
     * getUserId, so each check is evaluated against the current caller and session.
     */
    private class AccessControlled {

        long entityID;
        boolean ownerRead;
        boolean ownerWrite;
        boolean groupRead;
        boolean groupWrite;
        boolean allRead;
        boolean allWrite;
        /**
         * UUID of the entity's group, or null when the entity has no group.
         */
        String groupUUID;
        /**
         * Compared with the caller's user ID to decide owner access.
         */
        String ownerID;

        public AccessControlled(long entityID,
                boolean ownerRead, boolean ownerWrite,
                boolean groupRead, boolean groupWrite,
                boolean allRead, boolean allWrite,
                String groupUUID, String ownerID) {

            this.entityID = entityID;
            this.ownerRead = ownerRead;
            this.ownerWrite = ownerWrite;
            this.groupRead = groupRead;
            this.groupWrite = groupWrite;
            this.allRead = allRead;
            this.allWrite = allWrite;
            this.groupUUID = groupUUID;
            this.ownerID = ownerID;
        }

        public long getEntityID() {
            return entityID;
        }

        /**
         * Access is granted if any of three routes applies: the everyone flag; the group flag
         * together with the group condition; or the owner flag when the caller's ID equals the
         * owner ID. Objects.equals means a null caller ID matches only a null owner.
         */
        public boolean isReadAccess() {
            return allRead
                    || (groupRead && (groupUUID == null || isUserInGroup(groupUUID)))
                    || (ownerRead && Objects.equals(getUserId(), ownerID));
        }

        /**
         * Same three routes as isReadAccess, but using the write flags.
         */
        public boolean isWriteAccess() {
            return allWrite
                    || (groupWrite && (groupUUID == null || isUserInGroup(groupUUID)))
                    || (ownerWrite && Objects.equals(getUserId(), ownerID));

        }
    }
}
