package se.pelrabex.mt.web.injection;

/**
 * Injection-qualifier for host URL for the plugin repo.
 */
@FunctionalInterface
public interface PluginRepoHost {
    
    /**
     * JndiProducer's implementation reads JNDI again on every call.
     */
    String url();

}
