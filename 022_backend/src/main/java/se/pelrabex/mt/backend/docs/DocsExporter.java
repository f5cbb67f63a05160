/*
 * Downloads the OpenAPI JSON from a deployed backend and checks it against the build properties of
 * the running code. It then writes a standalone documentation tree to a new directory and zips
 * that tree into a sibling archive with the same name plus ".zip". All checks run before anything
 * is written: the spec shape, external references, required assets and that the output does not
 * already exist. The exported spec gets an example server list and is written as both JSON and
 * YAML. The guide pages come from DocsRenderer with the STATIC target.
 */
package se.pelrabex.mt.backend.docs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.swagger.v3.core.util.Json;
import io.swagger.v3.core.util.Yaml;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds the versioned, self-contained, public API documentation package. */
public final class DocsExporter {
    /**
     * Files copied into reference/. assetSource takes the logo from the asset directory root and
     * every other entry from its swagger/ subdirectory. A matching ".map" file for any entry is
     * copied only if it exists.
     */
    private static final List<String> ASSETS = List.of(
            "index.html", "swagger-ui.css", "docs-theme.css", "docs-navigation.js", "swagger-ui-bundle.js",
            "swagger-ui-standalone-preset.js", "2c8-logo.svg");
    /**
     * Overwrites the spec's "servers" list in the export, so the published reference never carries
     * the source deployment's address.
     */
    private static final String EXAMPLE_SERVER = "https://your-server.example/mt-backend";

    private DocsExporter() {
    }

