/*
 * Checks the TLS certificate of an HTTPS server at most once per host:port in each JVM run, and
 * reports its expiry to a remote endpoint. checkAndReport connects, records the host in a static
 * set guarded by SHARED_LOCK, reads the server certificates and hands them to a ReporterWorker on
 * a new thread. The connection is closed in a finally block. The worker takes the first non-CA
 * X509 certificate and skips it if a properties file in the settings directory already maps that
 * host to the same SHA-256 thumbprint. Otherwise it PUTs the certificate as JSON and records the
 * thumbprint on HTTP 200, so each certificate is reported once across runs until it changes.
 */
package se.pelrabex.mt.store.connection;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

public class CertificateExpirationReporter {
    private static final Logger LOG = Logger.getLogger(CertificateExpirationReporter.class.getName());
    /**
     * Guards both the in-memory host set and the read-modify-write of the cache file.
     */
    private static final Object SHARED_LOCK = new Object();
    /**
     * Lives for the whole JVM and entries are never removed. Once a host is added it is not
     * checked again in this process, even if the later report fails.
     */
    private static final Set<String> REPORTED_HOSTNAMES = new HashSet<>();

    /**
     * Returns without throwing in every case. A non-HTTPS URL or a failed connection returns
     * before the host is recorded, so a later call can try again.
     */
    public void checkAndReport(final String serverId, String url, final Supplier<String> bearerToken) {

        HttpsURLConnection connection = openConnection(url);
        if (connection == null) {
            return;
        }

        // The key is "host" or "host:port", for example "example.org:8443", so different ports on
        // one host are tracked separately.
        String hostname = getHostname(connection);

        // check if we've already done a check this session. If not return true
        if (!addReportedHostname(hostname)) {
            connection.disconnect();
            return;
        }

        try {
            // The certificates are read after openConnection forced the handshake with
            // getResponseCode, and before the disconnect in finally. The worker therefore never
            // touches the connection.
            List<Certificate> certificates = Arrays.asList(connection.getServerCertificates());

            ReporterWorker worker = new ReporterWorker(serverId, bearerToken, hostname, certificates);
            // Reporting runs on its own thread so the caller does not wait for the PUT or the file
            // I/O.
            new Thread(worker, "Certificate expiration reporter").start();
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to check certificate expiration date", ex);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns null for a URL that does not yield an HttpsURLConnection. Any exception, including a
     * malformed URL or a failed connect, is logged and also gives null.
     */
    private HttpsURLConnection openConnection(String url) {
        try {
            URLConnection conn = new URL(url).openConnection();
            if (!(conn instanceof HttpsURLConnection)) {
                return null;
            }
            
            // open the connection so that server certificates are ready. Request response code just to 
            // make sure that a connection is actually made and that we're not just waiting for it.
            ((HttpsURLConnection) conn).getResponseCode();
            
            return (HttpsURLConnection) conn;
        }
        catch (Exception ex) {
            LOG.log(Level.WARNING, "Certificate expiration checker could not connect", ex);
            return null;
        }
    }

    private static boolean addReportedHostname(String hostname) {
        synchronized (SHARED_LOCK) {
            return REPORTED_HOSTNAMES.add(hostname);
        }
    }

    private static String getHostname(URLConnection connection) {
        URL url = connection.getURL();
        String host = url.getHost();
        int port = url.getPort();
        // URL.getPort() is -1 when the URL has no explicit port, so the default port is left out
        // of the key.
        return port > -1 ? host + ":" + port : host;
    }

    private static class ReporterWorker implements Runnable {
        private final Supplier<String> bearerToken;
        private final String hostname;
        private final List<Certificate> certificates;
        private final String serverId;

        public ReporterWorker(String serverId, Supplier<String> bearerToken, String hostname, List<Certificate> certificates) {
            this.bearerToken = bearerToken;
            this.hostname = hostname;
            this.certificates = certificates;
            this.serverId = serverId;
        }

        @Override
        public void run() {
            // Catches Throwable so that any failure, including the missing settings property, only
            // logs a warning and never escapes the thread.
            try {
                CertificateEntry entry = getCertificate();
                // A null entry means the chain held no end-entity X509 certificate, so there is
                // nothing to report.
                if (entry == null || isPermanentlyReported(entry)) {
                    return;
                }

                report(entry);
            } catch (Throwable ex) {
                LOG.log(Level.WARNING, "Failed to report certificate expiration", ex);
            }
        }

        /**
         * The bearer token is fetched from the supplier at send time. The cache is written only on
         * 200, so any other status means the certificate is sent again in a later run. I/O
         * exceptions from writing or reading the response propagate to run().
         */
        private void report(CertificateEntry entry) throws IOException {
            String reportURL = getReportURL();
            String json = entry.toJSON().toString();
            LOG.info("Sending reminder about certificate expiration: "+json);
            
            URL syncUrl = new URL(reportURL);
            HttpURLConnection conn = (HttpURLConnection)syncUrl.openConnection();
            conn.setUseCaches(false);
            conn.setDefaultUseCaches(false);
            conn.setDoOutput(true);
            conn.setRequestMethod("PUT");
            conn.setRequestProperty("Authorization", "Bearer "+bearerToken.get());
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setInstanceFollowRedirects(true);

            try {
                try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8))) {
                    writer.write(json);
                }

                int response = conn.getResponseCode();
                if (response == 200) {
                    writePermanentlyReported(entry);
                } else {
                    LOG.warning("Certificate expiration reporter failed to report certificate, server response code: " + response+" "+reportURL);
                }
            } finally {
                conn.disconnect();
            }
        }

