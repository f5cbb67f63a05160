package se.pelrabex.slasclient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Client of the licence server (SLAS). Each call is an HTTP POST of form fields to
 * {@code <root URL><operation>}, where the operation is the name of the method, for example
 * {@code https://host/slas/createPlugins}. The root URLs are tried in order until one can be
 * reached; the system property {@code se.pelrabex.slasURL} (comma-separated root URLs) replaces
 * the ones given.
 * <p>
 * Replies: 200 with the answer (a signed XML document, or {@code true}/{@code false} for
 * {@link #isRemoved}); a 4xx status with a plain-text explanation when the server refuses the
 * request ({@link InvalidRequestException}); anything else is an
 * {@link UnexpectedRequestException}. The documents are returned as they came: the caller checks
 * their signatures before it trusts them.
 */
public class SLASClient {

    private static final Logger LOG = Logger.getLogger(SLASClient.class.getName());

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 60000;

    private final List<String> rootURLs;

    public SLASClient(List<String> rootURLs) {
        String setting = System.getProperty("se.pelrabex.slasURL");
        List<String> roots = new ArrayList<>();
        for (String root : setting != null ? Arrays.asList(setting.split(",")) : rootURLs) {
            if (!root.isBlank()) {
                roots.add(root.trim().endsWith("/") ? root.trim() : root.trim() + "/");
            }
        }
        this.rootURLs = Collections.unmodifiableList(roots);
    }

    /**
     * Builds a URL query from key and value pairs, each encoded as UTF-8 form data; null values
     * become empty. For example ("a", "1", "b", "x y") gives "?a=1&amp;b=x+y".
     *
     * @throws IllegalArgumentException when a key has no value
     */
    public static String createQueryString(String... keysAndValues) {
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("Keys and values must come in pairs");
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            builder.append(i == 0 ? '?' : '&');
            builder.append(URLEncoder.encode(keysAndValues[i], StandardCharsets.UTF_8));
            builder.append('=');
            String value = keysAndValues[i + 1];
            builder.append(URLEncoder.encode(value != null ? value : "", StandardCharsets.UTF_8));
        }
        return builder.toString();
    }

    /**
     * Asks whether the activation has been removed on the server, so that it no longer counts.
     */
    public boolean isRemoved(long activationId, String version, String product)
            throws IOException, InvalidRequestException, UnexpectedRequestException {
        String answer = new String(post("isRemoved",
                "activationTrackId", Long.toString(activationId),
                "version", version,
                "product", product), StandardCharsets.UTF_8).trim();
        if ("true".equals(answer)) {
            return true;
        }
        if ("false".equals(answer)) {
            return false;
        }
        throw new UnexpectedRequestException("Unexpected answer to isRemoved: '" + answer + "'");
    }

    /**
     * Fetches the signed descriptor of the plug-ins the licence key authorizes, an
     * {@code authorized-plugins} document.
     */
    public Document createPlugins(String licenseKey, String product)
            throws IOException, InvalidRequestException, UnexpectedRequestException {
        return parse(post("createPlugins",
                "licenseKey", licenseKey,
                "product", product), "authorized-plugins");
    }

    /**
     * Fetches what the server tells about the licence key before activating it, a
     * {@code reference} document (see {@link ReferenceDocument}).
     *
     * @param activationId the earlier activation with this key that is renewed, or 0
     */
    public Document createReference(String licenseKey, long activationId, String version, String product)
            throws IOException, InvalidRequestException, UnexpectedRequestException {
        return parse(post("createReference",
                "licenseKey", licenseKey,
                "activationTrackId", Long.toString(activationId),
                "version", version,
                "product", product), "reference");
    }

    /**
     * Activates a licence key for the user on the given computers, and returns the signed
     * {@code activation} document.
     *
     * @param activationId the earlier activation with this key that is renewed, or 0
     * @param protocol the version of the activation document the client reads
     */
    public Document createGenericActivation(String licenseKey, long activationId, String version,
            String username, String computer, String domain, String uniqueComputerIdentifier,
            String department, String firstName, String lastName, String email, String phone,
            String country, String reference, String product, int protocol)
            throws IOException, InvalidRequestException, UnexpectedRequestException {
        return parse(post("createGenericActivation",
                "licenseKey", licenseKey,
                "activationTrackId", Long.toString(activationId),
                "version", version,
                "username", username,
                "computer", computer,
                "domain", domain,
                "uniqueComputerIdentifier", uniqueComputerIdentifier,
                "department", department,
                "firstName", firstName,
                "lastName", lastName,
                "email", email,
                "phone", phone,
                "country", country,
                "reference", reference,
                "product", product,
                "protocol", Integer.toString(protocol)), "activation");
    }

    /**
     * Activates a demo licence key, which needs no user details, and returns the signed
     * {@code activation} document.
     *
     * @param protocol the version of the activation document the client reads
     */
    public Document createDemoActivation(String licenseKey, String username, String uniqueComputerIdentifier,
            String version, String product, int protocol)
            throws IOException, InvalidRequestException, UnexpectedRequestException {
        return parse(post("createDemoActivation",
                "licenseKey", licenseKey,
                "username", username,
                "uniqueComputerIdentifier", uniqueComputerIdentifier,
                "version", version,
                "product", product,
                "protocol", Integer.toString(protocol)), "activation");
    }

    /**
     * Posts the form to the first root URL that can be reached and returns the body of its
     * answer.
     */
    private byte[] post(String operation, String... keysAndValues)
            throws IOException, InvalidRequestException, UnexpectedRequestException {
        if (rootURLs.isEmpty()) {
            throw new IOException("No license server configured");
        }
        byte[] form = createQueryString(keysAndValues).substring(1).getBytes(StandardCharsets.UTF_8);
        IOException failure = null;
        for (String root : rootURLs) {
            HttpURLConnection conn;
            int status;
            try {
                conn = (HttpURLConnection) URI.create(root + operation).toURL().openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setFixedLengthStreamingMode(form.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form);
                }
                status = conn.getResponseCode();
            } catch (IOException ex) {
                // This server cannot be reached; the next one may be.
                LOG.log(Level.INFO, "License server " + root + " could not be reached: " + ex);
                failure = ex;
                continue;
            }
            try {
                if (status == HttpURLConnection.HTTP_OK) {
                    try (InputStream in = conn.getInputStream()) {
                        return in.readAllBytes();
                    }
                }
                String text = readError(conn);
                if (status >= 400 && status < 500) {
                    throw new InvalidRequestException(text.isEmpty()
                            ? status + " " + conn.getResponseMessage() : text);
                }
                throw new UnexpectedRequestException("License server answered " + status + " "
                        + conn.getResponseMessage() + (text.isEmpty() ? "" : ": " + text));
            } finally {
                conn.disconnect();
            }
        }
        throw failure;
    }

    private static String readError(HttpURLConnection conn) {
        try (InputStream in = conn.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (IOException ex) {
            return "";
        }
    }

    /**
     * Parses an answer that must be an XML document with the given root element. Document type
     * declarations are refused, so no external entity is ever resolved.
     */
    private static Document parse(byte[] answer, String rootElement) throws UnexpectedRequestException {
        Document doc;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(new ByteArrayInputStream(answer));
        } catch (ParserConfigurationException ex) {
            throw new RuntimeException(ex);
        } catch (SAXException | IOException ex) {
            throw new UnexpectedRequestException("The license server did not answer with XML", ex);
        }
        if (!rootElement.equals(doc.getDocumentElement().getLocalName())) {
            throw new UnexpectedRequestException("The license server answered with '"
                    + doc.getDocumentElement().getLocalName() + "' instead of '" + rootElement + "'");
        }
        return doc;
    }
}
