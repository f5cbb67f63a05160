/*
 * Runs ordered integration tests against a live server over two channels: a dynamic proxy that
 * sends store-service calls through ServletConnection, and plain HttpURLConnection requests to the
 * REST endpoints. Setup writes a public key setting and a user row straight into the server's
 * database over JDBC. It then signs RS256 bearer tokens with the matching private key, so the
 * server accepts the test as that user. The tests run in @Order sequence and pass results on
 * through static fields: the current user, repository, workspace and default language feed the
 * model and symbol tests, which in turn feed the revision and subscription tests. Tests that need
 * an earlier result check for it with assumeTrue, so an early failure skips the tests that depend
 * on it instead of failing them. Several tests then read the database directly to confirm what the
 * server stored.
 */
package se.pelrabex.mt.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import se.pelrabex.mt.server.AsyncCall;
import se.pelrabex.mt.server.LanguageService;
import se.pelrabex.mt.server.ModelService;
import se.pelrabex.mt.server.NotificationService;
import se.pelrabex.mt.server.RepositoryService;
import se.pelrabex.mt.server.RepositoryStatus;
import se.pelrabex.mt.server.RevisionService;
import se.pelrabex.mt.server.ServerVersion;
import se.pelrabex.mt.server.ServletConnection;
import se.pelrabex.mt.server.ServletConnectionException;
import se.pelrabex.mt.server.StoreService;
import se.pelrabex.mt.server.SymbolService;
import se.pelrabex.mt.server.TransactionRequired;
import se.pelrabex.mt.server.ValueMap;

