/*
 * Creates one QueryBean per application from the persistence unit's EntityManager and the injected
 * ApiResourceProvider and AccessBean, and hands that same instance to every injection point.
 */
package se.pelrabex.mt.backend.web.injection;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Produces;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import se.pelrabex.jpaqueryframework.ejb.ApiResourceProvider;
import se.pelrabex.jpaqueryframework.ejb.QueryBean;
import se.pelrabex.mt.backend.ejb.beans.AccessBean;

@ApplicationScoped
public class QueryBeanProducer {

    @PersistenceContext(unitName = "mt-backend")
    EntityManager em;

    @Inject
    private ApiResourceProvider apiResourceProvider;

    @Inject
    private AccessBean accessBean;

    private QueryBean queryBean;

    @Produces
    public QueryBean getQueryBean() {
        return queryBean;
    }
    
    @PostConstruct
    public void init() {
        // Built in @PostConstruct because field injection, including the persistence context, is
        // complete only after construction.
        queryBean = new QueryBean(em, apiResourceProvider, accessBean);
    }

}
