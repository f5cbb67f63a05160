/*
 * Loads a signed activation record from an XML file into an immutable object and exposes its
 * fields through the Activation interface. The constructor works in a fixed order. It builds a
 * parser with external entities and external DTD loading turned off, reads the file as UTF-8, and
 * checks the signature through DocumentSigner. Only then does it copy each field out with XPath.
 * Demo limits are worked out from the license key's type on each call rather than stored, and
 * getRssFeeds asks a remote service for feed URLs using the key.
 */
package se.pelrabex.mt.activation.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.slasclient.LicenseKey;
import se.pelrabex.slasclient.LicenseType;

public class ActivationImpl implements Activation
{
    /**
     * Format templates with a single %s placeholder; nothing in this class uses them.
     */
    public final static String activationFileNameTemplate 
        = "activation-%s.xml";

    public final static String pluginsFileNameTemplate 
        = "plugins-%s.xml";

    /**
     * Caps returned by the limit getters for demo keys; DEMO_UNLIMITED (-1) is returned for every
     * other key type, so callers must read a negative value as no limit.
     */
    private final static int DEMO_REPOSITORY_LIMIT = 3;
    private final static int DEMO_MODEL_LIMIT = 10;
    private final static int DEMO_SYMBOL_LIMIT = 200;
    private final static int DEMO_UNLIMITED = -1;
    private final static String urlPattern = 
        "https://licenses.example/leander/LicenseRss?licenseKey=%s";    
    
    /**
     * Shared by every instance; values are day-only year-month-day strings, so parsed dates fall
     * at midnight in the default time zone.
     */
    private final static DateFormat df = 
        new SimpleDateFormat("yyyy-MM-dd");

    private final long activationId;
    private final LicenseKey licenseKey;
    private final String version;
    private final String username;
    /**
     * Holds the mac-addresses text when it is non-empty, otherwise the unique-computer-ids text.
     */
    private final String uniqueComputerIDs;
    private final Date activated;
    /**
     * Null when the file has no expiration-date text, meaning the activation does not expire.
     */
    private final Date expires;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final String phone;
    private final String reference;
    private final String country;
    private final String company;
    private final String department;
    private final String product;

