/*
 * Turns JNDI environment entries into injectable configuration: host URLs, server mode, feature
 * and account lists, rate-limit numbers and the extensions directory. Every lookup goes through
 * jndi, which tries the bare name and then the java:comp/env/ form, and yields an empty Optional
 * when neither is bound. Host URLs are wrapped in lambdas, so their lookup runs on each url() or
 * endpoint() call, while every other value is read once when its producer method runs. Missing or
 * unparsable numbers produce null, missing lists produce an empty list, and the two issuers are
 * fixed strings.
 */
package se.pelrabex.mt.backend.web.injection;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Produces;
import jakarta.enterprise.inject.spi.InjectionPoint;
import jakarta.inject.Named;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.naming.InitialContext;
import javax.naming.NamingException;

@ApplicationScoped
public class JndiProducer {

    @Produces
    public AsIssuer getAsIssuer(InjectionPoint ip) {
        // Fixed issuer string with no JNDI lookup, unlike the host producers below.
        return new AsIssuer("as.vendor.example");
    }

    @Produces
    public IdpIssuer getIdpIssuer(InjectionPoint ip) {
        return new IdpIssuer("idp.modeltool.example");
    }

    @Produces
    public IdpHost getIdpHost(InjectionPoint ip) {
        // The lambda defers the lookup, so a changed idpHost binding is seen by later url() calls;
        // when it is unbound the default URL is used.
        return () -> jndi("idpHost").orElse("https://idp.modeltool.example");
    }
    
    @Produces
    public AsHost getAsHost(InjectionPoint ip) {
        return () -> jndi("asHost").orElse("https://as.modeltool.example");
    }

    @Produces
    public PluginApiEndpoint getPluginRepoHost(InjectionPoint ip) {
        return () -> {
            String host = jndi("pluginRepoHost").orElse("https://plugins.modeltool.example");

            // remove trailing slash if present
            if (host.endsWith("/")) {
                host = host.substring(0, host.length() - 1);
            }
            
            return host + "/api/v1/plugins/";
        };
    }
    
    @Produces
    public ServerMode getServerMode(InjectionPoint ip) {
        // Any bound value other than exactly "false" (case-sensitive) means DEVELOPMENT, so
        // "False" or "no" select development mode; unbound means PRODUCTION.
        return jndi("devMode")
                .map(v -> "false".equals(v) ? ServerMode.PRODUCTION : ServerMode.DEVELOPMENT)
                .orElse(ServerMode.PRODUCTION);
    }

    @Produces
    @Named("serverFeatures")
    public List<ServerFeature> getServerFeatures(InjectionPoint ip) {
        // Entries are split on commas, trimmed and upper-cased, so " disable_auth" maps to
        // DISABLE_AUTH; one unknown entry makes the whole production fail through mapToEnum.
        return jndi("features")
                .map(v -> Arrays.stream(v.split(",")).map(String::trim).map(this::mapToEnum).collect(Collectors.toList()))
                .orElseGet(Collections::emptyList);
    }

    @Produces
    @Named("configAccounts")
    public List<String> getConfigAccounts(InjectionPoint ip) {
        // Comma-separated names are trimmed; order and duplicates are kept and blank entries are
        // not filtered.
        return jndi("configAccounts")
                .map(v -> Arrays.stream(v.split(",")).map(String::trim).collect(Collectors.toList()))
                .orElseGet(Collections::emptyList);
    }

    @Produces
    @Named("rateLimitForPeriod")
    public Integer getRateLimitForPeriod(InjectionPoint ip) {
        // A bound "100" gives 100; unbound, non-numeric, space-padded or out-of-int-range values
        // give null, so injection points must accept null.
        return jndi("rateLimitForPeriod").flatMap(this::parseInt).orElse(null);
    }

    @Produces
    @Named("rateLimitRefreshSeconds")
    public Integer getRateLimitRefreshSeconds(InjectionPoint ip) {
        return jndi("rateLimitRefreshSeconds").flatMap(this::parseInt).orElse(null);
    }

