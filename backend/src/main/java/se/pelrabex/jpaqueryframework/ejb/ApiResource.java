package se.pelrabex.jpaqueryframework.ejb;

import java.util.List;

import se.pelrabex.jpaqueryframework.ejb.restrictions.SecurityRestriction;

/**
 * A resource that the query bean can list and look up.
 */
public interface ApiResource {

    /**
     * The node name of the resource, as used in query paths and in "NODE_" aliases.
     */
    String getName();

    QueryValidationResult validateProjection(Projection projection);

    /**
     * Checks a dotted selection path against the attributes of the resource, ignoring case.
     */
    QueryValidationResult validateSelectionAttribute(String path);

    boolean hasCustomQueryParam(String name);

    /**
     * The path that lists are sorted by when the request names none; null for id order.
     */
    String getDefaultSortAttribute();

    /**
     * The rows a caller who is not an administrator may read; null when the resource has no
     * restriction.
     */
    SecurityRestriction getSecurityRestrictions(String userId, List<String> groups);

    /**
     * The joins that the paths of {@link #getSecurityRestrictions} refer to.
     */
    List<ResourceAttribute<?, ?>> getSecurityJoins(boolean useGroups);
}
