/*
 * Supplies the plugin API endpoint URL, rebuilt from JNDI by the producer on each endpoint() call.
 */
package se.pelrabex.mt.backend.web.injection;

@FunctionalInterface
public interface PluginApiEndpoint {
    String endpoint();
}
