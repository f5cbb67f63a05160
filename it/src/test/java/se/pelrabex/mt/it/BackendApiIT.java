/*
 * Drives a running server over HTTP in the fixed order that @Order sets, after one @BeforeAll step
 * that writes an API key and the sign-in service's public key straight into the server's database
 * over JDBC. The tests share static state: createRepository, createModels and createSymbol fill
 * repositoryUuid, languageUuid, modelUuids and symbolUuid, and later tests read these fields,
 * skipping through assumeTrue when an earlier step left them empty. Most REST calls go through
 * send, which sets one credential header, asserts the status and parses the body as JSON; status
 * is used where only the code matters. The runTag in every name keeps one run's filters from
 * matching data left by another run.
 */
package se.pelrabex.mt.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import se.pelrabex.security.api.HashedPassword;
import se.pelrabex.security.api.PasswordHandler;
import se.pelrabex.security.api.UnhashedPassword;

/**
 * Lists repositories, creates a repository, two models and a symbol through mt-backend's REST API
 * (/mt-backend/api/v1) and reads them back with paging and a filter, as an application that holds
 * an API key calls it.
 * <p>
 * The server stays as strict as in production. The test gives the test database the API key that
 * the installer makes for an application: a random key whose fingerprint, salted hash and hash
 * version are stored in "api_keys", with the key's own user in "users". The test sends the plain
 * key in the x-api-key header, which ApiKeyAuthenticationStore checks against the stored hash.
 * <p>
 * Then it calls, on what it made, the documentation pages, the version, the snapshots, a symbol's
 * update, the documents, lists and queries, and, as a content administrator of the server's
 * sign-in stand-in (admin@localhost, server/run.sh's MT_ADMIN_ACCOUNTS) with the server ticket that
 * the stand-in gives, the subscribers and a new API key, which another account may not make. The
 * test stores the stand-in's key as the server's account service key, as an activation does.
 * Then a model context made in the repository is listed there and not in a second repository.
 * Then a report job and a vertex's property of the first model are not read under the second.
 * Last, a directory is not moved below its own child.
 * <p>
 * System properties: mt.server.url (required, e.g. http://127.0.0.1:8080; without it the tests
 * are skipped), mt.db.url, mt.db.user, mt.db.password (the server's database), mt.idp.url and
 * mt.as.url (the server's stand-in, by default http://localhost:9081 and http://localhost:9082).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class BackendApiIT {

    /**
     * Base of the name stored for the test's application and its user, and of the key that the
     * administrator makes; runTag is added to it each time.
     */
    private static final String APPLICATION_NAME = "Backend API integration test";
    /**
     * The version asked of PasswordHandler for the key's hash; the version stored is the one the
     * returned hash reports.
     */
    private static final int HASH_VERSION = 2;

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RAND = new SecureRandom();

    private static String serverUrl;
    private static String apiUrl;
    private static String apiKey;
    private static HttpClient http;

    /**
     * Filled by the ordered creation tests and read by later ones; a null value or a short list
     * makes those later tests skip.
     */
    private static String repositoryUuid;
    private static String languageUuid;
    private static String runTag;
    /**
     * Parallel lists: index i holds the uuid and the title of the model made in loop round i + 1.
     */
    private static final List<String> modelUuids = new ArrayList<>();
    private static final List<String> modelTitles = new ArrayList<>();
    private static String symbolUuid;
    private static String symbolTitle;

    @BeforeAll
    static void applicationWithApiKey() throws Exception {
        // An absent or blank property returns early and leaves every static field null, which
        // serverGiven turns into skipped tests rather than failures.
        String url = System.getProperty("mt.server.url", "").trim();
        if (url.isEmpty()) {
            System.out.println("[BackendApiIT] SKIPPED: no server given; run with "
                    + "-Dmt.server.url=http://127.0.0.1:8080 against a running server (server/run.sh start)");
            return;
        }
        // Trailing slashes are cut so that the paths added below, which start with a slash, do not
        // produce a double slash.
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        http = HttpClient.newHttpClient();
        // Eight hexadecimal characters of a random UUID, put into every name this run makes so
        // that filters match only this run's entities in a shared database.
        runTag = UUID.randomUUID().toString().substring(0, 8);
        String key = newApiKey();
        try (Connection db = database()) {
            // The public key is fetched from the sign-in service at mt.idp.url without a bearer
            // token.
            String pem = fromStandIn(System.getProperty("mt.idp.url", "http://localhost:9081") + "/idp-web/ws/api/v1/keys", null)
                    .path("public-key").asText();
            // The regex removes the PEM BEGIN and END lines and all whitespace, leaving the bare
            // Base64 body, which is stored as the auth.public-key setting through
            // MTStoreIT.writeSetting.
            MTStoreIT.writeSetting(db, "auth.public-key", pem.replaceAll("-----[A-Z ]+-----|\\s", ""));
            storeApiKey(db, key, APPLICATION_NAME + " " + runTag);
        }

        serverUrl = url;
        apiUrl = url + "/mt-backend/api/v1";
        apiKey = key;
    }

    @BeforeEach
    void serverGiven() {
        // Runs before each test; while apiKey is null the test is aborted as skipped, not failed.
        assumeTrue(apiKey != null, "mt.server.url is not set");
    }

    @Test
    @Order(0)
    void requestWithoutValidKeyIsRefused() throws Exception {
        // Three requests to the same list endpoint must each get 401: one with no header, one with
        // a well-formed but unknown key, and one with a forged key.
        HttpResponse<String> none = http.send(HttpRequest.newBuilder(URI.create(apiUrl + "/repositories")).GET().build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(401, none.statusCode(), "no API key: " + none.body());

        // A key of the right form whose fingerprint is not stored
        HttpResponse<String> unknown = http.send(HttpRequest.newBuilder(URI.create(apiUrl + "/repositories"))
                        .header("x-api-key", newApiKey()).GET().build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(401, unknown.statusCode(), "unknown API key: " + unknown.body());

        // The stored fingerprint with another secret after it
        HttpResponse<String> forged = http.send(HttpRequest.newBuilder(URI.create(apiUrl + "/repositories"))
                        .header("x-api-key", apiKey.substring(0, 10) + newApiKey().substring(10)).GET().build(),
                HttpResponse.BodyHandlers.ofString());
        // Keys are 86 characters long. Keeping the first 10, which storeApiKey writes as the
        // fingerprint, and taking the other 76 from a fresh key gives a key that finds the stored
        // row but fails its hash check.
        assertEquals(401, forged.statusCode(), "API key with a stored fingerprint and a wrong secret: " + forged.body());
    }

    @Test
    @Order(0)
    void foreignOriginIsNotAllowedCredentials() throws Exception {
        // Both the mt-backend API and the MTServer-WEB v2 API are asked with a foreign Origin
        // header and a valid key. A reply carrying any Access-Control-Allow-Credentials header
        // fails the test.
        for (String url : List.of(apiUrl + "/repositories", serverUrl + "/MTServer-WEB/ws/api/v2/repositories")) {
            HttpResponse<String> reply = http.send(HttpRequest.newBuilder(URI.create(url))
                            .header("x-api-key", apiKey).header("Origin", "http://pages.example").GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            assertTrue(reply.headers().firstValue("Access-Control-Allow-Credentials").isEmpty(),
                    "a page of another origin may read " + url + " with the user's cookies: " + reply.headers().map());
        }
    }

    @Test
    @Order(1)
    void listRepositories() throws Exception {
        // asInt(-1) returns -1 for a missing field, so an absent startAt or maxResults cannot pass
        // as 0.
        JsonNode page = get("/repositories?startAt=0&maxResults=5");
        assertEquals(0, page.path("startAt").asInt(-1), "startAt: " + page);
        assertEquals(5, page.path("maxResults").asInt(-1), "maxResults: " + page);
        assertTrue(page.path("total").isNumber(), "total: " + page);
        assertTrue(page.path("data").isArray(), "data: " + page);
        // The database may hold any number of repositories, so only the page's upper bound is
        // checked.
        assertTrue(page.path("data").size() <= 5, "at most maxResults repositories: " + page);
    }

    @Test
    @Order(2)
    void createRepository() throws Exception {
        // The runTag makes the name unique, so the filter below is expected to find exactly this
        // repository.
        String name = "IT backend repository " + runTag;
        ObjectNode body = JSON.createObjectNode();
        body.put("name", name);
        body.put("template", false);
        // Without languages the repository gets one default language, English

        JsonNode created = send("POST", "/repositories", body, 201);
        // asText(null) gives null for a missing uuid, which the assert catches; every later test
        // that uses the repository depends on this field.
        repositoryUuid = created.path("uuid").asText(null);
        assertNotNull(repositoryUuid, "the new repository's uuid: " + created);
        assertEquals(name, created.path("name").asText());

        JsonNode read = get("/repositories/" + repositoryUuid);
        assertEquals(repositoryUuid, read.path("uuid").asText());
        assertEquals(name, read.path("name").asText());
        // The default of true makes a missing template field fail the check.
        assertFalse(read.path("template").asBoolean(true), "not a template: " + read);

        JsonNode listed = get("/repositories?maxResults=1&filter=" + encode(name));
        assertEquals(1, listed.path("total").asInt(), "the filter finds the new repository: " + listed);
        assertEquals(repositoryUuid, listed.path("data").path(0).path("uuid").asText());

        JsonNode languages = get("/repositories/" + repositoryUuid + "/languages");
        // The language marked defaultLanguage is kept; if several were marked, the last one listed
        // would win. createModels and later tests skip while languageUuid is null.
        for (JsonNode language : languages.path("data")) {
            if (language.path("defaultLanguage").asBoolean(false)) {
                languageUuid = language.path("uuid").asText(null);
            }
        }
        assertNotNull(languageUuid, "the new repository has a default language: " + languages);
    }

    @Test
    @Order(3)
    void createModels() throws Exception {
        assumeTrue(languageUuid != null, "no repository");
        for (int i = 1; i <= 2; i++) {
            String title = "IT model " + i + " " + runTag;
            ObjectNode body = JSON.createObjectNode();
            // Titles form a map keyed by language uuid, for example {"titles": {"<languageUuid>":
            // {"title": "IT model 1 <runTag>"}}}.
            body.putObject("titles").putObject(languageUuid).put("title", title);
            body.put("modelType", "GENERAL_MODEL");
            body.put("notify", false);

            JsonNode created = send("POST", "/repositories/" + repositoryUuid + "/models", body, 201);
            String uuid = created.path("uuid").asText(null);
            assertNotNull(uuid, "the new model's uuid: " + created);
            assertEquals(title, created.path("titles").path(languageUuid).path("title").asText(), "title: " + created);
            // The uuid and title are added only after the checks pass, so both lists hold the same
            // models in creation order.
            modelUuids.add(uuid);
            modelTitles.add(title);
        }

        JsonNode read = get("/repositories/" + repositoryUuid + "/models/" + modelUuids.get(0));
        assertEquals(modelUuids.get(0), read.path("uuid").asText());
        assertEquals("GENERAL_MODEL", read.path("modelType").asText());
        assertEquals(modelTitles.get(0), read.path("titles").path(languageUuid).path("title").asText(), "title: " + read);
        assertFalse(read.path("notify").asBoolean(true), "notify as created: " + read);
        // Only the type of ownerRead is checked, not its value.
        assertTrue(read.path("ownerRead").isBoolean(), "ownerRead is a boolean: " + read);
    }

    @Test
    @Order(4)
    void createSymbol() throws Exception {
        assumeTrue(languageUuid != null, "no repository");
        symbolTitle = "IT symbol " + runTag;
        ObjectNode body = JSON.createObjectNode();
        body.put("objectType", "process");
        body.putObject("titles").putObject(languageUuid).put("title", symbolTitle);

        JsonNode created = send("POST", "/repositories/" + repositoryUuid + "/symbols", body, 201);
        symbolUuid = created.path("uuid").asText(null);
        assertNotNull(symbolUuid, "the new symbol's uuid: " + created);

        JsonNode read = get("/repositories/" + repositoryUuid + "/symbols/" + symbolUuid);
        assertEquals(symbolUuid, read.path("uuid").asText());
        // Lower-casing accepts the type back in any letter case.
        assertEquals("process", read.path("objectType").asText().toLowerCase(), "objectType: " + read);
        assertEquals(symbolTitle, read.path("titles").path(languageUuid).path("title").asText(), "title: " + read);
    }

    @Test
    @Order(5)
    void readModelsPagedAndFiltered() throws Exception {
        assumeTrue(modelUuids.size() == 2, "no models");
        String models = "/repositories/" + repositoryUuid + "/models";

        // Two pages of one model each hold both models
        Set<String> seen = new HashSet<>();
        // With a total of 2 and one model a page, startAt 0 and 1 give the two pages. The set of
        // their uuids must equal both models, so no model may be repeated or lost between pages.
        for (int startAt = 0; startAt < 2; startAt++) {
            JsonNode page = get(models + "?startAt=" + startAt + "&maxResults=1");
            assertEquals(startAt, page.path("startAt").asInt(-1), "startAt: " + page);
            assertEquals(1, page.path("maxResults").asInt(-1), "maxResults: " + page);
            assertEquals(2, page.path("total").asInt(-1), "total: " + page);
            assertEquals(1, page.path("data").size(), "one model a page: " + page);
            seen.add(page.path("data").path(0).path("uuid").asText());
        }
        assertEquals(new HashSet<>(modelUuids), seen, "the pages hold both models");

        // The filter finds the second model by its title
        JsonNode filtered = get(models + "?filter=" + encode(modelTitles.get(1)));
        // The titles differ only in their number, so "IT model 2 <runTag>" is expected to match
        // one model and not "IT model 1 <runTag>".
        assertEquals(1, filtered.path("total").asInt(-1), "one model matches: " + filtered);
        JsonNode model = filtered.path("data").path(0);
        assertEquals(modelUuids.get(1), model.path("uuid").asText());
        assertEquals(modelTitles.get(1), model.path("titles").path(languageUuid).path("title").asText(), "title: " + model);

        // A text made only for this run matches nothing, so total is 0 and data is empty.
        JsonNode none = get(models + "?filter=" + encode("no such model " + runTag));
        assertEquals(0, none.path("total").asInt(-1), "no model matches: " + none);
        assertEquals(0, none.path("data").size());
    }

    @Test
    @Order(6)
    void readSymbolsPagedAndFiltered() throws Exception {
        assumeTrue(symbolUuid != null, "no symbol");
        String symbols = "/repositories/" + repositoryUuid + "/symbols";

        JsonNode page = get(symbols + "?startAt=0&maxResults=1");
        assertEquals(1, page.path("maxResults").asInt(-1), "maxResults: " + page);
        // The repository is new, so its one symbol makes up the whole total.
        assertEquals(1, page.path("total").asInt(-1), "total: " + page);
        assertEquals(symbolUuid, page.path("data").path(0).path("uuid").asText(), "the symbol: " + page);

        JsonNode filtered = get(symbols + "?filter=" + encode(symbolTitle));
        assertEquals(1, filtered.path("total").asInt(-1), "one symbol matches: " + filtered);
        assertEquals(symbolUuid, filtered.path("data").path(0).path("uuid").asText());

        // Symbols and models are filtered apart: the first model's title is expected to find no
        // symbol.
        JsonNode none = get(symbols + "?filter=" + encode(modelTitles.get(0)));
        assertEquals(0, none.path("total").asInt(-1), "a model's title matches no symbol: " + none);
    }

    @Test
    @Order(7)
    void documentationPages() throws Exception {
        // Each pair is the query added to /mt-backend/ and a word that the page's HTML must
        // contain along with an h1 element that has an id.
        String[][] pages = {{"", "Overview"}, {"?page=quickstart", "Quickstart"}};
        for (String[] page : pages) {
            HttpResponse<String> html = http.send(HttpRequest.newBuilder(URI.create(serverUrl + "/mt-backend/" + page[0]))
                    .GET().build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, html.statusCode(), "page " + page[1] + ": " + html.body());
            assertTrue(html.body().contains("<h1 id=") && html.body().contains(page[1]), "page " + page[1] + ": " + html.body());
        }
        // HttpClient.newHttpClient does not follow redirects, so the 302 itself and its Location
        // header are seen. The page parameter is expected to be kept in the target.
        HttpResponse<String> redirect = http.send(HttpRequest.newBuilder(URI.create(apiUrl + "/api-docs?page=tasks"))
                .GET().build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(302, redirect.statusCode(), "api-docs: " + redirect.body());
        assertEquals("/mt-backend/?page=tasks", redirect.headers().firstValue("Location").orElse(""));

        JsonNode versions = get("/versions");
        // Only a leading number, a dot and a number are required of the version.
        assertTrue(versions.path("mtBackendVersion").asText().matches("\\d+\\.\\d+.*"), "the build's version: " + versions);
    }

    @Test
    @Order(8)
    void newEntitiesAreWholeForListsQueriesAndUpdates() throws Exception {
        assumeTrue(modelUuids.size() == 2 && symbolUuid != null, "no models or symbol");
        String repository = "/repositories/" + repositoryUuid;
        // The first snapshot's repositoryID must be a number.
        JsonNode snapshots = get(repository + "/snapshots");
        assertTrue(snapshots.path("data").path(0).path("repositoryID").isNumber(), "the workspace's repository: " + snapshots);

        String renamed = symbolTitle + " renamed";
        // The PATCH body holds only the titles, and the symbol is then read back to check for the
        // new title.
        ObjectNode patch = JSON.createObjectNode();
        patch.putObject("titles").putObject(languageUuid).put("title", renamed);
        send("PATCH", repository + "/symbols/" + symbolUuid, patch, 200);
        assertEquals(renamed, get(repository + "/symbols/" + symbolUuid).path("titles").path(languageUuid).path("title").asText());

        // A model query over the repository that selects all and sorts by title in ascending
        // order. languageUuid followed by |en names the title and sort language, and en-GB is the
        // sort locale.
        String query = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><query><sub-query query-type=\"se.pelrabex.mt.store.MTModelQueryImpl\""
                + " result-type=\"se.pelrabex.extensions.store.MTModel\"><contexts/><select-all>true</select-all>"
                + "<title-language>" + languageUuid + "|en</title-language><sort-column>TITLE</sort-column><ascending>true</ascending>"
                + "<sort-language>" + languageUuid + "|en</sort-language><sort-locale>en-GB</sort-locale></sub-query></query>";
        ObjectNode list = JSON.createObjectNode();
        list.put("queryXML", query);
        list.put("language", languageUuid);
        // Two columns are asked for, and the first column's title is expected to be Title.
        list.putArray("columns").add("title").add("workflow-state");
        JsonNode rows = send("POST", repository + "/lists/execute", list, 200);
        assertEquals("Title", rows.path("columns").path(0).path("title").asText(), "column titles: " + rows);
        // Sorted by title, "IT model 1 <runTag>" comes before "IT model 2 <runTag>", which is the
        // order of modelTitles. So the first value of the first column in rows 0 and 1 must match
        // that list.
        assertEquals(modelTitles, List.of(rows.path("rows").path(0).path("columns").path(0).path("values").path(0).asText(),
                rows.path("rows").path(1).path("columns").path(0).path("values").path(0).asText()), "the models by title: " + rows);

        // The same body without columns is sent to queries/execute, which is expected to answer
        // with the ids of both models.
        list.remove("columns");
        JsonNode found = send("POST", repository + "/queries/execute", list, 200);
        assertEquals(2, found.path("ids").size(), "both models: " + found);
    }

    @Test
    @Order(9)
    void documentsOfTheRepository() throws Exception {
        assumeTrue(languageUuid != null, "no repository");
        String repository = "/repositories/" + repositoryUuid;
        ObjectNode body = JSON.createObjectNode();
        // A URL document with one language entry keyed by languageUuid, which holds a title, the
        // URL as its content, and translated set to false.
        body.putObject("languages").putObject(languageUuid).put("title", "IT document " + runTag)
                .put("content", "https://example.com/" + runTag).put("translated", false);
        body.put("type", "URL");
        String document = send("POST", repository + "/mt-documents", body, 201).path("uuid").asText();

        // The quotes in the searched text make it match the source name as a JSON string, not as
        // part of a longer name.
        assertTrue(get(repository + "/documents/sources").toString().contains("\"mt.documents\""), "the repository's document source");
        JsonNode documents = get(repository + "/documents/sources/mt.documents/documents");
        // The repository is new, so the list of document uuids is expected to start with the one
        // just made.
        assertEquals(document, documents.path(0).asText(), "the new document: " + documents);
    }

    @Test
    @Order(10)
    void subscribersAndApiKeysOfAnAdministrator() throws Exception {
        String email = "admin@localhost";
        String token = ticketOf(email);
        // The ticket's second dot-separated part is URL-safe Base64 JSON. Its sub claim is the
        // user id that the subscriber list must show.
        String userId = JSON.readTree(Base64.getUrlDecoder().decode(token.split("\\.")[1])).path("sub").asText();

        // Opening the server in the client makes the user, and the user a subscriber
        HttpResponse<String> synced = http.send(HttpRequest.newBuilder(URI.create(serverUrl + "/MTServer-WEB/ws/api/v1/users/sync/me"))
                .header("Authorization", "Bearer " + token).GET().build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, synced.statusCode(), "users/sync/me: " + synced.body());
        // The six-argument send puts the ticket in an Authorization header in place of the API
        // key, and the email filter narrows the list to this account.
        JsonNode subscribers = send("GET", "/subscribers?maxResults=10000&email=" + encode(email), null, 200, "Authorization", "Bearer " + token);
        assertEquals(userId, subscribers.path("data").path(0).path("userUuid").asText(), "the user subscriber: " + subscribers);

        // A page of e-mail subscribers, which list before the user subscribers: the filter still
        // finds the user on the first page of the default size
        for (int i = 0; i < 10; i++) {
            ObjectNode subscriber = JSON.createObjectNode();
            subscriber.put("type", "EMAIL");
            // Each address holds the loop index and runTag, so every POST makes a new subscriber
            // and none of them matches the filter below.
            subscriber.put("email", "it-subscriber-" + i + "-" + runTag + "@example.com");
            subscriber.put("firstName", "Subscriber " + i);
            subscriber.put("lastName", runTag);
            send("POST", "/subscribers", subscriber, 201, "Authorization", "Bearer " + token);
        }
        JsonNode filtered = send("GET", "/subscribers?email=" + encode(email), null, 200, "Authorization", "Bearer " + token);
        assertEquals(1, filtered.path("total").asInt(), "one subscriber matches: " + filtered);
        assertEquals(userId, filtered.path("data").path(0).path("userUuid").asText(), "the user subscriber: " + filtered);

        ObjectNode body = JSON.createObjectNode();
        body.put("applicationName", APPLICATION_NAME + " key " + runTag);
        // The expiry is one day ahead, written as an ISO-8601 instant.
        body.put("expiresAt", Instant.now().plus(Duration.ofDays(1)).toString());
        // A ticket for an account made up from runTag must be refused with 403; only the
        // administrator's ticket is expected to create the key.
        send("POST", "/api-keys", body, 403, "Authorization", "Bearer " + ticketOf("it-user-" + runTag + "@localhost"));
        JsonNode created = send("POST", "/api-keys", body, 201, "Authorization", "Bearer " + token);
        // The plain key returned in apiKey must open the API at once when sent as x-api-key.
        send("GET", "/repositories?maxResults=1", null, 200, "x-api-key", created.path("apiKey").asText());
    }

    @Test
    @Order(11)
    void latestChangesOfALiveContextInTwoLanguages() throws Exception {
        // A second repository with two languages, English as the default, so that each model gets
        // a title in each language.
        ObjectNode body = JSON.createObjectNode();
        body.put("name", "IT live repository " + runTag);
        body.put("template", false);
        ArrayNode languages = body.putArray("languages");
        languages.addObject().put("name", "English").put("locale", "en_GB").put("default", true);
        languages.addObject().put("name", "Svenska").put("locale", "sv_SE").put("default", false);
        String repository = "/repositories/" + send("POST", "/repositories", body, 201).path("uuid").asText();
        List<String> languageUuids = new ArrayList<>();
        get(repository + "/languages").path("data").forEach(language -> languageUuids.add(language.path("uuid").asText()));
        // Language uuids are collected in the order listed, and exactly two are expected.
        assertEquals(2, languageUuids.size(), "two languages");

        ArrayNode context = JSON.createArrayNode();
        for (int i = 1; i <= 2; i++) {
            ObjectNode model = JSON.createObjectNode();
            ObjectNode titles = model.putObject("titles");
            // The same title is set under every language uuid.
            for (String language : languageUuids) {
                titles.putObject(language).put("title", "IT live model " + i + " " + runTag);
            }
            model.put("modelType", "GENERAL_MODEL");
            model.put("notify", false);
            // The context is a JSON array of {"uuid": ...} objects, one for each model just made.
            context.addObject().put("uuid", send("POST", repository + "/models", model, 201).path("uuid").asText());
        }
        // The live endpoint below takes a numeric id, so the id is read from model_context by the
        // uuid that this POST returns.
        String contextUuid = send("POST", repository + "/model-contexts", context, 201).path("uuid").asText();
        long contextId;
        try (Connection db = database();
                PreparedStatement select = db.prepareStatement("select id from model_context where uuid = ?")) {
            select.setString(1, contextUuid);
            try (ResultSet row = select.executeQuery()) {
                assertTrue(row.next(), "the new model context");
                contextId = row.getLong(1);
            }
        }

        // Two items are two models, each with its title in both languages
        JsonNode latest = get("/live/context/" + contextId + "/latestChanges?numberOfItems=2");
        // Asking for two items of a two-model context must return both models, each with two
        // titles.
        assertEquals(2, latest.size(), "both models: " + latest);
        for (JsonNode model : latest) {
            assertEquals(2, model.path("titles").size(), "a title in each language: " + model);
        }
    }

    /**
     * Each call opens a new JDBC connection from the mt.db properties, falling back to local
     * defaults; callers close it with try-with-resources.
     */
    private static Connection database() throws SQLException {
        return DriverManager.getConnection(
                System.getProperty("mt.db.url", "jdbc:mysql://127.0.0.1:13306/mt_server"),
                System.getProperty("mt.db.user", "mt_server"),
                System.getProperty("mt.db.password", "mt_server"));
    }

    @Test
    @Order(12)
    void modelContextsAreListedOnlyInTheirRepository() throws Exception {
        assumeTrue(repositoryUuid != null, "no repository");
        // An empty JSON array makes a context with no models in the first repository.
        String context = send("POST", "/repositories/" + repositoryUuid + "/model-contexts", JSON.createArrayNode(), 201)
                .path("uuid").asText();
        ObjectNode body = JSON.createObjectNode();
        body.put("name", "IT backend repository without contexts " + runTag);
        body.put("template", false);
        // A fresh repository that gets no context, so its context list must have a total of 0.
        String other = send("POST", "/repositories", body, 201).path("uuid").asText();

        JsonNode own = get("/repositories/" + repositoryUuid + "/model-contexts?maxResults=100");
        // The context's uuid only has to appear somewhere in the data array.
        assertTrue(own.path("data").toString().contains(context), "the repository's context: " + own);
        JsonNode none = get("/repositories/" + other + "/model-contexts?maxResults=100");
        assertEquals(0, none.path("total").asInt(-1), "another repository's contexts: " + none);
    }

    @Test
    @Order(13)
    void reportJobIsReadOnlyUnderItsModel() throws Exception {
        assumeTrue(modelUuids.size() == 2, "no models");
        // The report job starts with 202 and a jobUuid. It must be readable under the first model
        // and give 404 under the second model of the same repository.
        String first = "/repositories/" + repositoryUuid + "/models/" + modelUuids.get(0) + "/report";
        String job = send("POST", first + "?languageUuid=" + languageUuid, JSON.createObjectNode(), 202).path("jobUuid").asText();
        send("GET", first + "/" + job, null, 200);
        // status is used here because the 404 body may not be JSON.
        assertEquals(404, status("/repositories/" + repositoryUuid + "/models/" + modelUuids.get(1) + "/report/" + job));
    }

    @Test
    @Order(14)
    void vertexPropertyIsReadOnlyUnderItsModel() throws Exception {
        assumeTrue(modelUuids.size() == 2 && symbolUuid != null, "no models or symbol");
        // A random provider uuid keys the vertex's property, so the property path is unique to
        // this run.
        String provider = UUID.randomUUID().toString();
        ObjectNode body = JSON.createObjectNode();
        // The body sets the vertex's box and symbol, one label keyed by languageUuid, and a colour
        // property under the provider.
        body.put("x", 10).put("y", 10).put("width", 100).put("height", 60).put("symbol", symbolUuid);
        body.putObject("labels").putObject(languageUuid).put("x", 10).put("y", 80).put("width", 100).put("height", 20);
        body.putObject("properties").putObject(provider).put("colour", "red");
        String first = "/repositories/" + repositoryUuid + "/models/" + modelUuids.get(0);
        String vertex = send("POST", first + "/canvas/vertices", body, 201).path("uuid").asText();

        // The same property path is read under the first model, where the property exists, and
        // under the second model, where 404 is expected.
        String property = "/vertices/" + vertex + "/properties/" + provider + "/colour";
        assertEquals("red", get(first + property).path("value").asText());
        assertEquals(404, status("/repositories/" + repositoryUuid + "/models/" + modelUuids.get(1) + property));
    }

    @Test
    @Order(15)
    void directoryIsNotMovedBelowItsChild() throws Exception {
        ObjectNode body = JSON.createObjectNode();
        body.put("title", "IT directory " + runTag);
        String parent = send("POST", "/directories", body, 201).path("uuid").asText();
        // The same body, now with parent set, makes the child below the first directory.
        body.put("parent", parent);
        String child = send("POST", "/directories", body, 201).path("uuid").asText();

        // Setting the child as its own parent's parent would make a cycle, so 400 is expected. The
        // parent read back must not mention the child's uuid anywhere.
        send("PATCH", "/directories/" + parent, JSON.createObjectNode().put("parent", child), 400);
        JsonNode read = get("/directories/" + parent);
        assertFalse(read.toString().contains(child), "the child is not the parent's parent: " + read);
    }

    /**
     * The server ticket that the server's stand-in gives the account signed in with its e-mail as
     * the session token: access token, the listed server, its ticket.
     */
    private static String ticketOf(String email) throws Exception {
        // The e-mail goes to the token endpoint as the bearer value, and the reply's bearer field
        // is the access token. The first server listed for the account then gives the asset used
        // in the ticket path.
        String access = fromStandIn(System.getProperty("mt.idp.url", "http://localhost:9081") + "/idp-web/ws/api/v1/token", email)
                .path("bearer").asText();
        String me = System.getProperty("mt.as.url", "http://localhost:9082") + "/as-web/ws/api/v1/users/me";
        String server = fromStandIn(me + "/servers", access).path(0).path("asset").asText();
        return fromStandIn(me + server + "/ticket", access).path("ticket").asText();
    }

    /**
     * A GET against the sign-in services, with a bearer header only when one is given. Any status
     * other than 200 fails the calling test, with the URL and body in the message.
     */
    private static JsonNode fromStandIn(String url, String bearer) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).GET();
        if (bearer != null) {
            request.header("Authorization", "Bearer " + bearer);
        }
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), url + ": " + response.body());
        return JSON.readTree(response.body());
    }

    private static JsonNode get(String path) throws Exception {
        return send("GET", path, null, 200);
    }

    /** The status of a GET with the API key; its body may be a page, not JSON. */
    private static int status(String path) throws Exception {
        // The body is discarded, so a non-JSON error page cannot fail a parse.
        return http.send(HttpRequest.newBuilder(URI.create(apiUrl + path)).header("x-api-key", apiKey).GET().build(),
                HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    private static JsonNode send(String method, String path, JsonNode body, int expectedStatus) throws Exception {
        // Used for calls made with the test's stored API key.
        return send(method, path, body, expectedStatus, "x-api-key", apiKey);
    }

    private static JsonNode send(String method, String path, JsonNode body, int expectedStatus,
            String credentialHeader, String credential) throws Exception {
        // Every request asks for JSON and carries exactly one credential header. A null body sends
        // no body and no Content-Type header.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(apiUrl + path))
                .header(credentialHeader, credential)
                .header("Accept", "application/json");
        if (body == null) {
            request.method(method, HttpRequest.BodyPublishers.noBody());
        } else {
            request.header("Content-Type", "application/json")
                    .method(method, HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body)));
        }
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // The assert message holds the method, path and body, and once the status matches, the
        // body is parsed as JSON.
        assertEquals(expectedStatus, response.statusCode(), method + " " + path + ": " + response.body());
        return JSON.readTree(response.body());
    }

    private static String encode(String value) {
        // Form encoding turns spaces into '+', so "IT model 2 ab12cd34" becomes
        // IT+model+2+ab12cd34.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * A key as the installer makes one: 64 random bytes in URL-safe Base64 without padding.
     */
    private static String newApiKey() {
        // 64 bytes are 512 bits, which give 86 Base64 characters without padding.
        byte[] bytes = new byte[64];
        RAND.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Stores the key as the installer's key store does for an application that has none yet: its
     * own user, whose id is the key's uuid, and the key row with the first 10 characters as the
     * fingerprint, the salted hash and its version, status ACTIVE. Each run is a new application,
     * since the server keeps the keys it has read.
     */
    private static void storeApiKey(Connection db, String key, String applicationName) throws SQLException {
        // An empty result from PasswordHandler stops the setup with an IllegalStateException.
        HashedPassword hashed = PasswordHandler.createNewHash(new UnhashedPassword(key, HASH_VERSION))
                .orElseThrow(() -> new IllegalStateException("Failed to create hash, version: " + HASH_VERSION));
        // The same uuid also goes into fk_user, which ties the key row to the user row inserted
        // first.
        String uuid = UUID.randomUUID().toString();
        // Auto-commit is off so that the user row and the key row are committed together. On an
        // SQL or runtime error both are rolled back and the error is thrown on.
        db.setAutoCommit(false);
        try {
            try (PreparedStatement insert = db.prepareStatement(
                    "insert into users (user_id, first_name, last_name, administrator, privilege, disabled, "
                    + "last_seen, global_id, avatar) values (?, ?, '', 1, 0, 1, null, null, null)")) {
                insert.setString(1, uuid);
                insert.setString(2, applicationName);
                insert.executeUpdate();
            }
            try (PreparedStatement insert = db.prepareStatement(
                    "insert into api_keys (fingerprint, api_key, salt, hash_version, expires_at, status, uuid, "
                    + "application_name, created_at, fk_user) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                // The first 10 characters form the fingerprint that
                // requestWithoutValidKeyIsRefused reuses for its forged key.
                insert.setString(1, key.substring(0, 10));
                insert.setString(2, hashed.hash());
                insert.setString(3, hashed.salt().toBase64());
                insert.setInt(4, hashed.hashVersion());
                // The key expires one day after now, in the test machine's local time.
                insert.setTimestamp(5, Timestamp.valueOf(LocalDateTime.now().plusDays(1)));
                insert.setString(6, "ACTIVE");
                insert.setString(7, uuid);
                insert.setString(8, applicationName);
                insert.setTimestamp(9, Timestamp.valueOf(LocalDateTime.now()));
                insert.setString(10, uuid);
                insert.executeUpdate();
            }
            db.commit();
        } catch (SQLException | RuntimeException ex) {
            db.rollback();
            throw ex;
        }
    }
}
