package se.pelrabex.mt.server;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Produces;
import jakarta.enterprise.inject.spi.InjectionPoint;

import java.util.logging.Logger;

/**
 * Produces the java.util.logging Logger that the web apps inject with @Inject, named after the
 * class it is injected into.
 */
@ApplicationScoped
public class LoggerProducer {

    @Produces
    public Logger getLogger(InjectionPoint ip) {
        String name = (ip.getMember() != null)
                ? ip.getMember().getDeclaringClass().getName()
                : Logger.GLOBAL_LOGGER_NAME;
        return Logger.getLogger(name);
    }
}