    /**
     * Arguments are, in order, the backend base URL, the output directory and the asset directory.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            throw new IllegalArgumentException("Expected: backend base URL, output directory, Swagger asset directory");
        }
        // A value starting with "${" is an unsubstituted build property placeholder, so it is
        // rejected the same way as a blank value.
        if (args[0].isBlank() || args[0].startsWith("${")) {
            throw new IllegalArgumentException(
                    "Set -Ddocs.source=https://your-server/mt-backend to a matching deployment.");
        }
        // Trailing slashes are stripped and exactly one is added so that resolve appends to the
        // path rather than replacing its last segment. For example, /app// becomes /app/, which
        // resolves to /app/api/v1/openapi.json; without the slash, /app would be replaced by api.
        var base = URI.create(args[0].replaceAll("/+$", "") + "/");
        // Accepts only plain http or https URLs with a host and no user info, query or fragment.
        if (!List.of("http", "https").contains(base.getScheme()) || base.getHost() == null || base.getUserInfo() != null
                || base.getQuery() != null || base.getFragment() != null) {
            throw new IllegalArgumentException(
                    "Use an HTTP(S) backend base URL, e.g. https://your-server/mt-backend");
        }
        var specification = download(base.resolve("api/v1/openapi.json"));
        var output = Path.of(args[1]).toAbsolutePath().normalize();
        export(specification, output, Path.of(args[2]));
        System.out.println("Documentation: " + output);
        System.out.println("Upload archive: " + output.resolveSibling(output.getFileName() + ".zip"));
    }

    /**
     * Connect and read timeouts are 15 and 60 seconds. Redirects are not followed, so a 3xx
     * response fails with the non-200 message instead of silently fetching another location. The
     * connection is disconnected on every path.
     */
    private static JsonNode download(URI uri) throws IOException {
        var connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(60_000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("OpenAPI download returned HTTP " + connection.getResponseCode()
                        + ". Use the final base URL of a matching deployed backend.");
            }
            try (var stream = connection.getInputStream()) {
                return Json.mapper().readTree(stream);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Requires an object whose "openapi" text starts with "3." and whose "paths" is a non-empty
     * object. The spec's x-2c8-build version and commit must both equal this build's properties.
     * If either property is "unknown", because a properties file or key is missing, the spec is
     * rejected even when it also says "unknown".
     */
    static void verifySource(JsonNode spec) {
        if (spec == null || !spec.isObject() || !spec.path("openapi").asText().startsWith("3.")
                || !spec.path("paths").isObject() || spec.path("paths").isEmpty()) {
            throw new IllegalArgumentException("Expected a non-empty OpenAPI 3 document.");
        }
        var build = spec.path("x-2c8-build");
        if ("unknown".equals(DocsRenderer.buildVersion()) || "unknown".equals(DocsRenderer.buildCommit())
                || !DocsRenderer.buildVersion().equals(build.path("version").asText())
                || !DocsRenderer.buildCommit().equals(build.path("commit").asText())) {
            throw new IllegalArgumentException("OpenAPI and documentation builds do not match. Build/deploy this checkout first, then export from that deployment.");
        }
        rejectExternalReferences(spec);
    }

    /**
     * Walks every object and array recursively; value nodes have no elements, which ends the
     * recursion. A "$ref" such as "#/components/schemas/X" passes, while "other.yaml#/X" throws.
     */
    private static void rejectExternalReferences(JsonNode node) {
        if (node.isObject()) {
            if (node.has("$ref") && !node.path("$ref").asText().startsWith("#/")) {
                throw new IllegalArgumentException("External OpenAPI references are not supported by the self-contained export.");
            }
        }
        node.elements().forEachRemaining(DocsExporter::rejectExternalReferences);
    }

    public static void export(JsonNode source, Path output, Path assetDirectory) throws Exception {
        // This must run before Yaml.pretty below, because it changes the shared YAML mapper's
        // quoting.
        OpenApiYaml.preserveStringTypes();
        verifySource(source);
        // Refuses to reuse either the directory or the archive, so an earlier export is never
        // mixed into or overwritten.
        if (Files.exists(output) || Files.exists(output.resolveSibling(output.getFileName() + ".zip"))) {
            throw new IOException("Export output already exists. Choose a fresh -Ddocs.output directory.");
        }
        for (var asset : List.of("guide.js", "catalogue-demo.js", "catalogue-demo.css")) {
            if (!Files.isRegularFile(assetDirectory.resolve(asset))) {
                throw new IOException("Missing guide asset: " + asset);
            }
        }
        for (var asset : ASSETS) {
            if (!Files.isRegularFile(assetSource(assetDirectory, asset))) {
                throw new IOException("Missing Swagger asset: " + asset);
            }
        }
        // The copy is modified, so the source keeps its downloaded servers for the SHA-256 and
        // metadata computed further down.
        var spec = (ObjectNode) source.deepCopy();
        spec.set("servers", Json.mapper().valueToTree(List.of(Map.of("url", EXAMPLE_SERVER,
                "description", "Example address; replace with your own 2c8 server"))));
        var json = Json.pretty(spec);
        var yaml = Yaml.pretty(spec);
        // Parses both serializations back into trees and compares them. A YAML scalar that read
        // back as another type would make them differ.
        if (!Json.mapper().readTree(json).equals(Yaml.mapper().readTree(yaml))) {
            throw new IOException("OpenAPI JSON and YAML differ after serialization.");
        }

        var renderer = new DocsRenderer();
        // One instant is shared by every page footer and by export-metadata.json.
        var exportedAt = Instant.now();
        // All pages are rendered before the output directory is created, so a rendering failure
        // leaves nothing on disk. EnumMap keeps enum order.
        var pages = new EnumMap<DocPage, String>(DocPage.class);
        for (var page : DocPage.values()) {
            pages.put(page, renderer.render(page, DocsRenderer.Target.STATIC, exportedAt));
        }
        Files.createDirectories(output.resolve("reference"));
        for (var asset : List.of("guide.js", "catalogue-demo.js", "catalogue-demo.css")) {
            Files.copy(assetDirectory.resolve(asset), output.resolve(asset));
        }
        for (var page : pages.entrySet()) {
            write(output.resolve(page.getKey().filename()), page.getValue());
        }
        for (var asset : ASSETS) {
            Files.copy(assetSource(assetDirectory, asset), output.resolve("reference").resolve(asset));
        }
        // The copied index.html links to paths for the deployed layout. These replacements point
        // the links at the guide, the logo and the spec files that sit inside the exported tree.
        var referenceIndex = output.resolve("reference/index.html");
        var standaloneIndex = Files.readString(referenceIndex)
                .replace("href=\"../\"", "href=\"../index.html\"")
                .replace("href=\"../2c8-logo.svg\"", "href=\"./2c8-logo.svg\"")
                .replace("src=\"../2c8-logo.svg\"", "src=\"./2c8-logo.svg\"")
                .replace("href=\"../api/v1/openapi.json\"", "href=\"./openapi.json\"")
                .replace("href=\"../api/v1/openapi.yaml\"", "href=\"./openapi.yaml\"");
        write(referenceIndex, standaloneIndex);
        write(output.resolve("reference/openapi.json"), json);
        write(output.resolve("reference/openapi.yaml"), yaml);
        // Writes a script that assigns the relative guide and spec links, the reference-only flag
        // and the build version to window.MT_API_DOCS.
        write(output.resolve("reference/swagger-config.js"), "window.MT_API_DOCS = " + Json.pretty(Map.of(
                "guide", "../index.html",
                "json", "./openapi.json",
                "yaml", "./openapi.yaml",
                "referenceOnly", true,
                "version", DocsRenderer.buildVersion())) + ";\n");
        for (var asset : ASSETS) {
            var map = assetSource(assetDirectory, asset + ".map");
            if (Files.isRegularFile(map)) {
                Files.copy(map, output.resolve("reference").resolve(asset + ".map"));
            }
        }

        // The hash covers the pretty-printed original source, not the modified spec, so it
        // identifies exactly what was downloaded.
        write(output.resolve("export-metadata.json"), Json.pretty(Map.of(
                "exportedAt", exportedAt.toString(),
                "serverRelease", DocsRenderer.buildVersion(),
                "commit", DocsRenderer.buildCommit(),
                "openapiVersion", source.path("openapi").asText(),
                "apiVersion", source.path("info").path("version").asText(),
                "sourceSpecSha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                        .digest(Json.pretty(source).getBytes(StandardCharsets.UTF_8))),
                "referenceOnly", true)));
        // The archive is a sibling of the output directory, so the walk below never includes the
        // archive itself.
        var archive = output.resolveSibling(output.getFileName() + ".zip");
        try (var zip = new ZipOutputStream(Files.newOutputStream(archive));
                var files = Files.walk(output)) {
            // Sorting fixes the entry order. Relative paths use '/' so entries are valid zip names
            // even where the path separator is '\'.
            for (var file : files.filter(Files::isRegularFile).sorted().toList()) {
                zip.putNextEntry(new ZipEntry(output.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
    }

    /**
     * The logo is taken from the asset root; all other assets come from its swagger/ subdirectory.
     */
    private static Path assetSource(Path webRoot, String asset) {
        return asset.equals("2c8-logo.svg") ? webRoot.resolve(asset) : webRoot.resolve("swagger").resolve(asset);
    }

    private static void write(Path path, String content) throws IOException {
        Files.writeString(path, content, StandardCharsets.UTF_8);
    }
}
