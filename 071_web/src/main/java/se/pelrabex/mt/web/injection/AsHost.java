package se.pelrabex.mt.web.injection;

/**
 * Injection-qualifier for host URL for the AS.
 */
@FunctionalInterface
public interface AsHost {

    /**
     * JndiProducer's implementation reads JNDI again on every call.
     */
    String url();

}
