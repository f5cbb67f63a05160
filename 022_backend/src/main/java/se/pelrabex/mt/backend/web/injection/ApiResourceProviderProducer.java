/*
 * Builds one ApiResourceProvider at deployment for the resources package, registers it with
 * EndpointQueryOptions, and exposes that same instance for injection.
 */
package se.pelrabex.mt.backend.web.injection;

import jakarta.annotation.PostConstruct;
import jakarta.ejb.Singleton;
import jakarta.ejb.Startup;
import jakarta.enterprise.inject.Produces;

import se.pelrabex.jpaqueryframework.ejb.ApiResourceProvider;
import se.pelrabex.jpaqueryframework.ejb.DefaultApiResourceProvider;
import se.pelrabex.mt.backend.web.EndpointQueryOptions;

@Singleton
@Startup
public class ApiResourceProviderProducer {
    private ApiResourceProvider resourceProvider;

    @Produces
    public ApiResourceProvider getProvider() {
        return resourceProvider;
    }
    
    @PostConstruct
    public void init() {
        resourceProvider = new DefaultApiResourceProvider("se.pelrabex.mt.backend.web.resources");
        // Passing the field here means EndpointQueryOptions shares the very instance that
        // getProvider returns.
        EndpointQueryOptions.initialize(resourceProvider);
    }
}
