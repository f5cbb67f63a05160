/*
 * Chooses once, when the class loads, between enabled and disabled metrics from the JNDI entry
 * storeMetrics, and hands that single instance to every injection point.
 */
package se.pelrabex.mt.web.beans.store.monitor;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Produces;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import static java.lang.Boolean.TRUE;

/**
 * Produces an instance of StoreMetrics based on stats being enabled or not
 */
@ApplicationScoped
public class StoreMetricsProducer {
    
    private static StoreMetrics metrics;
    
    static {
        try {
            // Only a Boolean true enables collection; a false or missing value, or a failed
            // lookup, yields the disabled stub.
            Boolean enabled = (Boolean) new InitialContext().lookup("storeMetrics");
            metrics = TRUE.equals(enabled)
                ? new StoreMetricsEnabled() : new StoreMetricsDisabled();
        } catch (NamingException ex) {
            metrics = new StoreMetricsDisabled();
        }
    }
    
    @Produces
    public StoreMetrics getMetrics() {
        return  metrics;
    }

}