        /**
         * Chooses the base host by the prefix of the se.pelrabex.idpHost property. An unset
         * property or an unknown prefix keeps the default base, and an unknown prefix is logged.
         * For example, serverId "42" gives base +
         * "/portal/api/v2/customer/servers/42/ssl-certificate".
         */
        private String getReportURL() {
            String hostname = "https://lic.vendor.example";
            String customIdp = System.getProperty("se.pelrabex.idpHost");
            if (customIdp != null) {
                if (customIdp.startsWith("https://idp.vendor.example")) {
                    hostname = "https://lic.vendor.example";
                } else if (customIdp.startsWith("https://idp.dev.vendor.example")) {
                    hostname = "https://lic.dev.vendor.example";
                } else if (customIdp.startsWith("https://idp.stage.vendor.example")) {
                    hostname = "https://lic.stage.vendor.example";
                } else if (customIdp.startsWith("https://idp.labs.vendor.example")) {
                    hostname = "https://lic.labs.vendor.example";
                } else if (customIdp.startsWith("https://idp.demo.vendor.example")) {
                    hostname = "https://lic.demo.vendor.example";
                } else if (customIdp.startsWith("https://idp.test.vendor.example")) {
                    hostname = "https://lic.test.vendor.example";
                } else {
                    LOG.warning("Could not figure out where to report certificate expirations to, system property se.pelrabex.idpHost='" + customIdp + "'");
                }
            }
            return hostname + "/portal/api/v2/customer/servers/" + serverId + "/ssl-certificate";
        }

        private boolean isPermanentlyReported(CertificateEntry entry) {
            Properties cache = getPermanentlyReportedCache();
            // The cache is reloaded from disk on every check. A renewed certificate has a
            // different thumbprint for the same host, so it counts as not reported.
            String existingThumbprint = cache.getProperty(entry.hostname);
            if (existingThumbprint == null) {
                return false;
            }

            return existingThumbprint.equals(entry.thumbprintSHA256);
        }

