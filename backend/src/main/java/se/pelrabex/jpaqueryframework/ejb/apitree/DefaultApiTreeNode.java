/*
 * Holds one resource of the query tree under a name, with its child nodes looked up by name. The
 * tree is built by adding children, and each name resolves to at most one child.
 */
package se.pelrabex.jpaqueryframework.ejb.apitree;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import se.pelrabex.jpaqueryframework.ejb.ApiResource;

/**
 * A tree node with its children by name.
 */
public final class DefaultApiTreeNode implements ApiTreeNode {

    private final String name;
    private final ApiResource apiResource;
    /**
     * Insertion order is kept, and a lookup by name is a single map access.
     */
    private final Map<String, ApiTreeNode> children = new LinkedHashMap<>();

    public DefaultApiTreeNode(String name, ApiResource apiResource) {
        this.name = name;
        this.apiResource = apiResource;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ApiResource getApiResource() {
        return apiResource;
    }

    @Override
    public Optional<ApiTreeNode> getChildBy(String name) {
        // An unknown name, or null, gives an empty Optional rather than an exception.
        return Optional.ofNullable(children.get(name));
    }

    public void addChild(ApiTreeNode child) {
        // The first child added under a name wins; a later child with the same name is silently
        // ignored.
        children.putIfAbsent(child.getName(), child);
    }
}
