/*
 * Exposes the remote store's server-level services as objects of the MTServer API. Each lookup
 * asks the RemoteServiceProvider for a service, receives ValueMap records and wraps each one in an
 * Impl object tied to the owning store. Most lookups turn AccessDeniedException and
 * ServiceConnectException into MTAccessException and MTConnectException. Color schemes in a local
 * store also sync ".clr" files on disk with the repository's records. Workflow queries return
 * lightweight ModelReference and UserReference views, keeping only models in repositories for
 * which the current user holds a privilege.
 */
package se.pelrabex.mt.store;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorSchemeHeader;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTDirectory;
import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTHsbColorTransformer;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTPublishTemplate;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTRgbColorTransformer;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.extensions.store.UserReference;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.ModelService;
import se.pelrabex.mt.server.NotificationService;
import se.pelrabex.mt.server.RepositoryService;
import se.pelrabex.mt.server.ServerVersion;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.StoreService;
import se.pelrabex.mt.server.TemplateService;
import se.pelrabex.mt.server.UserService;
import se.pelrabex.mt.server.ValueMap;

class MTServerImpl extends AbstractMTImpl implements MTServer {

    private final static long ROOT_DIRECTORY_ID = 1;

    /**
     * Supplies service proxies and the current connection. Every service() call in this class goes
     * through remoteService, so the provider decides which endpoint answers each request.
     */
    static abstract class RemoteServiceProvider {

        abstract <T> T remoteService(Class<T> serviceClass);

        abstract MTServerConnection getConnection();
    }
    /**
     * Set once in the constructor. getName reads its connection, and every service lookup goes
     * through it.
     */
    private RemoteServiceProvider rsp;

    public String getServerID() {
        return service(StoreService.class).getServerID();
    }

    public ServerVersion getVersion() {
        // The version comes back as a ValueMap. The constructor receives whatever the map holds
        // under the keys major, minor, update, beta and rc, in that order.
        ValueMap serverVersionVM = service(StoreService.class).getVersion();
        return new ServerVersion(
                serverVersionVM.getInteger("major"),
                serverVersionVM.getInteger("minor"),
                serverVersionVM.getInteger("update"),
                serverVersionVM.getInteger("beta"),
                serverVersionVM.getInteger("rc"));
    }

    public String getServerDomain() {
        return service(StoreService.class).getServerDomain();
    }

    public Date getServerTime() {
        // Returns the clock of this process, not a value asked from the server, so it can differ
        // from the server's own time.
        return new Date();
    }

    public String getServerLog() {
        return service(StoreService.class).getServerLog();
    }

    @Override
    public MTColorScheme getDefaultColorScheme() {
        ValueMap valueMap = service(StoreService.class).getDefaultColorScheme();
        // A null map means the server reports no default scheme, and the caller then gets null
        // rather than an empty scheme.
        if (valueMap == null) {
            return null;
        }

        return new MTColorSchemeImpl(getStore(), valueMap);
    }

    public MTPublishTemplate getDefaultPublishTemplate(String type) {
        ValueMap valueMap = service(StoreService.class).getDefaultPublishTemplate(type);

        // A null map means the server has no default template for this type, so null is returned
        // instead of building a wrapper.
        if (valueMap == null) {
            return null;
        }

        return new MTPublishTemplateImpl(getStore(), valueMap);
    }

    public boolean isRepositoryTemplatesEnabled() {
        return service(StoreService.class).isRepositoryTemplatesEnabled();
    }

    public void setRepositoryTemplates(boolean enable) {
        service(StoreService.class).setRepositoryTemplates(enable);
    }

    public boolean isMailEnabled() {
        return service(StoreService.class).isMailEnabled();
    }

    @Override
    public MTColorScheme createColorScheme() throws MTAccessException {
        // Builds a new scheme bound to the store from its constructor alone, without calling any
        // service here.
        return new MTColorSchemeImpl(getStore());
    }

    public MTRgbColorTransformer createRgbColorTransformer(Color c) {
        return new MTColorTransformerImpl(c);
    }

    public MTHsbColorTransformer createHsbColorTransformer(float h, float s, float b) {
        return new MTHsbColorTransformerImpl(h, s, b);
    }

