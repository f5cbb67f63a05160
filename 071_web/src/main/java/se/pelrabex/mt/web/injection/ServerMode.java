package se.pelrabex.mt.web.injection;

/**
 * Current mode  of the application.
 */
public enum ServerMode {
    
    /**
     * JndiProducer yields DEVELOPMENT for any devMode value other than "false".
     */
    PRODUCTION, DEVELOPMENT;

}
