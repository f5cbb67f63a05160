/*
 * Supplies configuration beans from JNDI entries, each falling back to a built-in default when the
 * lookup fails. Host beans are lambdas that repeat the lookup on every url() call, while server
 * mode and extensions directory are resolved when the bean is produced.
 */
package se.pelrabex.mt.web.injection;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Produces;
import jakarta.enterprise.inject.spi.InjectionPoint;
import jakarta.inject.Inject;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import static se.pelrabex.mt.web.injection.ServerMode.DEVELOPMENT;
import static se.pelrabex.mt.web.injection.ServerMode.PRODUCTION;

/**
 * Injects beans defined in JNDI
 */
@ApplicationScoped
public class JndiProducer {
    
    @Inject
    private Logger LOG;

    @Produces
    public IdpHost getIdpHost(InjectionPoint ip) {
        // The lookup runs when url() is called, not when the bean is produced, so a changed JNDI
        // entry is seen on the next call.
        return () -> jndi("idpHost").orElse("https://idp.vendor.example");
    }
    
    @Produces
    public AsHost getAsHost(InjectionPoint ip) {
        return () -> jndi("asHost").orElse("https://as.vendor.example");
    }
    
    @Produces
    public PluginRepoHost getPluginRepoHost(InjectionPoint ip) {
        return () -> jndi("pluginRepoHost").orElse("https://plugins.vendor.example");
    }
    
    @Produces
    public ServerMode getServerMode(InjectionPoint ip) {
        // Only the exact string "false" selects PRODUCTION; any other value, such as "true" or
        // "no", selects DEVELOPMENT, and a missing entry selects PRODUCTION.
        return jndi("devMode")
            .map((value) -> "false".equals(value)
                ? PRODUCTION : DEVELOPMENT)
            .orElse(PRODUCTION);
    }
    
    @Produces
    public ExtensionsDirectory getExtensionsDirectory(InjectionPoint ip) {
        Path path = jndi("extensionsDirectory")
            .map(value -> Paths.get(value))
            .orElseGet(JndiProducer::getDefaultExtensionsDirectory);
        return new ExtensionsDirectory(path);
    }

    private static Path getDefaultExtensionsDirectory() {
        // Defaults to an extensions folder beside the working directory: a working directory of
        // /srv/domain/config gives /srv/domain/extensions, and a root working directory has no
        // parent, so it is used itself.
        Path configDir = Paths.get("").toAbsolutePath();
        Path domainDir = Optional.ofNullable(configDir.getParent()).orElse(configDir);
        return domainDir.resolve("extensions");
    }
    
    private Optional<String> jndi(String jndiName) {
        try {
            // The value is cast to String, so the entry must be bound as a string.
            return Optional.of((String) new InitialContext().lookup(jndiName));
        } catch (NamingException ex) {
            return Optional.empty();
        }
    }
    
}
