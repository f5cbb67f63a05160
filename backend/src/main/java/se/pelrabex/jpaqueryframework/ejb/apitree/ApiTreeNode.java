package se.pelrabex.jpaqueryframework.ejb.apitree;

import java.util.Optional;

import se.pelrabex.jpaqueryframework.ejb.ApiResource;

/**
 * A node of the resource tree: a resource and the resources nested below it.
 */
public interface ApiTreeNode {

    String getName();

    ApiResource getApiResource();

    Optional<ApiTreeNode> getChildBy(String name);
}