    @Produces
    @Named("rateLimitTimeoutMillis")
    public Long getRateLimitTimeoutMillis(InjectionPoint ip) {
        // Parsed as long so values beyond the int range are accepted; parse failures also yield
        // null.
        return jndi("rateLimitTimeoutMillis").flatMap(this::parseLong).orElse(null);
    }

    @Produces
    @Named("anonymousRateLimitForPeriod")
    public Integer getAnonymousRateLimitForPeriod(InjectionPoint ip) {
        return jndi("anonymousRateLimitForPeriod").flatMap(this::parseInt).orElse(null);
    }

    @Produces
    @Named("anonymousRateLimitRefreshSeconds")
    public Integer getAnonymousRateLimitRefreshSeconds(InjectionPoint ip) {
        return jndi("anonymousRateLimitRefreshSeconds").flatMap(this::parseInt).orElse(null);
    }

    @Produces
    @Named("anonymousRateLimitTimeoutMillis")
    public Long getAnonymousRateLimitTimeoutMillis(InjectionPoint ip) {
        return jndi("anonymousRateLimitTimeoutMillis").flatMap(this::parseLong).orElse(null);
    }

    @Produces
    @Named("rateLimiterCacheTtlSeconds")
    public Integer getRateLimiterCacheTtlSeconds(InjectionPoint ip) {
        return jndi("rateLimiterCacheTtlSeconds").flatMap(this::parseInt).orElse(null);
    }

    @Produces
    @Named("rateLimiterCacheMaxEntries")
    public Integer getRateLimiterCacheMaxEntries(InjectionPoint ip) {
        return jndi("rateLimiterCacheMaxEntries").flatMap(this::parseInt).orElse(null);
    }

    @Produces
    public ExtensionsDirectory getExtensionsDirectory(InjectionPoint ip) {
        // An explicit extensionsDirectory binding is used as given, with no existence check;
        // otherwise the default next to the working directory applies.
        Path path = jndi("extensionsDirectory")
                .map(Paths::get)
                .orElseGet(JndiProducer::getDefaultExtensionsDirectory);

        return new ExtensionsDirectory(path);
    }
    
    private static Path getDefaultExtensionsDirectory() {
        // The working directory is made absolute; with it at /srv/dom/config, the default becomes
        // /srv/dom/extensions.
        Path configDir = Paths.get("").toAbsolutePath();
        Path domainDir = configDir.getParent();

        // A working directory at the filesystem root has no parent, so a severe message is logged
        // and null is returned.
        if (domainDir == null) {
            Logger.getLogger(JndiProducer.class.getName())
                    .severe("Cannot determine default extensions directory from " + configDir);
            return null;
        }

        return domainDir.resolve("extensions");
    }

    /**
     * A plain-name lookup that throws or finds a null value falls through to java:comp/env/ plus
     * the name; a second failure counts as unbound.
     */
    private Optional<String> jndi(String jndiName) {
        try {
            Optional<String> direct = lookupJndiValue(jndiName);
            if (direct.isPresent()) {
                return direct;
            }
        } catch (NamingException ex) {
            // not bound under the plain name; try the prefixed form below
        }

        try {
            return lookupJndiValue("java:comp/env/" + jndiName);
        } catch (NamingException ex) {
            return Optional.empty();
        }
    }

    private Optional<String> lookupJndiValue(String jndiName) throws NamingException {
        // A new InitialContext is created and closed per lookup. Non-string bound values become
        // strings via String.valueOf.
        InitialContext context = new InitialContext();
        try {
            Object value = context.lookup(jndiName);
            return Optional.ofNullable(value)
                    .map(String::valueOf);
        } finally {
            context.close();
        }
    }

    private ServerFeature mapToEnum(String value) {
        try {
            // Upper-casing makes matching case-insensitive; valueOf's IllegalArgumentException is
            // rewrapped with the offending entry in the message.
            return ServerFeature.valueOf(value.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Invalid enum value: " + value, e);
        }
    }

    private Optional<Integer> parseInt(String value) {
        try {
            // Integer.parseInt does not trim, so only an optional sign followed by digits parses.
            return Optional.of(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    private Optional<Long> parseLong(String value) {
        try {
            return Optional.of(Long.parseLong(value));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }
}
