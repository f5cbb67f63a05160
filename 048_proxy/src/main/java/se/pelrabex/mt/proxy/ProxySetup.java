/*
 * Configures JVM-wide proxy use through system properties. initialize turns on OS proxy lookup and
 * clears the JDK's proxy authentication-scheme deny lists. install fills each http.proxy* property
 * from ProxySettings only when it is unset, copies the final value to the matching https.* key,
 * and keeps the user and password in static fields. installAuthenticator later reads those fields
 * to register a default Authenticator that answers proxy challenges, so it must run after install.
 * install ends by logging the resulting properties and the proxies chosen for a sample HTTPS
 * address.
 */
package se.pelrabex.mt.proxy;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class ProxySetup {

    /**
     * Shared by install, which sets both only when a user and a password are known, and the
     * authenticator path, which reads them; both stay null until then.
     */
    private static String proxyUsername;
    private static String proxyPassword;

    /**
     * Initializes proxy properties.
     */
    public static void initialize() {

        // An existing value, for example one passed as a -D command-line flag, is left untouched;
        // only an unset property is switched on.
        if (System.getProperty("java.net.useSystemProxies", null) == null) {
            System.setProperty("java.net.useSystemProxies", "true");
            Logger.getLogger(ProxySetup.class.getName()).log(
                    Level.INFO, "Setting java.net.useSystemProxies=true");
        } else {
            Logger.getLogger(ProxySetup.class.getName()).log(
                    Level.INFO, "java.net.useSystemProxies was already set");
        }

        // Empty lists mean no authentication scheme, Basic included, is excluded for HTTPS tunnels
        // or plain proxying, so the stored credentials can be offered.
        System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
        System.setProperty("jdk.http.auth.proxying.disabledSchemes", "");

    }

    /**
     * Registers JVM proxy properties based on system properties.
     *
     */
    public static void install() {
        install(null);
    }

    /**
     * Registers JVM proxy properties based on configuration and system properties.
     *
     * @param settings proxy configuration, may be null
     */
    public static void install(ProxySettings settings) {

        // A null settings object counts as disabled, so the settings getters below are reached
        // only when settings is non-null and enabled.
        boolean proxyEnabled = (settings != null) ? settings.isProxyEnabled() : false;
        if (proxyEnabled) {
            Logger.getLogger(ProxySetup.class.getName()).log(
                    Level.INFO, "Proxy is enabled in configuration");
        } else {
            Logger.getLogger(ProxySetup.class.getName()).log(
                    Level.INFO, "Proxy is disabled in configuration");
        }

        // HTTP proxy hostname
        String host = System.getProperty("http.proxyHost");
        // System properties win over configuration: the configured host is used only when none is
        // set, and a null or empty configured host sets nothing.
        if ((host == null) && (proxyEnabled == true)) {
            host = settings.getProxyHost();
            if ((host != null) && !host.isEmpty()) {
                System.setProperty("http.proxyHost", host);
                Logger.getLogger(ProxySetup.class.getName()).log(
                        Level.INFO, String.format("Setting http.proxyHost=%s", host));
            }
        }

        // Re-read so the value is copied to the HTTPS key whichever source supplied it; for
        // example, a configured host gw with no -D flag ends with both http.proxyHost and
        // https.proxyHost equal to gw.
        host = System.getProperty("http.proxyHost", null);
        if (host != null) {
            System.setProperty("https.proxyHost", host);
            Logger.getLogger(ProxySetup.class.getName()).log(
                    Level.INFO, String.format("Setting https.proxyHost=%s", host));
        }

        // HTTP proxy port number
        String port = System.getProperty("http.proxyPort");
        if ((port == null) && (proxyEnabled == true)) {
            port = settings.getProxyPort();
            if ((port != null) && !port.isEmpty()) {
                System.setProperty("http.proxyPort", port);
                Logger.getLogger(ProxySetup.class.getName()).log(
                        Level.INFO, String.format("Setting http.proxyPort=%s", port));
            }
        }

        // The port stays a string and is copied as given, with no numeric check.
        port = System.getProperty("http.proxyPort");
        if (port != null) {
            System.setProperty("https.proxyPort", port);
            Logger.getLogger(ProxySetup.class.getName()).log(
                    Level.INFO, String.format("Setting https.proxyPort=%s", port));
        }

        // HTTP proxy username
        String user = System.getProperty("http.proxyUser");
        if ((user == null) && (proxyEnabled == true)) {
            user = settings.getProxyUser();
            // Unlike host and port, an empty user or password is accepted and stored.
            if (user != null) {
                System.setProperty("http.proxyUser", user);
                Logger.getLogger(ProxySetup.class.getName()).log(
                        Level.INFO, String.format("Setting http.proxyUser=%s", user));
            }
        }

        user = System.getProperty("http.proxyUser");
        if (user != null) {
            System.setProperty("https.proxyUser", user);
            Logger.getLogger(ProxySetup.class.getName()).log(
                    Level.INFO, String.format("Setting https.proxyUser=%s", user));
        }

        // HTTP proxy user password
        String pass = System.getProperty("http.proxyPassword");
        if ((pass == null) && (proxyEnabled == true)) {
            pass = settings.getProxyPassword();
            if (pass != null) {
                System.setProperty("http.proxyPassword", pass);
                Logger.getLogger(ProxySetup.class.getName()).log(
                        Level.INFO, "Setting http.proxyPassword=*****");
            }
        }

        pass = System.getProperty("http.proxyPassword");
        if (pass != null) {
            System.setProperty("https.proxyPassword", pass);
            Logger.getLogger(ProxySetup.class.getName()).log(
                    Level.INFO, "Setting https.proxyPassword=*****");
        }

        // Store the credentials used by the proxy authenticator
        if ((user != null) && (pass != null)) {
            Logger.getLogger(ProxySetup.class.getName()).log(
                    Level.INFO, "Setting default authenticator for proxy authentication");
            // user and pass now hold the final http.* values, from flags or configuration; if
            // either is missing, credentials stored by an earlier call are kept.
            proxyUsername = user;
            proxyPassword = pass;
        }

        // HTTP proxy bypass hosts
        String nonProxyHosts = System.getProperty("http.nonProxyHosts", null);
        // Bypass hosts follow the same rule: flags first, then a non-empty configured value.
        if ((nonProxyHosts == null) && (proxyEnabled == true)) {
            nonProxyHosts = settings.getNonProxyHosts();
            if ((nonProxyHosts != null) && !nonProxyHosts.isEmpty()) {
                System.setProperty("http.nonProxyHosts", nonProxyHosts);
                Logger.getLogger(ProxySetup.class.getName()).log(
                        Level.INFO, String.format("Setting http.nonProxyHosts=%s", nonProxyHosts));
            }
        }

        nonProxyHosts = System.getProperty("http.nonProxyHosts", null);
        if (nonProxyHosts != null) {
            System.setProperty("https.nonProxyHosts", nonProxyHosts);
            Logger.getLogger(ProxySetup.class.getName()).log(
                    Level.INFO, String.format("Setting https.nonProxyHosts=%s", nonProxyHosts));
        }

        logProxySettings();
    }

    /**
     * Gets proxy authentication.
     *
     * @param requestorType type of requester
     * @param requestingProtocol requested protocol
     * @param requestingHost requested host
     * @param requestingPort requested port
     * @return authentication for proxy authentication requests or null if requestor type does not match
     */
    public static PasswordAuthentication getProxyAuthentication(
            Authenticator.RequestorType requestorType, String requestingProtocol, String requestingHost, int requestingPort) {

        // Only proxy challenges are answered; server challenges get null, so no credentials are
        // offered to them.
        if (requestorType == Authenticator.RequestorType.PROXY) {
            return new PasswordAuthentication(proxyUsername, proxyPassword.toCharArray());
        } else {
            return null;
        }
    }

    /**
     * Registers a JVM-wide default Authenticator only when install has stored both credentials;
     * otherwise it does nothing and any existing default stays in place.
     */
    public static void installAuthenticator() {

        if ((proxyPassword != null) && (proxyUsername != null)) {
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // Forwards the request details so the answer comes from the same static
                    // credentials as direct calls.
                    return getProxyAuthentication(getRequestorType(), getRequestingProtocol(),
                            getRequestingHost(), getRequestingPort());
                }
            });
        }
    }

    private static void logProxySettings() {

        // %25s right-justifies the key in a 25-character column, so the eight-letter Property
        // header is printed after 17 spaces, followed by the bar and the value.
        String template = "%25s | %s%n";

        List<String> publicProperties = Arrays.asList(
                "java.net.useSystemProxies",
                "http.proxyHost", "http.proxyPort", "http.proxyUser", "http.nonProxyHosts",
                "https.proxyHost", "https.proxyPort", "https.proxyUser", "https.nonProxyHosts"
        );

        List<String> privateProperties = Arrays.asList(
                "http.proxyPassword", "https.proxyPassword"
        );

        StringBuilder builder = new StringBuilder();
        builder.append(String.format(template, "Property", "Value"));
        publicProperties.forEach(key -> {
            // Unset public properties show as a dash.
            builder.append(String.format(template, key, System.getProperty(key, "-")));
        });

        privateProperties.forEach(key -> {
            // Passwords are masked: the table shows only whether one is set.
            builder.append(String.format(template, key, (System.getProperty(key, null) == null) ? "-" : "*****"));
        });

        Logger.getLogger(ProxySetup.class.getName()).log(
                Level.INFO, "Proxy settings\n{0}", builder);

        try {
            // A fixed HTTPS address is passed to the default ProxySelector, which applies the
            // properties above and, with useSystemProxies on, the OS settings, to log which
            // proxies a real connection would use.
            URI url = new URI("https://idp.vendor.example");
            ProxySelector selector = ProxySelector.getDefault();
            List<Proxy> proxies = selector.select(url);
            if ((proxies != null) && !proxies.isEmpty()) {
                String list = proxies.stream().map(Proxy::toString).collect(Collectors.joining(", "));
                Logger.getLogger(ProxySetup.class.getName()).log(
                        Level.INFO, "Connecting to https://idp.vendor.example will use proxies: {0}", list);
            } else {
                Logger.getLogger(ProxySetup.class.getName()).log(
                        Level.INFO, "Connections to https://idp.vendor.example will not use any proxy");
            }
        } catch (Exception ex) {
            // Any failure, such as a malformed URI or a selector error, is only logged, so install
            // never fails because of this diagnostic.
            Logger.getLogger(ProxySetup.class.getName()).log(Level.SEVERE, "Failed to inspect proxy settings", ex);
        }
    }
}