/**
 * Creates a repository, a model, a symbol and a group of subscribers on a running MTServer-WEB and
 * reads them back, through the client's ServletConnection (/MTServer-WEB/ws/MTStore) as the desktop
 * client's remote data source calls it.
 * <p>
 * The server stays as strict as in production. The test gives the test database the state of an
 * activated server whose accounts service has synced one user: the public key of the accounts
 * service in the setting "auth.public-key" (which activation stores) and the user's row in
 * "users" (which the user sync writes). The test plays the accounts service: it makes that key
 * pair and signs the user's bearer token with the claims that BearerAuthenticationStore reads.
 * <p>
 * Then, through the REST APIs of the server: a caller with the CONFIG role (an account named in
 * the "configAccounts" JNDI entry, admin@localhost as server/run.sh sets it) reads the server
 * info, activation data that is not meant for this server is refused, and a user is synced into
 * "users" from the claims of the token and then with the users that the accounts service (the
 * stand-in that server/run.sh starts) lists for this server.
 * <p>
 * System properties: mt.server.url (required, e.g. http://127.0.0.1:8080; without it the tests
 * are skipped), mt.db.url, mt.db.user, mt.db.password (the server's database).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class MTStoreIT {

    /** The accounts service's issuer, as IssuerProducer names it for the server. */
    private static final String AS_ISSUER = "as.vendor.example";

    /**
     * The user that writeUser puts in users and whose claims userToken signs;
     * versionAndCurrentUser expects the server to report USER_ID as the current user, and the
     * email becomes the row's global_id.
     */
    private static final String USER_ID = "6f1c0d2e-4b7a-4e55-9c1e-2d3b4a5c6d7e";
    private static final String USER_EMAIL = "it-user@localhost";
    private static final String USER_FIRST_NAME = "Integration";
    private static final String USER_LAST_NAME = "Test";
    /** Bit mask of the user sync: 1 = manage (create) repositories. */
    private static final long PRIVILEGE_CREATE_REPOSITORY = 1;
    /** An account of the server's "configAccounts" entry. */
    static final String CONFIG_ACCOUNT = "admin@localhost";

    /**
     * Parses and writes the JSON bodies of the REST calls; Reply.json reads through it too.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Set once by activatedServer and read by every test; servlet stays null when no server URL is
     * given, which serverGiven turns into a skipped test.
     */
    private static String serverUrl;
    private static KeyPair asKey;
    private static ServletConnection servlet;

    /**
     * Passed from one ordered test to the next; a value of 0 or null means the step that sets it
     * has not succeeded, and later tests check for that with assumeTrue.
     */
    private static long repositoryID;
    private static long workspaceID;
    private static long languageID;
    private static ValueMap currentUser;
    private static long modelID;
    private static long symbolID;

    @BeforeAll
    static void activatedServer() throws Exception {
        // A missing or blank property returns early and leaves servlet null, so every test is
        // skipped instead of failing.
        String url = System.getProperty("mt.server.url", "").trim();
        if (url.isEmpty()) {
            System.out.println("[MTStoreIT] SKIPPED: no server given; run with "
                    + "-Dmt.server.url=http://127.0.0.1:8080 against a running server (server/run.sh start)");
            return;
        }
        // Drops trailing slashes, since call appends paths that begin with "/" and would otherwise
        // produce a double slash.
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        serverUrl = url;

        // The key pair is kept in asKey for the whole run: later tests sign new tokens with it and
        // compare the stored key against it.
        asKey = newKeyPair();
        try (Connection db = database()) {
            // Both rows are written in one transaction, and commit makes the key setting and the
            // user visible to the server together, before any token is presented.
            db.setAutoCommit(false);
            // The setting holds the encoded RSA public key in Base64, the value the server reads
            // back to verify token signatures.
            writeSetting(db, "auth.public-key", Base64.getEncoder().encodeToString(asKey.getPublic().getEncoded()));
            writeUser(db);
            db.commit();
        }

        // The token is made once, and the supplier hands back the same string on every call; it
        // expires one hour after signing, so a longer run would see refused calls.
        String token = userToken(asKey);
        servlet = new ServletConnection(serverUrl, () -> token);
    }

    @BeforeEach
    void serverGiven() {
        // Runs before every test, so no test needs its own check for a missing server.
        assumeTrue(servlet != null, "mt.server.url is not set");
    }

    @Test
    @Order(0)
    void tokenOfAnotherKeyIsRefused() throws Exception {
        // The same call as ServletConnection makes (StoreService.getVersion), with a token that the
        // accounts service did not sign.
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "/MTServer-WEB/ws/MTStore").openConnection();
        connection.setRequestMethod("POST");
        // Signed with a fresh key pair the server has never stored, so only the signature differs
        // from a valid user token; the claims are the same.
        connection.setRequestProperty("Authorization", "Bearer " + userToken(newKeyPair()));
        connection.setRequestProperty("Content-Type", "application/x-java-serialized-object");
        connection.setDoOutput(true);
        // Writes the same fields in the same order and types as a getVersion call without
        // arguments, so that the answer reflects the token rather than a malformed request.
        try (ObjectOutputStream out = new ObjectOutputStream(connection.getOutputStream())) {
            out.writeUTF(StoreService.class.getSimpleName());
            out.writeUTF("getVersion");
            out.writeBoolean(false);
            out.writeBoolean(false);
            out.writeShort(0);
        }
        // getResponseCode sends the request and waits for the answer; the body is not read because
        // only the status matters here.
        int status = connection.getResponseCode();
        connection.disconnect();
        // 401; or 500 when the server cannot reach the identity provider, whose accounts it tries
        // after its own key.
        System.out.println("[MTStoreIT] a token signed with another key gets HTTP " + status);
        assertTrue(status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_INTERNAL_ERROR,
                "a token signed with another key is refused, HTTP " + status);
    }

    @Test
    @Order(1)
    void versionAndCurrentUser() {
        // The handshake of ServerDataSourceConnection.open
        ValueMap version = service(StoreService.class).getVersion();
        assertNotNull(version, "StoreService.getVersion");
        // The five integer parts of getVersion's answer are rebuilt into a ServerVersion, so
        // isCompatibleWith can compare it with the version the client was built for.
        ServerVersion serverVersion = new ServerVersion(version.getInteger("major"), version.getInteger("minor"),
                version.getInteger("update"), version.getInteger("beta"), version.getInteger("rc"));
        assertTrue(StoreService.SERVER_VERSION.isCompatibleWith(serverVersion),
                "client " + StoreService.SERVER_VERSION + " and server " + serverVersion + " are compatible");

        // Kept in currentUser because the model and symbol tests send this map as owner, createdBy
        // and lastModifiedBy.
        currentUser = service(StoreService.class).getCurrentUser();
        assertNotNull(currentUser, "StoreService.getCurrentUser");
        assertEquals(USER_ID, currentUser.getString("userId"));
    }

    @Test
    @Order(2)
    void createRepository() {
        assumeTrue(currentUser != null, "no current user");
        String uuid = UUID.randomUUID().toString();
        // The first eight characters of the UUID keep the name distinct from repositories left by
        // earlier runs against the same database.
        String name = "IT repository " + uuid.substring(0, 8);

        // As MTRepositoryImpl makes a new repository and saves it
        ValueMap repository = new ValueMap(ValueMap.Type.FULL, "RepositoryEntity");
        // The entity is sent with id 0 as an unsaved repository; the id the server assigns comes
        // back from saveRepository.
        repository.putString("configuration", "");
        repository.putString("owner", USER_ID);
        repository.putLong("modelCount", 0L);
        repository.putLong("id", 0L);
        repository.putString("uuid", uuid);
        repository.putEnum("status", RepositoryStatus.ONLINE);
        repository.putString("name", name);
        repository.putBoolean("template", false);
        repository.putDate("creationDate", null);
        repository.putDate("lastModifiedDate", null);
        repository.putBoolean("locked", false);
        repository.putLong("colorSchemeID", null);
        repository.putLong("directoryID", null);
        repository.putBoolean("draft", false);

        repositoryID = service(RepositoryService.class).saveRepository(repository);
        assertTrue(repositoryID > 0, "saveRepository gives the new id");

        // Reads the repository back by id to prove the save reached the store with the same uuid
        // and name, not just that an id was returned.
        List<ValueMap> read = service(RepositoryService.class).getRepositoriesById(List.of(repositoryID));
        assertEquals(1, read.size(), "getRepositoriesById");
        assertEquals(repositoryID, read.get(0).getLong("id"));
        assertEquals(uuid, read.get(0).getString("uuid"));
        assertEquals(name, read.get(0).getString("name"));

        // The new repository is expected to come with workspaces already; the one flagged active
        // is where models and symbols are saved. Boolean.TRUE.equals treats a missing flag as
        // inactive instead of throwing.
        List<ValueMap> workspaces = service(RepositoryService.class).getSnapshotHeadersInRepository(repositoryID);
        ValueMap active = workspaces.stream()
                .filter(w -> Boolean.TRUE.equals(w.getBoolean("active")))
                .findFirst()
                .orElse(null);
        assertNotNull(active, "the new repository has an active workspace: " + workspaces);
        workspaceID = active.getLong("id");

        // The default language's id keys the languageMap of new models and symbols, and titleOf
        // looks for the title under it.
        List<ValueMap> languages = service(LanguageService.class).getLanguageHeaders(repositoryID);
        ValueMap language = languages.stream()
                .filter(l -> Boolean.TRUE.equals(l.getBoolean("isDefault")))
                .findFirst()
                .orElse(null);
        assertNotNull(language, "the new repository has a default language: " + languages);
        languageID = language.getLong("id");
    }

    @Test
    @Order(3)
    void createModel() throws Exception {
        // Depends on createRepository, which also set workspaceID and languageID.
        assumeTrue(repositoryID > 0, "no repository");
        String uuid = UUID.randomUUID().toString();
        String title = "IT model " + uuid.substring(0, 8);
        // One Date is used for both created and lastModified, so the two start equal.
        Date now = new Date();

        // As MTModelImpl makes a new model and saves it in the current workspace
        ValueMap model = new ValueMap(ValueMap.Type.FULL, "ChartModelEntity");
        model.putBoolean("hasPluginData", false);
        model.putLong("id", 0L);
        model.putString("uuid", uuid);
        // Titles are stored per language; the map holds one entry, under the repository's default
        // language, so titleOf can read the same title back.
        model.putMap("languageMap", languageMap(languageID, title));
        model.putString("modelType", "process");
        model.putString("referenceID", null);
        model.putString("prefix", null);
        model.putBoolean("prefixLocked", false);
        model.putBoolean("_editable", true);
        model.putBoolean("revLocked", false);
        model.putLong("repositoryID", repositoryID);
        model.putDate("lastModified", now);
        model.putDate("created", now);
        model.putString("workflowState", "EDITABLE");
        model.putBoolean("notify", false);
        // The current user map from versionAndCurrentUser is sent as owner, creator and last
        // modifier alike.
        model.putValueMap("owner", currentUser);
        model.putValueMap("lastModifiedBy", currentUser);
        model.putValueMap("createdBy", currentUser);
        model.putBoolean("lockedForEditing", false);
        model.putInteger("revision", 0);
        model.putList("documentOperations", new ArrayList<>());
        model.putMap("updatedAttributes", new HashMap<>());
        model.putList("removedAttributes", new ArrayList<>());
        model.putMap("properties", new HashMap<>());

        // The model is saved into the active workspace rather than the repository directly;
        // saveModel returns the new id.
        modelID = service(ModelService.class).saveModel(workspaceID, model);
        assertTrue(modelID > 0, "saveModel gives the new id");

        List<ValueMap> read = service(ModelService.class).getModels(List.of(modelID));
        assertEquals(1, read.size(), "getModels");
        ValueMap saved = read.get(0);
        assertEquals(modelID, saved.getLong("id"));
        assertEquals(uuid, saved.getString("uuid"));
        assertEquals("process", saved.getString("modelType"));
        assertEquals(repositoryID, saved.getLong("repositoryID"));
        // titleOf asserts that the entry for languageID exists before returning its title, so a
        // lost language entry fails there with the whole map in the message.
        assertEquals(title, titleOf(saved));

        // Checks that the workspace lists the model, in addition to the model being readable by
        // id.
        assertTrue(service(ModelService.class).getSnapshotModelIDs(workspaceID).contains(modelID),
                "the model is in the workspace");
    }

    @Test
    @Order(4)
    void createSymbol() throws Exception {
        assumeTrue(repositoryID > 0, "no repository");
        String uuid = UUID.randomUUID().toString();
        String title = "IT symbol " + uuid.substring(0, 8);
        Date now = new Date();

        // As MTSymbolImpl makes a new symbol and saves it in the current workspace
        ValueMap symbol = new ValueMap(ValueMap.Type.FULL, "SymbolEntity");
        symbol.putBoolean("hasPluginData", false);
        symbol.putLong("id", 0L);
        symbol.putString("uuid", uuid);
        symbol.putMap("languageMap", languageMap(languageID, title));
        symbol.putString("objectType", "activity");
        symbol.putString("alternativeSymbol", "activity");
        symbol.putDate("lastModified", now);
        symbol.putDate("created", now);
        symbol.putBoolean("lockedForEditing", Boolean.FALSE);
        symbol.putInteger("revision", 0);
        symbol.putBoolean("revisionLocked", Boolean.FALSE);
        symbol.putLong("repositoryID", repositoryID);
        symbol.putList("breakDownModelUUIDs", new ArrayList<>());
        symbol.putMap("properties", new HashMap<>());
        symbol.putList("attributes", new ArrayList<>());
        symbol.putValueMap("owner", currentUser);
        symbol.putValueMap("lastModifiedBy", currentUser);
        symbol.putValueMap("createdBy", currentUser);

        // saveSymbols takes a list and answers with ids, so a single symbol must give exactly one
        // id.
        List<Long> ids = service(SymbolService.class).saveSymbols(workspaceID, new ArrayList<>(List.of(symbol)));
        assertEquals(1, ids.size(), "saveSymbols gives one id");
        symbolID = ids.get(0);
        assertTrue(symbolID > 0, "saveSymbols gives the new id");

        List<ValueMap> read = service(SymbolService.class).getSymbols(List.of(symbolID));
        assertEquals(1, read.size(), "getSymbols");
        ValueMap saved = read.get(0);
        assertEquals(symbolID, saved.getLong("id"));
        assertEquals(uuid, saved.getString("uuid"));
        assertEquals("activity", saved.getString("objectType"));
        assertEquals(repositoryID, saved.getLong("repositoryID"));
        assertEquals(title, titleOf(saved));

        // As with the model, the workspace must list the new symbol; getSymbolCount then confirms
        // that the repository counts at least this one.
        assertTrue(service(SymbolService.class).getSnapshotSymbolIDs(workspaceID).contains(symbolID),
                "the symbol is in the workspace");
        assertTrue(service(RepositoryService.class).getSymbolCount(repositoryID) >= 1, "getSymbolCount");
    }

    /**
     * Shares order 4 with three other tests, so it must not rely on what they do; it needs only
     * the model from createModel.
     */
    @Test
    @Order(4)
    void branchedWorkspacesGetNewModelRevisionNumbers() throws Exception {
        assumeTrue(modelID > 0, "no model");
        // The model is read again, so the uuid and lastModified passed on below are the values the
        // server stored.
        ValueMap model = service(ModelService.class).getModels(List.of(modelID)).get(0);
        RevisionService revisions = service(RevisionService.class);
        // Two workspaces branched from the workspace, each taking a new revision of the model
        for (String title : List.of("IT branch A", "IT branch B")) {
            // Each pass creates a workspace from the active one and takes a new revision of the
            // model in it; two passes plus the original revision should make three.
            long branchID = revisions.createWorkspace(workspaceID, title).getLong("id");
            revisions.newModel(branchID, modelID, model.getDate("lastModified"), "IT");
        }
        // HashSet.add returns false on a repeat, so a duplicated revision number fails at once;
        // the final count of three then shows that no revision is missing. For example, numbers 0,
        // 1, 1 would fail at the third add.
        Set<Integer> numbers = new HashSet<>();
        for (ValueMap revision : revisions.getModelRevisions(repositoryID, model.getString("uuid"))) {
            assertTrue(numbers.add(revision.getInteger("revision")), "revision numbers are unique: " + numbers);
        }
        assertEquals(3, numbers.size(), "the model has three revisions");
    }

    @Test
    @Order(4)
    void groupSubscriberTakesNewMembers() {
        // Needs no earlier test, so it runs even when the repository or model steps were skipped.
        NotificationService notifications = service(NotificationService.class);
        // Two plain e-mail subscribers are saved first; their ids become the group's members.
        long first = notifications.saveSubscriber(emailSubscriber());
        long second = notifications.saveSubscriber(emailSubscriber());

        // As the subscriber editor saves a group, and then the same group with another member
        ValueMap group = new ValueMap(ValueMap.Type.FULL, "SubscriberEntity");
        group.putLong(NotificationService.Key.ID, 0L);
        group.putBoolean(NotificationService.Key.IS_GROUP, true);
        group.putString(NotificationService.Key.FIRST_NAME, "IT group");
        group.putSet(NotificationService.Key.MEMBERS, new HashSet<>(Set.of(first)));
        // The first save, with id 0, creates the group; putting the returned id into the same map
        // makes the second save update that group instead of adding another.
        long groupID = notifications.saveSubscriber(group);
        group.putLong(NotificationService.Key.ID, groupID);
        // The member set is replaced with the second subscriber only, so reading back {second}
        // below shows that a save replaces the members rather than adding to them.
        group.putSet(NotificationService.Key.MEMBERS, new HashSet<>(Set.of(second)));
        notifications.saveSubscriber(group);

        ValueMap read = notifications.getSubscribersByIds(List.of(groupID)).get(0);
        // getSubscribersByIds with one id yields the group alone, so get(0) is the saved group.
        assertEquals(Set.of(second), read.getSet(NotificationService.Key.MEMBERS), "the group's members");
    }

    @Test
    @Order(4)
    void updateSubscriptionsDropsSubscriberLeftOut() {
        assumeTrue(modelID > 0, "no model");
        // The map is kept so its random e-mail can be compared with the addresses that
        // updateSubscriptions returns.
        ValueMap kept = emailSubscriber();
        long keptID = service(NotificationService.class).saveSubscriber(kept);
        long leftOut = service(NotificationService.class).saveSubscriber(emailSubscriber());

        // The model's subscribers are set to both, then to the first only
        ModelService models = service(ModelService.class);
        // The map passed is model id to subscriber ids within the repository; the first call
        // subscribes both, and the second only keptID.
        models.updateSubscriptions(repositoryID, new HashMap<>(Map.of(modelID, new HashSet<>(Set.of(keptID, leftOut)))));
        // The answer maps each model id to the e-mail addresses of its subscribers after the
        // update; leftOut's address must be absent, leaving only kept's.
        Map<Long, Set<String>> emails = models.updateSubscriptions(repositoryID,
                new HashMap<>(Map.of(modelID, new HashSet<>(Set.of(keptID)))));
        assertEquals(Set.of(kept.getString(NotificationService.Key.EMAIL)), emails.get(modelID), "the model's subscribers");
    }

    @Test
    @Order(5)
    void serverInfoForConfigAccount() throws Exception {
        // The ordinary user's token is tried first; any status other than 200 counts as a refusal,
        // since the exact code is not pinned here.
        Reply refused = call("GET", "/ws/api/v2/config/info", userToken(asKey), null);
        assertTrue(refused.status() != HttpURLConnection.HTTP_OK,
                "a caller without the CONFIG role gets no server info, HTTP " + refused.status());

        // configToken names the account listed in the server's configAccounts entry, which gives
        // it the CONFIG role.
        Reply reply = call("GET", "/ws/api/v2/config/info", configToken(), null);
        assertEquals(HttpURLConnection.HTTP_OK, reply.status(), "config/info: " + reply.body());
        JsonNode info = JSON.readTree(reply.body());
        // The serverId in the answer must match the auth.server-id setting, read directly from the
        // database.
        try (Connection db = database()) {
            assertEquals(readSetting(db, "auth.server-id"), info.path("serverId").asText(), "serverId");
        }
        assertTrue(info.path("activated").asBoolean(), "the server counts as activated: " + info);
        assertEquals(StoreService.SERVER_VERSION.toString(), info.path("version").asText(), "version");
        // activeUsers and repositories are lower bounds because the database may hold data from
        // other runs; the user from writeUser and the repository from createRepository account for
        // at least one each when those steps have run.
        assertTrue(info.path("activeUsers").asLong() >= 1, "activeUsers counts the test's user: " + info);
        assertTrue(info.path("repositories").asLong() >= 1, "repositories counts the test's repository: " + info);
        assertTrue(!info.path("registration").asText().isEmpty(), "registration data: " + info);
    }

    @Test
    @Order(6)
    void activationForAnotherServerIsRefused() throws Exception {
        // The activation data is JSON with a random serverId, which differs from this server's id,
        // and a fresh public key. It is Base64 encoded and wrapped as the activationData field of
        // the request body.
        String activation = "{\"serverId\":\"" + UUID.randomUUID() + "\",\"publicKey\":\""
                + Base64.getEncoder().encodeToString(newKeyPair().getPublic().getEncoded()) + "\"}";
        String body = JSON.writeValueAsString(Map.of("activationData",
                Base64.getEncoder().encodeToString(activation.getBytes(StandardCharsets.UTF_8))));

        Reply reply = call("POST", "/ws/api/v2/config/activate", configToken(), body);
        // The refusal is expected as HTTP 500 with the reason in the body.
        assertEquals(HttpURLConnection.HTTP_INTERNAL_ERROR, reply.status(), "config/activate: " + reply.body());
        assertTrue(reply.body().contains("not meant for this server"), "the reason: " + reply.body());
        // The stored key must still be the one from activatedServer; had the refused activation
        // replaced it, tokens signed with asKey, as in userSyncRoundTrip, would no longer verify.
        try (Connection db = database()) {
            assertEquals(Base64.getEncoder().encodeToString(asKey.getPublic().getEncoded()),
                    readSetting(db, "auth.public-key"), "the server's activation key stays");
        }
    }

    @Test
    @Order(7)
    void userSyncRoundTrip() throws Exception {
        // A fresh random user id for each run, so the first sync/me call creates a new row rather
        // than updating an old one.
        String userId = UUID.randomUUID().toString();
        String email = "it-sync-" + userId.substring(0, 8) + "@localhost";

        // The user of the token is written into users, and written again with new claims
        Reply created = call("GET", "/ws/api/v1/users/sync/me", token(asKey, userId, email, "Sync", "Before", false), null);
        assertEquals(HttpURLConnection.HTTP_OK, created.status(), "users/sync/me: " + created.body());
        // The row is built from the token's claims: the two name claims, login-name as global_id,
        // privilege 1 alongside the manage-repositories claim "true", and disabled false.
        try (Connection db = database()) {
            assertEquals(List.of("Sync", "Before", email, "1", "false"), readUser(db, userId), "the new user's row");
        }
        // The same user id with a changed last-name claim must update the existing row.
        String token = token(asKey, userId, email, "Sync", "After", false);
        Reply updated = call("GET", "/ws/api/v1/users/sync/me", token, null);
        assertEquals(HttpURLConnection.HTTP_OK, updated.status(), "users/sync/me: " + updated.body());
        try (Connection db = database()) {
            assertEquals(List.of("Sync", "After", email, "1", "false"), readUser(db, userId), "the updated row");
        }

        // The accounts service lists its own user for this server, not the test's: after the sync the
        // test's user is disabled and refused
        Reply synced = call("PUT", "/ws/api/v1/users/sync", token, null);
        // The full sync is a PUT with the same token; afterwards, users absent from the accounts
        // service's list are disabled.
        assertEquals(HttpURLConnection.HTTP_OK, synced.status(), "users/sync: " + synced.body());
        try (Connection db = database()) {
            assertEquals("true", readUser(db, userId).get(4), "the user that the accounts service does not list is disabled");
            // Counts enabled rows with the global id that the accounts service lists, expecting
            // exactly one.
            try (PreparedStatement select = db.prepareStatement(
                    "select count(*) from users where global_id = ? and disabled = ?")) {
                select.setString(1, "user@localhost");
                select.setBoolean(2, false);
                try (ResultSet rs = select.executeQuery()) {
                    rs.next();
                    assertEquals(1, rs.getInt(1), "the accounts service's user is in users");
                }
            }
        }
        // Once the user is disabled, the same unexpired token is answered by sync/me with 403.
        Reply refused = call("GET", "/ws/api/v1/users/sync/me", token, null);
        assertEquals(HttpURLConnection.HTTP_FORBIDDEN, refused.status(), "users/sync/me of a disabled user: " + refused.body());
    }

    /**
     * RSA keys of 2048 bits, since RS256 signing in token needs an RSA key.
     */
    static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** The user's bearer token as the accounts service issues it, with the claims the server reads. */
    private static String userToken(KeyPair asKey) {
        return token(asKey, USER_ID, USER_EMAIL, USER_FIRST_NAME, USER_LAST_NAME, false);
    }

    /** The token of the config account, which the server's "configAccounts" entry names. */
    private static String configToken() {
        // The subject is a name-based UUID of the account string, so the config account has the
        // same subject on every run.
        return token(asKey, UUID.nameUUIDFromBytes(CONFIG_ACCOUNT.getBytes(StandardCharsets.UTF_8)).toString(),
                CONFIG_ACCOUNT, "Config", "Account", false);
    }

    /** A bearer token as the accounts service issues it, with the claims the server reads. */
    static String token(KeyPair asKey, String userId, String email, String firstName, String lastName,
            boolean contentAdmin) {
        // Every claim is a string, the flags included; the token is valid from now for one hour.
        Instant now = Instant.now();
        return Jwts.builder()
                .setIssuer(AS_ISSUER)
                .setSubject(userId)
                .claim("login-name", email)
                .claim("content-admin", Boolean.toString(contentAdmin))
                .claim("manage-repositories", "true")
                .claim("accept-drafts", "false")
                .claim("user-first-name", firstName)
                .claim("user-last-name", lastName)
                .setIssuedAt(Date.from(now))
                .setExpiration(Date.from(now.plus(Duration.ofHours(1))))
                .signWith(asKey.getPrivate(), SignatureAlgorithm.RS256)
                .compact();
    }

    /** A new e-mail subscriber, as the subscriber editor saves one. */
    private static ValueMap emailSubscriber() {
        ValueMap subscriber = new ValueMap(ValueMap.Type.FULL, "SubscriberEntity");
        subscriber.putLong(NotificationService.Key.ID, 0L);
        // Each subscriber gets a random e-mail, so two saved in one test can be told apart by
        // address.
        subscriber.putString(NotificationService.Key.EMAIL, "it-" + UUID.randomUUID().toString().substring(0, 8) + "@localhost");
        subscriber.putString(NotificationService.Key.FIRST_NAME, "Subscriber");
        subscriber.putString(NotificationService.Key.LAST_NAME, "Test");
        return subscriber;
    }

    /** The titles of an entity in the language, as the client's store sends them. */
    static Map<Long, Map<String, Object>> languageMap(long languageId, String title) {
        // One language entry with the title, a null raw title and the translated flag; a HashMap
        // is used because Map.of would reject the null value.
        Map<String, Object> entry = new HashMap<>();
        entry.put("languageMapTitle", title);
        entry.put("languageMapRawTitle", null);
        entry.put("languageMapTranslated", Boolean.TRUE);
        Map<Long, Map<String, Object>> map = new HashMap<>();
        map.put(languageId, entry);
        return map;
    }

    @SuppressWarnings("unchecked")
    private static String titleOf(ValueMap saved) {
        // The stored languageMap is read with the same Long-keyed shape that languageMap builds;
        // the cast is unchecked.
        Map<Long, Map<String, Object>> map = saved.getMap("languageMap");
        assertNotNull(map, "languageMap");
        Map<String, Object> entry = map.get(languageID);
        assertNotNull(entry, "languageMap has the default language " + languageID + ": " + map);
        return (String) entry.get("languageMapTitle");
    }

    /**
     * Binds the shared servlet, so tests can write service(X.class).method(...).
     */
    private static <T> T service(Class<T> serviceInterface) {
        return service(servlet, serviceInterface);
    }

    /**
     * A proxy of a store service, as RemoteDataSourceImpl makes it: each call goes through the
     * servlet connection, asynchronous or in a transaction as the method's annotations say, and a
     * server-side exception is thrown as itself (one the method does not declare, as an
     * AssertionError with the server's message).
     */
    @SuppressWarnings("unchecked")
    static <T> T service(ServletConnection servlet, Class<T> serviceInterface) {
        // Every method of the interface goes to the one handler below, which keeps no state of its
        // own.
        return (T) Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class<?>[] {serviceInterface},
                (proxy, method, args) -> {
                    // Reads AsyncCall and TransactionRequired from the interface method and passes
                    // them on as the async and transaction flags of the call.
                    boolean async = method.getAnnotation(AsyncCall.class) != null;
                    boolean tx = method.getAnnotation(TransactionRequired.class) != null;
                    try {
                        // Methods without parameters give a null args array, which is turned into
                        // an empty one.
                        return servlet.call(serviceInterface, method, args != null ? args : new Object[0], async, tx);
                    } catch (ServletConnectionException ex) {
                        // The server's exception is taken from the cause when there is one;
                        // otherwise the connection exception itself is used.
                        Throwable cause = ex.getCause() == null ? ex : ex.getCause();
                        // Unchecked exceptions and those the method declares are rethrown
                        // unchanged. Any other checked exception thrown from a proxy would reach
                        // the caller wrapped in UndeclaredThrowableException, so an AssertionError
                        // carrying the server's message is thrown instead.
                        if (cause instanceof RuntimeException || cause instanceof Error
                                || Arrays.stream(method.getExceptionTypes()).anyMatch(t -> t.isInstance(cause))) {
                            throw cause;
                        }
                        throw new AssertionError(serviceInterface.getSimpleName() + "." + method.getName()
                                + " failed on the server: " + cause.getMessage(), cause);
                    }
                });
    }

    /** An HTTP answer: the status and the body. */
    record Reply(int status, String body) {
        /**
         * Parses the body as JSON; a body that is not JSON makes readTree throw.
         */
        JsonNode json() throws IOException {
            return JSON.readTree(body);
        }
    }

    /** A call of the server's REST API (path below /MTServer-WEB) with a bearer token and a JSON body. */
    private static Reply call(String method, String path, String token, String json) throws IOException {
        // Paths are relative to the web context, e.g. "/ws/api/v2/config/info".
        return call(new URL(serverUrl + "/MTServer-WEB" + path), method, token, json);
    }

    /** A call of the URL with a bearer token and a JSON body. */
    static Reply call(URL url, String method, String token, String json) throws IOException {
        // Serves both the relative paths of this class and full URLs.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Accept", "application/json");
            // Only calls with a body send Content-Type and open the output stream; GET calls pass
            // null.
            if (json != null) {
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request, and the status decides which stream holds the
            // body.
            int status = connection.getResponseCode();
            // For 4xx and 5xx answers getInputStream throws, so the error stream is read instead;
            // it can be null when the answer has no body, which leaves the body empty.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = "";
            if (in != null) {
                try (in) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            return new Reply(status, body);
        } finally {
            // disconnect runs even when reading fails, so no connection is left open.
            connection.disconnect();
        }
    }

    /**
     * Each call opens a new connection from the mt.db.url, mt.db.user and mt.db.password
     * properties, with defaults when they are unset; the caller closes it.
     */
    static Connection database() throws SQLException {
        return DriverManager.getConnection(
                System.getProperty("mt.db.url", "jdbc:mysql://127.0.0.1:13306/mt_server"),
                System.getProperty("mt.db.user", "mt_server"),
                System.getProperty("mt.db.password", "mt_server"));
    }

    private static String readSetting(Connection db, String key) throws SQLException {
        try (PreparedStatement select = db.prepareStatement(
                "select setting_value from server_settings where setting_id = ?")) {
            // Returns null when no row has the key.
            select.setString(1, key);
            try (ResultSet rs = select.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** A user's first name, last name, global id, privilege and disabled flag, as text. */
    private static List<String> readUser(Connection db, String userId) throws SQLException {
        try (PreparedStatement select = db.prepareStatement(
                "select first_name, last_name, global_id, privilege, disabled from users where user_id = ?")) {
            select.setString(1, userId);
            try (ResultSet rs = select.executeQuery()) {
                // A missing row fails the test here rather than returning an empty list.
                assertTrue(rs.next(), "users has the user " + userId);
                // Every column becomes text, so the row can be compared with one List<String>:
                // privilege 1 becomes "1", and disabled becomes "true" or "false".
                return Arrays.asList(rs.getString(1), rs.getString(2), rs.getString(3),
                        Long.toString(rs.getLong(4)), Boolean.toString(rs.getBoolean(5)));
            }
        }
    }

    /**
     * Stores a server setting as the server's own beans do; a new row takes its id from the
     * SERVER_SETTING row of id_gen, as the entity's table generator does.
     */
    static void writeSetting(Connection db, String key, String value) throws SQLException {
        // Updates first; if no row changed, the key is taken as new and a row is inserted with an
        // id from nextId and a random uuid.
        try (PreparedStatement update = db.prepareStatement(
                "update server_settings set setting_value = ? where setting_id = ?")) {
            update.setString(1, value);
            update.setString(2, key);
            if (update.executeUpdate() > 0) {
                return;
            }
        }
        try (PreparedStatement insert = db.prepareStatement(
                "insert into server_settings (id, uuid, setting_id, setting_value) values (?, ?, ?, ?)")) {
            insert.setLong(1, nextId(db, "SERVER_SETTING"));
            insert.setString(2, UUID.randomUUID().toString());
            insert.setString(3, key);
            insert.setString(4, value);
            insert.executeUpdate();
        }
    }

    /** The user's row as the user sync of an activated server writes it. */
    private static void writeUser(Connection db) throws SQLException {
        // The same update-then-insert as writeSetting, keyed by USER_ID. The update also resets
        // disabled to false and privilege to the create-repository bit, so a row changed or
        // disabled by an earlier run is usable again.
        try (PreparedStatement update = db.prepareStatement(
                "update users set first_name = ?, last_name = ?, administrator = ?, privilege = ?, "
                + "disabled = ?, global_id = ? where user_id = ?")) {
            update.setString(1, USER_FIRST_NAME);
            update.setString(2, USER_LAST_NAME);
            update.setBoolean(3, false);
            update.setLong(4, PRIVILEGE_CREATE_REPOSITORY);
            update.setBoolean(5, false);
            update.setString(6, USER_EMAIL);
            update.setString(7, USER_ID);
            if (update.executeUpdate() > 0) {
                return;
            }
        }
        // Reached only when the update changed no users row for USER_ID.
        try (PreparedStatement insert = db.prepareStatement(
                "insert into users (user_id, first_name, last_name, administrator, privilege, disabled, global_id) "
                + "values (?, ?, ?, ?, ?, ?, ?)")) {
            insert.setString(1, USER_ID);
            insert.setString(2, USER_FIRST_NAME);
            insert.setString(3, USER_LAST_NAME);
            insert.setBoolean(4, false);
            insert.setLong(5, PRIVILEGE_CREATE_REPOSITORY);
            insert.setBoolean(6, false);
            insert.setString(7, USER_EMAIL);
            insert.executeUpdate();
        }
    }

    /**
     * Takes one id from an id_gen row past every block the server has taken; the server's next
     * block starts after it.
     */
    private static long nextId(Connection db, String table) throws SQLException {
        // Increments first and reads afterwards; within activatedServer's transaction, the value
        // read is the one this call took. For example, a row at 500 becomes 501, and 501 is
        // returned.
        try (PreparedStatement update = db.prepareStatement("update id_gen set id = id + 1 where table_id = ?")) {
            update.setString(1, table);
            // A missing id_gen row raises an SQLException before any insert is tried.
            if (update.executeUpdate() == 0) {
                throw new SQLException("no id_gen row " + table);
            }
        }
        try (PreparedStatement select = db.prepareStatement("select id from id_gen where table_id = ?")) {
            select.setString(1, table);
            try (ResultSet rs = select.executeQuery()) {
                // The update above proved the row exists, so next() finds it.
                rs.next();
                return rs.getLong(1);
            }
        }
    }
}