    /**
     * Parses the forms "hsb:h;s;b" (floats) and "rgb:r;g;b" (integers). For example,
     * "rgb:255;0;10" yields a transformer for Color(255, 0, 10). Input that is null, has an
     * unknown prefix, has fewer than three parts, has a bad number or has an RGB value outside 0
     * to 255 (Color rejects it) gives null. Parse errors are logged as warnings rather than
     * thrown.
     */
    public MTColorTransformer colorTransformerFromString(String s) {
        try {
            if (s == null) {
                return null;
            }
            if (s.startsWith("hsb:")) {
                String[] values = s.substring("hsb:".length()).split(";");
                float hue = Float.parseFloat(values[0]);
                float sat = Float.parseFloat(values[1]);
                float br = Float.parseFloat(values[2]);

                return new MTHsbColorTransformerImpl(hue, sat, br);
            } else if (s.startsWith("rgb:")) {
                String[] values = s.substring("rgb:".length()).split(";");
                int r = Integer.parseInt(values[0]);
                int g = Integer.parseInt(values[1]);
                int b = Integer.parseInt(values[2]);

                return new MTColorTransformerImpl(new Color(r, g, b));
            }
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING,
                    null, ex);
            return null;
        }

        return null;
    }

    @Override
    public List<MTColorSchemeHeader> findColorSchemes() throws MTAccessException {
        List<MTColorSchemeHeader> result = new ArrayList<>();
        try {
            // A local store keeps schemes as files under MTColorSchemeImpl.PATH. The directory is
            // created first so that the later listFiles call has a folder to read.
            if (getStore().isLocal()) {
                File path = new File(MTColorSchemeImpl.PATH);
                if (!path.exists()) {
                    path.mkdirs();
                }
                // While connected, the repository's scheme headers are read first. Each is
                // expanded and kept only if a matching file exists on disk. A header without a
                // file is removed through cs.remove().
                if (getStore().isConnected()) {
                    List<ValueMap> colorSchemeHeaders =
                            service(RepositoryService.class).getColorSchemeHeaders();
                    for (ValueMap valueMap : colorSchemeHeaders) {
                        MTColorSchemeImpl cs = new MTColorSchemeImpl(getStore(), valueMap);

                        try {
                            cs = (MTColorSchemeImpl) cs.expand();
                            if (cs.existsOnDisk()) {
                                result.add(cs.expand());
                            } else {
                                cs.remove();
                            }
                        } catch (Exception ex) {
                            Logger.getLogger(MTServerImpl.class.getName())
                                    .log(Level.SEVERE, "Failed to load color scheme {0}",
                                            cs.getTitle());
                        }
                    }
                }
                // Each ".clr" file is then looked at. While connected, a file is added only if the
                // server has no header with its name. That avoids listing again a scheme the first
                // loop already added. Such a file is saved through save() before it is returned.
                for (File file : path.listFiles()) {
                    if (file.getName().endsWith(".clr")) {
                        // Drops the four-character ".clr" suffix, so "office.clr" gives the title
                        // "office".
                        String name = file.getName().substring(0, file.getName().length() - 4);
                        MTColorScheme colorScheme = null;
                        if (getStore().isConnected()) {
                            if (service(RepositoryService.class).getColorSchemeHeaderTitle(name) == null) {
                                colorScheme = new MTColorSchemeImpl(getStore(), file);
                                colorScheme.save();
                                result.add(colorScheme);
                            }
                        } else {
                            colorScheme = new MTColorSchemeImpl(getStore(), file);
                            result.add(colorScheme);
                        }
                    }
                }
                // The default color profile from the application settings is saved if the server
                // has no scheme with its name. It is not added to the result, so it shows up only
                // in a later listing.
                if (getStore().isConnected()) {
                    File defaultProfile = getStore().getApplicationSettings().getDefaultColorProfile();
                    if (defaultProfile != null && defaultProfile.exists()) {
                        // Strips the last four characters of the file name, in the same way as the
                        // ".clr" files above.
                        String name = defaultProfile.getName().substring(0, defaultProfile.getName().length() - 4);
                        if (service(RepositoryService.class).getColorSchemeHeaderTitle(name) == null) {
                            MTColorSchemeImpl colorScheme = new MTColorSchemeImpl(getStore(), defaultProfile);
                            colorScheme.save();
                        }
                    }
                }
            } else {
                // A store that is not local never touches the disk. Each header record is wrapped
                // as it is, without expanding it.
                List<ValueMap> colorSchemeHeaders =
                        service(RepositoryService.class).getColorSchemeHeaders();
                for (ValueMap valueMap : colorSchemeHeaders) {
                    result.add(new MTColorSchemeImpl(getStore(), valueMap));
                }
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading color scheme headers:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public MTColorSchemeHeader findColorScheme(String title) throws MTAccessException {
        // Looks the scheme up by exact title and returns null when there is no match. No
        // exceptions are translated here, so service errors pass through as thrown.
        ValueMap vm = service(RepositoryService.class).getColorSchemeHeaderTitle(title);
        return vm != null
                ? new MTColorSchemeImpl(getStore(), vm) : null;
    }

    /**
     * The store goes to the base constructor, and the provider is kept for every later service
     * lookup.
     */
    public MTServerImpl(MTStoreImpl store, RemoteServiceProvider rsp) {
        super(store);
        this.rsp = rsp;
    }

    public String getName() {
        MTServerConnection conn = rsp.getConnection();
        // With no connection, the name is the fixed text "Local server" rather than a name taken
        // from a server object.
        return conn == null ? "Local server" : conn.getServer().getName();
    }

    @Override
    protected <T> T service(Class<T> serviceClass) {
        return rsp.remoteService(serviceClass);
    }

    public MTSubscriber createSubscriber(String email) {
        // The false flag marks a single subscriber, with the email as its key.
        return new MTSubscriberImpl(getStore(), email, false);
    }

    /**
     * A group has no email of its own, so a random UUID fills that slot and the flag is true. The
     * readable group name is stored as the first name.
     */
    public MTSubscriber createSubscriberGroup(String groupName) {
        MTSubscriber group =
                new MTSubscriberImpl(getStore(), UUID.randomUUID().toString(), true);
        group.setFirstName(groupName);
        return group;
    }

    public MTSubscriber findSubscriber(String email) throws MTAccessException {
        // Sends a one-element list and uses only the first record returned. An email with no
        // record gives null.
        List<ValueMap> vm = service(NotificationService.class)
                .getSubscribersByEmails(Arrays.asList(email));
        return !vm.isEmpty()
                ? new MTSubscriberImpl(getStore(), vm.get(0)) : null;
    }

    public MTUser createUser(String username) {
        return new MTUserImpl(getStore(), username);
    }

    @Override
    public MTUserHeader findUser(String username) throws MTAccessException {
        // Uses the same single-name lookup pattern. An unknown username gives null instead of an
        // exception.
        List<ValueMap> vmList = service(UserService.class)
                .getUserHeaders(Arrays.asList(username));
        return vmList.isEmpty()
                ? null : new MTUserImpl(getStore(), vmList.get(0));
    }

    /**
     * Takes two round trips: first the usernames, filtered by includeDisabled, then full records
     * for exactly those names.
     */
    public List<MTUser> findUsers(boolean includeDisabled) throws MTAccessException {
        try {
            List<String> usernames = service(UserService.class).getUserNames(includeDisabled);
            List<MTUser> users = new ArrayList<>();
            List<ValueMap> usersMap;
            UserService userService = service(UserService.class);
            // Calls getUsersWith only when the server reports that method. Otherwise it falls back
            // to getUsers, so servers without it still work.
            if (userService.hasServiceMethod("getUsersWith")) {
                usersMap = userService.getUsersWith(usernames, false);
            } else {
                usersMap = userService.getUsers(usernames);
            }
            for (ValueMap vm : usersMap) {
                users.add(new MTUserImpl(getStore(), vm));
            }
            return users;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading users.", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public List<MTUserHeader> findUserHeaders(boolean includeDisabled) throws MTAccessException {
        try {
            // Uses the same two-step approach as findUsers, but asks for header records. Each
            // header is still wrapped in MTUserImpl.
            List<String> usernames = service(UserService.class).getUserNames(includeDisabled);
            List<MTUserHeader> users = new ArrayList<>();
            for (ValueMap vm : service(UserService.class)
                    .getUserHeaders(usernames)) {
                users.add(new MTUserImpl(getStore(), vm));
            }
            return users;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading users.", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public List<MTGroup> findGroups() {
        try {
            List<MTGroup> result = new ArrayList<MTGroup>();
            // Every group from the user service is wrapped with the GLOBAL type, because this
            // lookup is server-wide and not tied to one repository.
            for (ValueMap map : service(UserService.class).getAllGroups()) {
                result.add(new MTGroupImpl(getStore(), map, MTGroupImpl.Type.GLOBAL));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading repository headers:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public List<MTRepositoryHeader> findRepositoryHeaders() throws MTAccessException {
        try {
            List<MTRepositoryHeader> result = new ArrayList<MTRepositoryHeader>();
            for (ValueMap map : service(RepositoryService.class).getRepositoryHeaders()) {
                result.add(new MTRepositoryImpl(getStore(), map));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading repository headers:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public List<MTRepository> findRepositories() throws MTAccessException {
        // The no-argument form always asks for model counts, so it never takes the quick path
        // below.
        return this.findRepositories(true);
    }

    public List<MTRepository> findRepositories(boolean withModelCount) throws MTAccessException {
        try {
            // The count-free call is used only when the caller waives counts and the server offers
            // getRepositoriesWithoutCount. For example, withModelCount=false on a server without
            // that method still calls getRepositories.
            boolean canQuickLoad = !withModelCount && service(RepositoryService.class).hasServiceMethod("getRepositoriesWithoutCount");
            List<MTRepository> result = new ArrayList<MTRepository>();
            for (ValueMap map : canQuickLoad ? service(RepositoryService.class).getRepositoriesWithoutCount() : service(RepositoryService.class).getRepositories()) {
                result.add(new MTRepositoryImpl(getStore(), map));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading repositories:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public MTRepository findRepository(Long l) throws MTAccessException {
        try {
            // Looks up a single id. An empty answer means no visible repository has that id, and
            // null is returned.
            List<ValueMap> repositories = service(RepositoryService.class)
                    .getRepositoriesById(Arrays.asList(l));
            if(repositories.isEmpty()) {
                return null;
            }
            return new MTRepositoryImpl(getStore(), repositories.get(0));
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading repositories:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public List<MTRepositoryHeader> findRepositoryTemplateHeaders() throws MTAccessException {
        try {
            List<MTRepositoryHeader> result = new ArrayList<MTRepositoryHeader>();
            for (ValueMap map : service(RepositoryService.class).getRepositoryTemplateHeaders()) {
                result.add(new MTRepositoryImpl(getStore(), map));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading repository headers:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public MTRepository findLiteRepository() {
        try {
            // The lite repository record is wrapped directly, with no empty-result check like the
            // one in the id lookups.
            return new MTRepositoryImpl(getStore(),
                    service(RepositoryService.class).getLiteRepository());
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading repositories:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public List<MTDirectory> findDirectories() throws MTAccessException {
        try {
            List<MTDirectory> result = new ArrayList<MTDirectory>();
            for (ValueMap map : service(RepositoryService.class).getDirectories()) {
                result.add(new MTDirectoryImpl(getStore(), map));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading directories:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public MTDirectory findDirectory(Long id) throws MTAccessException {
        try {
            // Uses the same single-id lookup as findRepository. An unknown id gives null.
            List<ValueMap> directories = service(RepositoryService.class)
                    .getDirectoriesById(Arrays.asList(id));
            if (directories.isEmpty()) {
                return null;
            }
            return new MTDirectoryImpl(getStore(), directories.get(0));
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading directories:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public void createRepository(String name, Long parentId, Long templateId,
            Collection<Long> languageIds, Long defaultLanguageId) {
        // The repository is created on the server from a template, and nothing is returned. A
        // caller must run a find method to get the new object.
        service(TemplateService.class).createRepositoryFromTemplate(name, parentId,
                templateId, languageIds, defaultLanguageId);
    }

    public void createRepository(String name, Long templateId,
            Collection<Long> languageIds, Long defaultLanguageId) {
        // Same as the overload above with a null parent id.
        service(TemplateService.class).createRepositoryFromTemplate(name, null,
                templateId, languageIds, defaultLanguageId);
    }

    public MTRepository createRepository(String name, boolean template, Long parentId, String configXML) {
        // Builds a repository object from the name, template flag, parent and configuration XML,
        // without calling any service here.
        return new MTRepositoryImpl(getStore(), name, template, parentId, configXML);
    }

    public MTRepository createRepository(String name, boolean template, String configXML) {
        return new MTRepositoryImpl(getStore(), name, template, null, configXML);
    }

    public MTDirectory createDirectory(String name, Long parentId) {
        // Builds the directory object from its name and parent only. The one-argument form below
        // passes a null parent.
        return new MTDirectoryImpl(getStore(), name, parentId);
    }

    public MTDirectory createDirectory(String name) {
        return new MTDirectoryImpl(getStore(), name, null);
    }

    public void archiveDraft(long draftID, String code) {
        try {
            // Passes the draft id and code straight to the repository service. Errors are
            // translated in the same way as in the lookups.
            service(RepositoryService.class).archiveDraft(draftID, code);
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error archiving draft:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public void rejectDraft(long draftID, String code) {
        try {
            service(RepositoryService.class).rejectDraft(draftID, code);
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error rejecting draft:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public MTCompleteModel findDraft(String code) {
        // Drafts can only be found while the current repository is the draft ("Lite") repository.
        // Otherwise this throws IllegalStateException before any service call.
        if (getStore().getCurrentRepository() == null || !getStore().getCurrentRepository().isDraft()) {
            throw new IllegalStateException("Not connected to the 'Lite' repository.");
        }
        // The code is first resolved to a draft id. A null id means no draft matches, and null is
        // returned.
        Long draftID = service(RepositoryService.class).findDraft(code);
        if (draftID == null) {
            return null;
        }
        // The draft is loaded as a complete model through a query on the current workspace for
        // that single id. It returns the first hit, or null if the workspace query finds nothing.
        MTIterator<MTCompleteModel> it = getStore().getCurrentWorkspace().createQuery().models()
                .select(Arrays.asList(draftID)).execute().getCompleteIterator(MTCompleteModel.class);
        return it.hasNext() ? it.next() : null;
    }

    public Map<WorkflowState, List<? extends ModelReference>> findDashboardModels() {
        try {
            // The value of this system property is passed as the client id. If the property is
            // unset, the service receives null.
            String clientID = System.getProperty("2c8.clientMode");
            Map<String, List<ValueMap>> data = service(ModelService.class).getDashboardModels(clientID);

            // The user's repository set is fetched only when at least one state has models. When
            // every list is empty there is nothing to filter, and an empty set avoids the extra
            // call.
            Set<Long> repositoryIds = data.values().stream().anyMatch(models -> !models.isEmpty())
                    ? findRepositoryIdsWithAccess() : Set.of();

            // Each key becomes a WorkflowState through valueOf, so an unknown state name throws
            // IllegalArgumentException. Models whose repository is not in the access set are
            // dropped. The rest are sorted by title, ignoring case. For example, titles "beta" and
            // "Alpha" come out as Alpha, beta.
            return data.entrySet().stream().collect(Collectors.toMap(
                    e -> WorkflowState.valueOf(e.getKey()),
                    e -> e.getValue().stream().filter(vm -> repositoryIds.contains(vm.getLong("repositoryID")))
                            .map(vm -> new SimpleModelImpl(vm)).sorted().collect(Collectors.toList())));
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading directories:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public List<? extends ModelReference> findModelsByApprover() {
        return findModelsByWorkflowRole("APPROVER");
    }

    @Override
    public List<? extends ModelReference> findModelsByReviewer() {
        return findModelsByWorkflowRole("REVIEWER");
    }

    @Override
    public List<? extends ModelReference> findModelsByMaintainer() {
        return findModelsByWorkflowRole("MAINTAINER");
    }

    private List<? extends ModelReference> findModelsByWorkflowRole(String role) {
        List<ValueMap> data = service(ModelService.class).getModelsByWorkflowRole(role);
        // An empty answer returns an immutable empty list at once and skips the current-user
        // lookup.
        if (data.isEmpty()) {
            return List.of();
        }
        Set<Long> repositoryIds = findRepositoryIdsWithAccess();
        // Keeps only models whose repositoryID is among the repositories the user holds privileges
        // for. The result is left in service order, without sorting.
        return data.stream().filter(vm -> repositoryIds.contains(vm.getLong("repositoryID")))
                .map(vm -> new SimpleModelImpl(vm)).collect(Collectors.toList());
    }

    /**
     * Returns the repository ids the current user holds privileges for. A missing user, or one
     * whose "enabled" is not exactly TRUE (null counts as disabled), gets an empty set, so every
     * model is filtered out.
     */
    private Set<Long> findRepositoryIdsWithAccess() {
        ValueMap user = service(StoreService.class).getCurrentUser();
        if (user == null || !Boolean.TRUE.equals(user.getBoolean("enabled"))) {
            return Set.of();
        }
        // Only the keys of the privileges map are used, as repository ids. The values are ignored.
        // Set.copyOf gives an immutable set.
        Map<Long, Long> privileges = user.getMap("privileges");
        return privileges == null ? Set.of() : Set.copyOf(privileges.keySet());
    }

    @Override
    public List<? extends UserReference> findMaintainersByModel(long modelID) {
        // Maps each record to a SimpleUser. The constructor order is first name, user id, last
        // name, which differs from the key order a reader might expect.
        List<ValueMap> data = service(ModelService.class).getUsersByWorkflowRole(modelID, "MAINTAINER");
        return data.stream().map(vm -> new SimpleUser(vm.getString("firstName"), vm.getString("userId"), vm.getString("lastName")))
                .collect(Collectors.toList());
    }

    @Override
    public List<? extends UserReference> findApproversByModel(long modelID) {
        List<ValueMap> data = service(ModelService.class).getUsersByWorkflowRole(modelID, "APPROVER");
        return data.stream().map(vm -> new SimpleUser(vm.getString("firstName"), vm.getString("userId"), vm.getString("lastName")))
                .collect(Collectors.toList());
    }

    @Override
    public List<? extends UserReference> findReviewersByModel(long modelID) {
        List<ValueMap> data = service(ModelService.class).getUsersByWorkflowRole(modelID, "REVIEWER");
        return data.stream().map(vm -> new SimpleUser(vm.getString("firstName"), vm.getString("userId"), vm.getString("lastName")))
                .collect(Collectors.toList());
    }

    /**
     * Immutable holder for the three user fields returned by the workflow-role queries.
     */
    private static class SimpleUser implements UserReference {

        private final String first;
        private final String id;
        private final String last;

        public SimpleUser(String first, String id, String last) {
            this.first = first;
            this.id = id;
            this.last = last;
        }

        public String getFirstName() {
            return first;
        }

        public String getLastName() {
            return last;
        }

        public String getFullName() {
            // Adds a space and the last name only when one is present. For example, "Ann" and
            // "Lee" give "Ann Lee", while "Ann" with an empty or null last name gives "Ann".
            String surname = last == null || last.isEmpty() ? "" : " " + last;
            return first + surname;
        }

        public String getUsername() {
            return id;
        }
    }

    /**
     * Non-static because getType resolves the model type through the enclosing server's store. All
     * other getters read the wrapped ValueMap on each call.
     */
    private class SimpleModelImpl implements ModelReference {

        private final ValueMap vm;
        private final WorkflowState state;

        public SimpleModelImpl(ValueMap vm) {
            this.vm = vm;
            // The workflow state is parsed once, at construction, so a record with an unknown
            // state fails here rather than later in getWorkflowState.
            state = WorkflowState.valueOf(vm.getString("workflowState"));
        }

        @Override
        public long getRepositoryID() {
            return vm.getLong("repositoryID");
        }

        @Override
        public String getRepositoryTitle() {
            return vm.getString("repositoryTitle");
        }

        @Override
        public long getWorkspaceID() {
            return vm.getLong("workspaceID");
        }

        @Override
        public String getWorkspaceTitle() {
            return vm.getString("workspaceTitle");
        }

        @Override
        public long getID() {
            return vm.getLong("id");
        }

        @Override
        public WorkflowState getWorkflowState() {
            return state;
        }

        @Override
        public ModelType getType() {
            // The type name is looked up in the store on every call, so the result follows the
            // store's current type registry.
            return getStore().getModelType(vm.getString("modelType"));
        }

        @Override
        public String getTitle() {
            return vm.getString("title");
        }

        @Override
        public String getPrefix() {
            return vm.getString("prefix");
        }

        @Override
        public Integer getRevision() {
            return vm.getInteger("revision");
        }

        @Override
        public int compareTo(ModelReference m) {
            // Orders by title ignoring case. Two titles that differ only in case therefore compare
            // as equal, and sorting keeps them in their incoming order.
            return getTitle().compareToIgnoreCase(m.getTitle());
        }

        @Override
        public String getUUID() {
            return vm.getString("uuid");
        }
    }
}
