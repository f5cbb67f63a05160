/*
 * Request filter that copies the caller's identity into the injected RequestInfo: the principal
 * name when there is one, the Roles.all() entries the SecurityContext confirms, and the raw
 * PERMISSION_GROUP_HEADER value. Request filters run in ascending priority order, so its
 * AUTHENTICATION priority runs it before RateLimitFilter.
 */
package se.pelrabex.mt.backend.web.filter;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.ext.Provider;

import java.security.Principal;
import java.util.Objects;
import java.util.stream.Collectors;

import se.pelrabex.mt.backend.ejb.beans.RequestInfo;
import se.pelrabex.mt.backend.web.auth.Roles;

@Provider
@Priority(Priorities.AUTHENTICATION)
public class PermissionFilter implements ContainerRequestFilter {

    public static final String PERMISSION_GROUP_HEADER = "2c8-Permission-Group";

    @Inject
    RequestInfo requestInfo;

    @SuppressWarnings("CdiInjectionPointsInspection")
    @Context
    SecurityContext securityContext;

    @Override
    public void filter(final ContainerRequestContext req) {

        Principal principal = this.securityContext.getUserPrincipal();
        // With no principal, setUserId is not called at all.
        if (Objects.nonNull(principal)) {
            requestInfo.setUserId(principal.getName());
        }

        requestInfo.setRoles(
                Roles.all()
                        .stream()
                        .filter(securityContext::isUserInRole)
                        .collect(Collectors.toUnmodifiableSet())
        );

        // getHeaderString returns null when the header is absent, so the stored permission group
        // can be null.
        requestInfo.setPermissionGroup(req.getHeaderString(PERMISSION_GROUP_HEADER));
    }
}
