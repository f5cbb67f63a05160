/*
 * Integration tests that run against a live server only when mt.server.url is set. The @BeforeAll
 * setup first writes a signing key and two user rows into the server's database. It then creates a
 * repository over REST, plus a model, an object, a vertex, a document type, an image and a layer
 * type through the servlet services, keeping their ids in static fields. The tests run in @Order
 * order, read that data back over REST and through HttpRestService, and check refusals for the
 * plain user and for a foreign repository. Test 5 relies on the calls of test 3, so the order
 * matters.
 */
package se.pelrabex.mt.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Rectangle;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyPair;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.fasterxml.jackson.databind.JsonNode;

import se.pelrabex.mt.it.MTStoreIT.Reply;
import se.pelrabex.mt.rest.HttpRestService;
import se.pelrabex.mt.rest.RestContext;
import se.pelrabex.mt.rest.RestModel;
import se.pelrabex.mt.rest.RestObject;
import se.pelrabex.mt.rest.impl.endpoint.JsonData;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.DocumentService;
import se.pelrabex.mt.server.ImageService;
import se.pelrabex.mt.server.LayerService;
import se.pelrabex.mt.server.ModelService;
import se.pelrabex.mt.server.RepositoryService;
import se.pelrabex.mt.server.ServletConnection;
import se.pelrabex.mt.server.SymbolService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.server.VertexService;

