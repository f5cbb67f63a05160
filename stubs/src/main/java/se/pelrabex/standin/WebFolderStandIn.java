package se.pelrabex.standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the vendor's web folder service, which cannot be reached here: the content API at
 * {@code <host of the web folder's URL>/publish/api/v1/content} that the web folder upload target
 * calls, on a localhost port. Each call carries the ticket of one web folder
 * ({@code Authorization: Bearer <ticket>}); the folder's content is kept in a folder of its name
 * under the root folder given at start.
 * <ul>
 * <li>{@code GET content?maxLevels=n}: {@code {"files": [...]}}, the paths in the folder down to n
 * levels (all without maxLevels);</li>
 * <li>{@code DELETE content/<path>}: removes that file or folder;</li>
 * <li>{@code POST content?unzip=true}, multipart with the parts {@code file} and
 * {@code fileName}: unpacks the zip file into the folder; without unzip the file is kept under its
 * name.</li>
 * </ul>
 * In the vendor's service the account service hands out the tickets; here a test asks for one with
 * {@link #ticket(String)}. A call without a known ticket is refused (401).
 */
public final class WebFolderStandIn {

    private static final String CONTENT_PATH = "/publish/api/v1/content";
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final HttpServer server;
    private final Path root;
    private final Map<String, Path> folders = new ConcurrentHashMap<>();

    public WebFolderStandIn(int port, Path root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(CONTENT_PATH, this::answer);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * @return a ticket for the web folder of that name, whose content is kept in that folder under
     *         the root
     */
    public String ticket(String folder) {
        String ticket = UUID.randomUUID().toString();
        folders.put(ticket, root.resolve(folder));
        return ticket;
    }

    private void answer(HttpExchange exchange) throws IOException {
        try (exchange) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Path folder = authorization != null && authorization.startsWith("Bearer ")
                    ? folders.get(authorization.substring("Bearer ".length())) : null;
            if (folder == null) {
                send(exchange, 401, "{\"error\":\"no valid ticket\"}");
                return;
            }
            Files.createDirectories(folder);
            String path = exchange.getRequestURI().getPath().substring(CONTENT_PATH.length());
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            switch (exchange.getRequestMethod()) {
                case "GET" -> send(exchange, 200, list(folder, query.get("maxLevels")));
                case "DELETE" -> {
                    Path target = inside(folder, path);
                    if (target == null || target.equals(folder) || !Files.exists(target)) {
                        send(exchange, 404, "{\"error\":\"no such file\"}");
                    } else {
                        delete(target);
                        send(exchange, 200, "{}");
                    }
                }
                case "POST" -> send(exchange, store(folder, exchange, "true".equals(query.get("unzip"))), "{}");
                default -> send(exchange, 405, "{\"error\":\"not served\"}");
            }
        }
    }

    private static String list(Path folder, String maxLevels) throws IOException {
        int depth = maxLevels != null ? Integer.parseInt(maxLevels) : Integer.MAX_VALUE;
        try (Stream<Path> paths = Files.walk(folder, depth)) {
            return paths.filter(p -> !p.equals(folder))
                    .map(p -> "\"" + folder.relativize(p).toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"")
                    .collect(Collectors.joining(",", "{\"files\":[", "]}"));
        }
    }

    /**
     * @return the status: 200, or 400 when the request holds no file or a zip entry leads out of
     *         the folder
     */
    private static int store(Path folder, HttpExchange exchange, boolean unzip) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = BOUNDARY.matcher(contentType != null ? contentType : "");
        if (!boundary.find()) {
            return 400;
        }
        Map<String, byte[]> parts = parts(exchange.getRequestBody().readAllBytes(), boundary.group(1));
        byte[] file = parts.get("file");
        if (file == null) {
            return 400;
        }
        if (!unzip) {
            String name = parts.containsKey("fileName")
                    ? new String(parts.get("fileName"), StandardCharsets.UTF_8) : "upload";
            Path target = inside(folder, name);
            if (target == null) {
                return 400;
            }
            Files.write(target, file);
            return 200;
        }
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file), StandardCharsets.UTF_8)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                Path target = inside(folder, entry.getName().replace('\\', '/'));
                if (target == null) {
                    return 400;
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return 200;
    }

    /**
     * @return the parts of a multipart/form-data body, by their names
     */
    private static Map<String, byte[]> parts(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int headers = at + delimiter.length;
            if (headers + 1 >= body.length || body[headers] == '-') {
                break;
            }
            headers += 2;
            int content = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headers);
            int next = indexOf(body, delimiter, content);
            if (content < 0 || next < 0) {
                break;
            }
            Matcher name = PART_NAME.matcher(new String(body, headers, content - headers, StandardCharsets.ISO_8859_1));
            if (name.find()) {
                // The content ends with the line break before the next delimiter.
                parts.put(name.group(1), Arrays.copyOfRange(body, content + 4, next - 2));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the path in the folder, or null when it leads out of it
     */
    private static Path inside(Path folder, String path) {
        Path target = folder.resolve(path.startsWith("/") ? path.substring(1) : path).normalize();
        return target.startsWith(folder) ? target : null;
    }

    private static void delete(Path target) throws IOException {
        try (Stream<Path> paths = Files.walk(target)) {
            List<Path> all = paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
            for (Path p : all) {
                Files.delete(p);
            }
        }
    }

    private static Map<String, String> query(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                values.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