        private void writePermanentlyReported(CertificateEntry entry) {
            // Reloads, updates and rewrites the whole file under the lock. Concurrent workers for
            // different hosts in this JVM therefore do not overwrite each other's entries.
            synchronized (SHARED_LOCK) {
                Properties cache = getPermanentlyReportedCache();
                cache.setProperty(entry.hostname, entry.thumbprintSHA256);
                try (BufferedWriter writer = Files.newBufferedWriter(getReportedCacheFile())) {
                    cache.store(writer, "Seen certificates, hostname -> SHA256 thumbprints");
                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, "Failed to write cache file for certificate expiration dates", ex);
                }
            }
        }

        /**
         * A missing or unreadable file, or an unset settings property, gives empty properties, so
         * no certificate counts as reported.
         */
        private Properties getPermanentlyReportedCache() {
            Properties properties = new Properties();
            try {
                Path file = getReportedCacheFile();
                if (Files.exists(file)) {
                    try (BufferedReader reader = Files.newBufferedReader(file)) {
                        properties.load(reader);
                    }
                }
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Failed to load cache file for certificate expiration dates", ex);
            }
            return properties;
        }

        /**
         * Throws when the settings property is unset. Both callers catch this: reading then yields
         * empty properties, and writing logs it as SEVERE.
         */
        private Path getReportedCacheFile() {
            String settings = System.getProperty("2c8.appdata.settings");
            if (settings == null) {
                throw new RuntimeException("No system property for '2c8.appdata.settings' found");
            }

            return Paths.get(settings).resolve("cert-expires.properties");
        }

        /**
         * Walks the chain in the order the connection returned it and stops at the first
         * certificate that yields an entry. Non-X509 certificates are ignored.
         */
        private CertificateEntry getCertificate() {
            for (Certificate cert : certificates) {
                if (cert instanceof X509Certificate) {
                    CertificateEntry entry = getCertificate((X509Certificate)cert);
                    if (entry != null) {
                        return entry;
                    }
                }
            }
            return null;
        }

        private CertificateEntry getCertificate(X509Certificate certificate) {
            // getBasicConstraints is -1 only for non-CA certificates. CA certificates return their
            // path length (0 or more) and are skipped, so only the end-entity certificate is
            // reported.
            if (certificate.getBasicConstraints() > -1) {
                return null;
            }

            // The expiry is converted to a UTC offset, so the JSON timestamp always carries a Z
            // zone.
            return new CertificateEntry(hostname, certificate.getSubjectX500Principal().getName(),
                    getThumbprint(certificate), OffsetDateTime.ofInstant(certificate.getNotAfter().toInstant(), ZoneOffset.UTC));
        }

        /**
         * Hashes the DER encoding with SHA-256, which is 32 bytes and therefore 64 uppercase hex
         * characters.
         */
        private static String getThumbprint(X509Certificate cert) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(cert.getEncoded());
                return bytesToHex(md.digest());
            }
            catch (Exception ex) {
                throw new RuntimeException("Failed to convert thumbprint", ex);
            }
        }

        private final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
        /**
         * Each byte becomes two characters, high nibble first. For example, byte -85 masks to
         * v=171, v>>>4=10 gives 'A' and v&0x0F=11 gives 'B'. Without & 0xFF, a negative byte would
         * sign-extend and index out of range.
         */
        public static String bytesToHex(byte[] bytes) {
            char[] hexChars = new char[bytes.length * 2];
            for ( int j = 0; j < bytes.length; j++ ) {
                int v = bytes[j] & 0xFF;
                hexChars[j * 2] = HEX_ARRAY[v >>> 4];
                hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
            }
            return new String(hexChars);
        }
    }

    /**
     * An immutable value that carries what is reported. hostname and thumbprintSHA256 also serve
     * as the cache key and value.
     */
    private static class CertificateEntry {
        private final String hostname;
        private final String subject;
        private final String thumbprintSHA256;
        private final OffsetDateTime expires;

        public CertificateEntry(String hostname, String subject, String thumbprintSHA256, OffsetDateTime expires) {
            this.hostname = hostname;
            this.subject = subject;
            this.thumbprintSHA256 = thumbprintSHA256;
            this.expires = expires;
        }

        @Override
        public String toString() {
            return "CertificateEntry{" + "hostname='" + hostname + '\'' + ", subject='" + subject + '\'' + ", thumbprintSHA256='" + thumbprintSHA256 + '\'' + ", expires=" + expires + '}';
        }
        /**
         * Builds the PUT body with the four fields, with expires in ISO date-time form including
         * its offset. Json's builder rejects a null value, so every field must be set.
         */
        public JsonObject toJSON() {
            return Json.createObjectBuilder()
                    .add("hostname", hostname)
                    .add("subject", subject)
                    .add("thumbprintSHA256", thumbprintSHA256)
                    .add("expires", expires.format(DateTimeFormatter.ISO_DATE_TIME))
                    .build();
        }
    }
}