/**
 * The REST API of MTServer-WEB (/MTServer-WEB/ws/api/v2) on data that its callers made, and the
 * client's REST library (057_rest) reading that data, with a CONFIG account, an administrator
 * and a plain user.
 * <p>
 * The test database gets the state of an activated server as in MTStoreIT: the accounts
 * service's public key in "auth.public-key" and the synced users in "users"; the test signs the
 * users' bearer tokens with that key. The administrator creates a repository through the REST
 * API, and a model with one object on it, a document type, an image and a layer type through the
 * store servlet, as the desktop client does.
 * <p>
 * System properties: mt.server.url (required, e.g. http://127.0.0.1:8080; without it the tests
 * are skipped), mt.db.url, mt.db.user, mt.db.password (the server's database).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class RestV2IT {

    /**
     * Fixed ids let the setup's upsert hit the same two user rows on every run; admin() and
     * plain() sign their tokens for these ids.
     */
    private static final String ADMIN_ID = "2b7e2c4a-9d1f-4c3e-8a5b-6f0e1d2c3b4a";
    private static final String PLAIN_ID = "7c1d3e5f-2a4b-4c6d-9e8f-0a1b2c3d4e5f";

    /**
     * Stays null when mt.server.url is unset or blank, which makes serverGiven skip every test.
     */
    private static String serverUrl;
    /**
     * A new key pair per run; its public half is stored in "auth.public-key", and every token this
     * class sends is signed with it.
     */
    private static KeyPair asKey;
    /**
     * These ids and UUIDs are filled in by callersData and read by the ordered tests; they stay
     * unset if the setup returned early.
     */
    private static long repositoryId;
    private static long modelId;
    private static long symbolId;
    private static String documentTypeUuid;
    private static String imageUuid;
    private static long layerTypeId;
    /**
     * Saved as the image's data in setup; documentTypesAndImagesOfRepository expects these same
     * bytes back, base64-encoded inside a data URL.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    @BeforeAll
    static void callersData() throws Exception {
        // The empty default plus trim gives one check for both an unset and a blank property.
        String url = System.getProperty("mt.server.url", "").trim();
        if (url.isEmpty()) {
            System.out.println("[RestV2IT] SKIPPED: no server given; run with -Dmt.server.url=http://127.0.0.1:8080");
            // Returning without setting serverUrl leaves every static field unset; the tests are
            // then skipped by assumption rather than failing.
            return;
        }
        // Trailing slashes are cut so that paths can be appended; a value ending in "//" loses
        // both.
        serverUrl = url.replaceAll("/+$", "");

        asKey = MTStoreIT.newKeyPair();
        try (Connection db = MTStoreIT.database()) {
            // The server reads this setting as the X.509 encoding of the public key in base64, so
            // tokens from token() verify against it.
            MTStoreIT.writeSetting(db, "auth.public-key", Base64.getEncoder().encodeToString(asKey.getPublic().getEncoded()));
            // The upsert keeps reruns working. An existing row keeps its names, takes the
            // administrator flag from the inserted values and is enabled again.
            update(db, "insert into users (user_id, first_name, last_name, administrator, privilege, disabled, global_id) "
                    + "values (?, 'Rest', 'Admin', true, 1, false, 'rest-admin@localhost'), "
                    + "(?, 'Rest', 'User', false, 1, false, 'rest-user@localhost') "
                    + "on duplicate key update administrator = values(administrator), disabled = false", ADMIN_ID, PLAIN_ID);
        }

        // The first 8 characters of a random UUID keep repository names distinct across runs
        // against the same database.
        String name = "REST repository " + UUID.randomUUID().toString().substring(0, 8);
        // The JSON is built by concatenation; name holds only fixed text and hex digits, so it
        // needs no escaping.
        Reply created = call("POST", "/repositories", admin(), "{\"name\":\"" + name + "\",\"owner\":\"" + ADMIN_ID
                + "\",\"languages\":[{\"name\":\"English\",\"locale\":\"en\",\"defaultLanguage\":true}]}");
        assertEquals(HttpURLConnection.HTTP_CREATED, created.status(), "POST repositories: " + created.body());
        // path("id").asLong() would give 0 for a missing id; the status check just above stops the
        // setup before that.
        repositoryId = created.json().path("id").asLong();

        // The model, its object, a document type and an image, as the client's store saves them
        ServletConnection servlet = new ServletConnection(serverUrl, RestV2IT::admin);
        // The saves go into the new repository's active snapshot; orElseThrow fails the setup if
        // no header has "active" set to true.
        long workspaceId = MTStoreIT.service(servlet, RepositoryService.class)
                .getSnapshotHeadersInRepository(repositoryId).stream()
                .filter(w -> Boolean.TRUE.equals(w.getBoolean("active")))
                .mapToLong(w -> w.getLong("id")).findFirst().orElseThrow();
        // The first language in the repository's languages array is the English one created just
        // above; its id keys every language map below.
        long languageId = call("GET", "/repositories/" + repositoryId, admin(), null).json()
                .path("languages").path(0).path("id").asLong();

        // Each entity starts with id 0; only the id the save call returns is kept for the tests.
        ValueMap model = new ValueMap(ValueMap.Type.FULL, "ChartModelEntity");
        model.putLong("id", 0L);
        model.putString("uuid", UUID.randomUUID().toString());
        model.putMap("languageMap", MTStoreIT.languageMap(languageId, "REST model"));
        model.putString("modelType", "process");
        model.putLong("repositoryID", repositoryId);
        model.putString("workflowState", "EDITABLE");
        // modelId is what restServiceReadsRepositoryModelAndObjects loads and what the layer in
        // test 7 points at.
        modelId = MTStoreIT.service(servlet, ModelService.class).saveModel(workspaceId, model);

        ValueMap symbol = new ValueMap(ValueMap.Type.FULL, "SymbolEntity");
        symbol.putLong("id", 0L);
        symbol.putString("uuid", UUID.randomUUID().toString());
        symbol.putMap("languageMap", MTStoreIT.languageMap(languageId, "REST object"));
        symbol.putString("objectType", "activity");
        symbol.putString("alternativeSymbol", "activity");
        symbol.putLong("repositoryID", repositoryId);
        // saveSymbols answers with one id per symbol in list order, so the only symbol's id is at
        // index 0.
        symbolId = MTStoreIT.service(servlet, SymbolService.class)
                .saveSymbols(workspaceId, new ArrayList<>(List.of(symbol))).get(0);

        // The vertex places the symbol on the model; this link is what makes symbolId the model's
        // only object in test 4.
        ValueMap vertex = new ValueMap(ValueMap.Type.FULL, "VertexEntity");
        vertex.putLong(VertexService.Key.ID, 0L);
        vertex.putString(VertexService.Key.UUID, UUID.randomUUID().toString());
        vertex.putLong(VertexService.Key.MODEL_ID, modelId);
        vertex.putLong(VertexService.Key.SYMBOL_ID, symbolId);
        vertex.putRectangle(VertexService.Key.BOUNDS, new Rectangle(10, 10, 120, 60));
        MTStoreIT.service(servlet, VertexService.class).saveVertices(new ArrayList<>(List.of(vertex)), workspaceId);

        // The UUID is kept because test 3 matches the listed document type by it; the id that
        // saveDocumentType returns is not needed.
        documentTypeUuid = UUID.randomUUID().toString();
        ValueMap documentType = new ValueMap(ValueMap.Type.FULL, "DocumentTypeEntity");
        documentType.putLong("id", 0L);
        documentType.putString("uuid", documentTypeUuid);
        documentType.putMap("languageMap", MTStoreIT.languageMap(languageId, "REST document type"));
        documentType.putLong("repositoryID", repositoryId);
        MTStoreIT.service(servlet, DocumentService.class).saveDocumentType(documentType);

        // The image UUID is kept because test 3 asks for the image by it in the URL path.
        imageUuid = UUID.randomUUID().toString();
        ValueMap image = new ValueMap(ValueMap.Type.FULL, "UserImageEntity");
        image.putLong(ImageService.Key.ID, 0L);
        image.putString(ImageService.Key.UUID, imageUuid);
        image.putString(ImageService.Key.NAME, "rest.png");
        image.putByteArray(ImageService.Key.IMAGE_DATA, IMAGE);
        image.putLong(ImageService.Key.REPOSITORY_ID, repositoryId);
        MTStoreIT.service(servlet, ImageService.class).saveImage(image);

        ValueMap layerType = new ValueMap(ValueMap.Type.FULL, "LayerTypeEntity");
        layerType.putLong(LayerService.Key.ID, 0L);
        layerType.putString(LayerService.Key.UUID, UUID.randomUUID().toString());
        layerType.putString(LayerService.Key.MODEL_TYPE, "process");
        layerType.putLong(LayerService.Key.REPOSITORY_ID, repositoryId);
        layerType.putMap(LayerService.Key.LANGUAGE_MAP, MTStoreIT.languageMap(languageId, "REST layer"));
        // The returned id is requested in test 6, both under this repository and under a second
        // one.
        layerTypeId = MTStoreIT.service(servlet, LayerService.class).saveLayerType(layerType);
    }

    @BeforeEach
    void serverGiven() {
        // assumeTrue aborts each test as skipped instead of failing it when the setup found no
        // server.
        assumeTrue(serverUrl != null, "mt.server.url is not set");
    }

    @Test
    @Order(1)
    void upgradeHistory() throws Exception {
        // The CONFIG account token uses a random user id, so this call does not depend on either
        // synced user row.
        Reply reply = call("GET", "/config/upgrades?startAt=0&maxResults=10", token(UUID.randomUUID().toString(),
                MTStoreIT.CONFIG_ACCOUNT, false), null);
        assertEquals(HttpURLConnection.HTTP_OK, reply.status(), "config/upgrades: " + reply.body());
        // The first element of "data" is taken as the newest upgrade; a missing element gives 0
        // and false, and the check fails.
        JsonNode newest = reply.json().path("data").path(0);
        assertTrue(newest.path("toVersion").asInt() > 0 && newest.path("success").asBoolean(),
                "the newest upgrade succeeded: " + reply.body());
    }

    @Test
    @Order(2)
    void updateUser() throws Exception {
        // A fresh id per run makes the POST a creation, so HTTP 201 can be expected even on a
        // reused database.
        String userId = UUID.randomUUID().toString();
        Reply created = call("POST", "/users", admin(), "{\"userId\":\"" + userId + "\",\"firstName\":\"Before\",\"privilege\":1}");
        assertEquals(HttpURLConnection.HTTP_CREATED, created.status(), "POST users: " + created.body());

        Reply updated = call("PUT", "/users/" + userId, admin(), "{\"firstName\":\"After\",\"disabled\":true}");
        assertEquals(HttpURLConnection.HTTP_OK, updated.status(), "PUT users: " + updated.body());
        // Reading the user back checks what was stored, not only the 200 of the PUT.
        JsonNode read = call("GET", "/users/" + userId, admin(), null).json();
        assertEquals("After", read.path("firstName").asText(), "the stored first name: " + read);
        assertTrue(read.path("disabled").asBoolean(), "the stored disabled flag: " + read);

        // A body that changes userId must be refused with 400, whatever the other fields hold.
        assertEquals(HttpURLConnection.HTTP_BAD_REQUEST,
                call("PUT", "/users/" + userId, admin(), "{\"userId\":\"other\"}").status(),
                "the username cannot be changed");
        // The plain user's token is valid but carries no administrator rights; the API answers
        // such an update with 401.
        assertEquals(HttpURLConnection.HTTP_UNAUTHORIZED,
                call("PUT", "/users/" + userId, plain(), "{\"firstName\":\"Plain\"}").status(),
                "a user who is no administrator changes no user");
    }

    @Test
    @Order(3)
    void documentTypesAndImagesOfRepository() throws Exception {
        // The plain user reads the admin's repository here, so listing document types needs no
        // administrator rights.
        Reply types = call("GET", "/repositories/" + repositoryId + "/document-types", plain(), null);
        assertEquals(HttpURLConnection.HTTP_OK, types.status(), "document-types: " + types.body());
        JsonNode type = types.json().path("documentTypes").path(0);
        assertEquals(documentTypeUuid, type.path("uuid").asText(), types.body());
        // toString() on the title node matches the text whatever shape title has, whether a plain
        // string or an object per language.
        assertTrue(type.path("title").toString().contains("REST document type"), types.body());

        Reply image = call("GET", "/repositories/" + repositoryId + "/images/" + imageUuid, plain(), null);
        assertEquals(HttpURLConnection.HTTP_OK, image.status(), "images: " + image.body());
        // The image comes back as a data URL whose payload is the base64 of exactly the bytes
        // saved in setup.
        assertEquals("data:image/png;base64," + Base64.getEncoder().encodeToString(IMAGE),
                image.json().path("image").asText());
        // A random UUID names no image, so the endpoint must answer with 404 rather than an empty
        // body.
        assertEquals(HttpURLConnection.HTTP_NOT_FOUND,
                call("GET", "/repositories/" + repositoryId + "/images/" + UUID.randomUUID(), plain(), null).status(),
                "an unknown image");
    }

    @Test
    @Order(4)
    void restServiceReadsRepositoryModelAndObjects() {
        // The library gets the admin token through a method reference, so it can fetch a token per
        // request.
        HttpRestService rest = new HttpRestService(serverUrl, RestV2IT::admin);
        JsonData repository = rest.getRepositoryEndpoint().getRepository(repositoryId);
        assertTrue(repository.getString("name").startsWith("REST repository"), "the repository: " + repository);

        // The context covers one model plus models and objects, with the OBJECTS expansion and no
        // further filters, so read.getObjects() is filled in.
        RestContext context = rest.createContext(repositoryId, List.of(modelId),
                List.of(RestContext.DataType.MODEL, RestContext.DataType.OBJECT),
                List.of(RestModel.ModelExpansions.OBJECTS), List.of(), List.of());
        // load must run before model() and objectIDs() are read.
        context.load(null);
        // dispose runs in finally so the context is released even when an assertion fails.
        try {
            RestModel read = context.model(modelId);
            assertNotNull(read, "the model of the context");
            assertEquals("process", read.getModelType());
            List<Long> objects = read.getObjects().stream().map(RestObject::getId).toList();
            // Exactly one object is expected: the symbol placed by the one vertex in setup.
            assertEquals(List.of(symbolId), objects, "the model's objects");
            assertEquals(Set.of(symbolId), context.objectIDs(), "the context's objects");
        } finally {
            context.dispose();
        }
    }

    @Test
    @Order(5)
    void metricsOfEarlierCalls() throws Exception {
        // The metrics are read with the plain user's token.
        Reply reply = call("GET", "/metrics", plain(), null);
        assertEquals(HttpURLConnection.HTTP_OK, reply.status());
        // This relies on @Order: test 3 called the document-types path of this repository before.
        assertTrue(reply.body().contains("/ws/api/v2/repositories/" + repositoryId + "/document-types"),
                "the metrics count the earlier calls: " + reply.body());
    }

    @Test
    @Order(6)
    void layerOnlyInItsRepository() throws Exception {
        Reply layer = call("GET", "/repositories/" + repositoryId + "/layers/" + layerTypeId, admin(), null);
        assertEquals(HttpURLConnection.HTTP_OK, layer.status(), "layers: " + layer.body());
        // The returned id must match the requested one, not just any layer of the repository.
        assertEquals(layerTypeId, layer.json().path("id").asLong(), layer.body());

        // A second, empty repository is created only to ask for the layer type under a repository
        // that does not own it.
        Reply other = call("POST", "/repositories", admin(), "{\"name\":\"REST other " + UUID.randomUUID().toString().substring(0, 8)
                + "\",\"owner\":\"" + ADMIN_ID + "\",\"languages\":[{\"name\":\"English\",\"locale\":\"en\",\"defaultLanguage\":true}]}");
        assertEquals(HttpURLConnection.HTTP_CREATED, other.status(), "POST repositories: " + other.body());
        // The layer type exists but belongs to the first repository, so asking for it under the
        // second one must give 404.
        assertEquals(HttpURLConnection.HTTP_NOT_FOUND,
                call("GET", "/repositories/" + other.json().path("id").asLong() + "/layers/" + layerTypeId, admin(), null).status(),
                "the layer under another repository");
    }

    @Test
    @Order(7)
    void layerTypeIsNotMadeThroughALayerOfAUserOutsideTheRepository() {
        // This layer type is never saved on its own; it reaches the server only nested in the
        // layer below.
        ValueMap layerType = new ValueMap(ValueMap.Type.FULL, "LayerTypeEntity");
        layerType.putLong(LayerService.Key.ID, 0L);
        layerType.putString(LayerService.Key.UUID, UUID.randomUUID().toString());
        layerType.putString(LayerService.Key.MODEL_TYPE, "process");
        layerType.putLong(LayerService.Key.REPOSITORY_ID, repositoryId);
        ValueMap layer = new ValueMap(ValueMap.Type.FULL, "LayerEntity");
        layer.putLong(LayerService.Key.ID, 0L);
        layer.putLong(LayerService.Key.MODEL_ID, modelId);
        layer.putValueMap(LayerService.Key.LAYER_TYPE, layerType);

        // The plain user is not the repository's owner, and saving a layer as that user must throw
        // AccessDeniedException.
        assertThrows(AccessDeniedException.class, () -> MTStoreIT.service(
                new ServletConnection(serverUrl, RestV2IT::plain), LayerService.class).saveLayer(layer));
        // After the refusal, the admin lists the repository's layer types to check that none
        // carries the new UUID, so the nested type was not stored either.
        assertTrue(MTStoreIT.service(new ServletConnection(serverUrl, RestV2IT::admin), LayerService.class)
                .getAllLayerTypes(repositoryId).stream()
                .noneMatch(t -> layerType.getString(LayerService.Key.UUID).equals(t.getString(LayerService.Key.UUID))),
                "no layer type was made");
    }

    private static String admin() {
        // Only the admin token has the content-administrator flag set to true.
        return token(ADMIN_ID, "rest-admin@localhost", true);
    }

    private static String plain() {
        return token(PLAIN_ID, "rest-user@localhost", false);
    }

    private static String token(String userId, String email, boolean contentAdmin) {
        // All tokens share the first and last names and are signed with asKey, the key whose
        // public half setup stored.
        return MTStoreIT.token(asKey, userId, email, "Rest", "Caller", contentAdmin);
    }

    /** A call of the REST API below /MTServer-WEB/ws/api/v2 with a bearer token and a JSON body. */
    private static Reply call(String method, String path, String token, String json) throws IOException {
        // The method, token and JSON body are passed unchanged; json is null for GET calls.
        return MTStoreIT.call(new URL(serverUrl + "/MTServer-WEB/ws/api/v2" + path), method, token, json);
    }

    /**
     * Binds every value as a string, using JDBC's 1-based indexes in the order the values are
     * given.
     */
    private static void update(Connection db, String sql, String... values) throws SQLException {
        try (PreparedStatement statement = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setString(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }
}