    /**
     * Every field is final, so each path through this constructor either assigns all of them or
     * throws. Bad, unreadable or unsigned files raise ActivationFileException. Parser
     * configuration and XPath errors become RuntimeException because they point to the
     * environment, not the file.
     */
    public ActivationImpl(File activationFile) 
        throws ActivationFileException
    {
        DocumentBuilderFactory dbf;
        dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        DocumentBuilder db = null;
        try {
            // no external entities or external DTDs
            dbf.setFeature(
                "http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature(
                "http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature(
                "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException ex) {
            // seems like a real problem, not an Activation file problem
            throw new RuntimeException(ex);
        }

        Document doc;
        try {
            InputStream input = new FileInputStream(activationFile);
            // Since a character stream is given to the parser, any encoding named in the XML
            // prolog is not used for decoding; the bytes are always read as UTF-8.
            Reader reader = new InputStreamReader(input, "UTF-8");
            InputSource is = new InputSource(reader);
            // The finally block closes both streams whether parsing succeeds or fails. Any failure
            // here, including a missing file, is wrapped as ActivationFileException.
            try {
                doc = db.parse(is);
            } finally {
                input.close();
                reader.close();
            }
        } catch (Exception ex) {
            throw new ActivationFileException(
                "Failed to parse the activation", ex);
        }

        // The signature is checked before any field is read, so nothing from an unsigned or
        // altered document reaches the fields.
        DocumentSigner signer = DocumentSigner.newInstance();
        if (!signer.validate(doc)) {
            throw new ActivationFileException(
                "The activation does not have a valid signature");
        }

        XPath xpath = XPathFactory.newInstance().newXPath();
        try {
            try {
                // XPath returns an empty string for a missing attribute, so a missing id fails
                // here exactly like a non-numeric one.
                this.activationId = Long.parseLong(
                    xpath.evaluate("/activation/@id", doc));
            } catch (NumberFormatException ex) {
                throw new ActivationFileException(
                    "Failed to parse activation: invalid id attribute");
            }

            String lic = xpath.evaluate(
                "/activation/license-key/text()", doc);
            // The key text is validated before a LicenseKey is built, so the limit getters can
            // rely on a valid key type.
            if (!LicenseKey.isValid(lic)) {
                throw new ActivationFileException(
                    "The license key is not valid");
            }
            this.licenseKey = new LicenseKey(lic);

            this.version = xpath.evaluate(
                "/activation/version/text()", doc);

            this.username = xpath.evaluate(
                "/activation/username/text()", doc);

            String mac = xpath.evaluate(
                "/activation/mac-addresses/text()", doc);
            // XPath yields "" rather than null for an absent element. unique-computer-ids is
            // therefore consulted only when mac-addresses is empty or missing.
            this.uniqueComputerIDs = (mac != null && !mac.isEmpty()) ? mac :
                xpath.evaluate(
                    "/activation/unique-computer-ids/text()", doc);

            this.country = xpath.evaluate(
                "/activation/country/text()", doc);

            try {
                // The activated date is required. A missing element gives "", which
                // DateFormat.parse rejects with ParseException. Text after a valid leading date is
                // ignored by this parse.
                this.activated = df.parse(xpath.evaluate(
                    "/activation/activated/text()", doc));
            } catch (ParseException ex) {
                throw new ActivationFileException(
                    "Failed to parse activation: invalid activated date", ex);
            }
            
            try {
                String tmp = xpath.evaluate(
                        "/activation/expiration-date/text()", doc);
                // An empty expiration-date means no expiry and is stored as null instead of being
                // parsed.
                this.expires = (tmp.isEmpty()) ? null : df.parse(tmp);
            } catch (ParseException ex) {
                throw new ActivationFileException(
                    "Failed to parse activation: invalid expires date", ex);
            }

            this.company = xpath.evaluate(
                "/activation/company/text()", doc);
            this.department = xpath.evaluate(
                "/activation/department/text()", doc);
            this.firstName = xpath.evaluate(
                "/activation/first-name/text()", doc);
            this.lastName = xpath.evaluate(
                "/activation/last-name/text()", doc);
            this.email = xpath.evaluate(
                "/activation/email/text()", doc);
            this.phone = xpath.evaluate(
                "/activation/phone/text()", doc);
            this.reference = xpath.evaluate(
                "/activation/reference/text()", doc);
            String productStr = xpath.evaluate(
                "/activation/product/text()", doc);
            // Falls back to "modeling-tool" when the product element is empty or absent.
            this.product = (productStr != null && !productStr.isEmpty())
                ? productStr : "modeling-tool";

        } catch (XPathExpressionException ex) {
            // seems like a real problem, not an Activation file problem
            throw new RuntimeException(ex);
        }
    }

    @Override
    public long getId() {
        return this.activationId;
    }

    @Override
    public String getLicenseKey() {
        // Returns the key's string form; getRssFeeds inserts this same value into its query URL.
        return this.licenseKey.toString();
    }

    @Override
    public String getVersion() {
        return this.version;
    }

    @Override
    public String getUsername() {
        return this.username;
    }

    @Override
    public String getUniqueComputerIdentifier() {
        return this.uniqueComputerIDs;
    }

    public Date getActivated() {
        return this.activated;
    }

    @Override
    public Date getExpires() {
        return this.expires;
    }

    @Override
    public String getFirstName() {
        return this.firstName;
    }

    @Override
    public String getLastName() {
        return this.lastName;
    }

    @Override
    public String getEmail() {
        return this.email;
    }

    @Override
    public String getPhone() {
        return this.phone;
    }

    @Override
    public String getCountry() {
        return this.country;
    }
    
    @Override
    public String getReference() {
        return this.reference;
    }

    /**
     * Every limit getter goes through this check, so the limits depend only on the key type, not
     * on the expiry date.
     */
    public boolean isDemoLicense() {
        return licenseKey.getType() == LicenseType.DEMO;
    }
    
    public int getRepositoryLimits() {
        // For example, a demo key gives 3 and any other type gives -1.
        return (isDemoLicense()) ? DEMO_REPOSITORY_LIMIT : DEMO_UNLIMITED;
    }
    
    public int getModelLimits() {
        return (isDemoLicense()) ? DEMO_MODEL_LIMIT : DEMO_UNLIMITED;
    }

    public int getSymbolLimits() {
        return (isDemoLicense()) ? DEMO_SYMBOL_LIMIT : DEMO_UNLIMITED;
    }

    @Override
    public String getCompany() {
        return company;
    }

    @Override
    public String getDepartment() {
        return department;
    }

    @Override
    public String getProduct() {
        return product;
    }
    
    /**
     * Makes a blocking HTTP request on every call and returns a list with at most one URL. Only
     * the first line of the response body is used.
     */
    public List<URL> getRssFeeds() throws MalformedURLException, IOException {
        List<URL> result = new ArrayList<>();
        String urlString = String.format(urlPattern, getLicenseKey());
        HttpURLConnection conn = 
            (HttpURLConnection) new URL(urlString).openConnection();
        conn.setRequestProperty("Content-type", "text/plain; charset=UTF-8");
        conn.setRequestProperty("Accept-Charset", "UTF-8");            
        // A non-OK status is only logged and execution carries on. For status codes of 400 and
        // above, HttpURLConnection.getInputStream then throws IOException to the caller.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            String msg = conn.getResponseMessage();
            Logger.getLogger(this.getClass().getName()).log(
                Level.WARNING, "Failed to get RSS feeds: " + msg);
        }
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
            // The trim applies only to the blank check. The untrimmed line is passed to URL, which
            // throws MalformedURLException for a malformed value. A null or blank first line
            // leaves the list empty.
            String rss = reader.readLine();
            if (rss != null && !rss.trim().isEmpty()) {
                result.add(new URL(rss));
            }
        } finally {
            // Disconnects after the body is read, or after a failure while reading it.
            conn.disconnect();
        }
        return result;
    }
}
