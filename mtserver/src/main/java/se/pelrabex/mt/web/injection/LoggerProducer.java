package se.pelrabex.mt.web.injection;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Produces;
import jakarta.enterprise.inject.spi.InjectionPoint;

import java.util.logging.Logger;

/**
 * Produces the java.util.logging Logger injected with @Inject, named after the class it is
 * injected into.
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
