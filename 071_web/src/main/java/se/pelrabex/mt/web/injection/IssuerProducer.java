/*
 * Supplies the AS and IdP issuer beans with fixed issuer names, whatever the injection point.
 */
package se.pelrabex.mt.web.injection;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Produces;
import jakarta.enterprise.inject.spi.InjectionPoint;
import jakarta.inject.Inject;

import java.util.logging.Logger;

/**
 * Produces issuers for various parts of the system.
 */
@ApplicationScoped
public class IssuerProducer {
    
    @Inject
    private Logger LOG;

    @Produces
    public AsIssuer getAsIssuer(InjectionPoint ip) {
        // Each injection gets a new instance built from the same constant name.
        return new AsIssuer("as.vendor.example");
    }
    
    @Produces
    public IdpIssuer getIdpIssuer(InjectionPoint ip) {
        return new IdpIssuer("idp.vendor.example");
    }
    
}
