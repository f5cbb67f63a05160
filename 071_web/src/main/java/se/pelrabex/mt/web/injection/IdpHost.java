package se.pelrabex.mt.web.injection;

/**
 * Injection-qualifier for host URL for the IdP.
 */
@FunctionalInterface
public interface IdpHost {
    
    /**
     * JndiProducer's implementation reads JNDI again on every call.
     */
    String url();

}
