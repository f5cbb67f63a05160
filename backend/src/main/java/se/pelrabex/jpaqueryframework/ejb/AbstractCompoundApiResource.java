package se.pelrabex.jpaqueryframework.ejb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.jpaqueryframework.ejb.restrictions.SecurityRestriction;

/**
 * Base of the resources that combine the rows of several simple resources. The main resource
 * supplies the identifying attribute and the parent relation of the node.
 */
public abstract class AbstractCompoundApiResource implements CompoundApiResource {

    private final SimpleApiResource<?> mainResource;
    private final List<String> attributes = new ArrayList<>();
    private final Map<Projection, List<String>> projections = new EnumMap<>(Projection.class);
    private final Map<String, String> queryAliases = new LinkedHashMap<>();
    private final Map<String, CustomQueryParam> customQueryParams = new LinkedHashMap<>();
    private final Map<SimpleApiResource<?>, Map<String, String>> childResources = new LinkedHashMap<>();

    protected AbstractCompoundApiResource(SimpleApiResource<?> mainResource) {
        this.mainResource = mainResource;
        nameChild(mainResource);
    }

    protected void addAttribute(String name) {
        attributes.add(name);
    }

    protected void addProjection(Projection projection, String... attributeNames) {
        projections.put(projection, List.of(attributeNames));
    }

    protected void addQueryAlias(String alias, String target) {
        queryAliases.put(alias, target);
    }

    /**
     * Registers a handler for a query parameter. The name may list alternatives separated by '|'.
     */
    protected void addCustomQueryParam(String name, CustomQueryParam handler) {
        customQueryParams.put(name, handler);
    }

    /**
     * Adds a child with its mapping from compound attribute names to its own attribute names.
     */
    protected void addChildResource(SimpleApiResource<?> child, Map<String, String> attributeMapping) {
        childResources.put(child, Map.copyOf(attributeMapping));
        nameChild(child);
    }

    private void nameChild(SimpleApiResource<?> child) {
        if (child instanceof AbstractApiResource<?> resource) {
            resource.assignName(getName());
        }
    }

    @Override
    public String getName() {
        ApiNode node = getClass().getAnnotation(ApiNode.class);
        return node != null ? node.value() : getClass().getSimpleName();
    }

    @Override
    public SimpleApiResource<?> getMainResource() {
        return mainResource;
    }

    @Override
    public Map<SimpleApiResource<?>, Map<String, String>> getChildResources() {
        return childResources;
    }

    @Override
    public String getAttributeWithCase(String name) {
        for (String attribute : attributes) {
            if (attribute.equalsIgnoreCase(name)) {
                return attribute;
            }
        }
        return null;
    }

    List<String> getAttributes() {
        return attributes;
    }

    @Override
    public QueryValidationResult validateProjection(Projection projection) {
        if (projection == Projection.SIMPLE && !projections.containsKey(Projection.SIMPLE)) {
            return QueryValidationResult.failure("Projection SIMPLE is not supported by " + getName() + ".");
        }
        return QueryValidationResult.success();
    }

    /**
     * A path is selectable when its first name is a compound attribute and some child mapping it
     * resolves the path.
     */
    @Override
    public QueryValidationResult validateSelectionAttribute(String path) {
        if (path != null) {
            String[] names = path.split("\\.", 2);
            String attribute = getAttributeWithCase(names[0]);
            if (attribute != null) {
                for (var child : childResources.entrySet()) {
                    String childPath = mapPath(child.getValue(), path);
                    if (childPath != null && child.getKey().getAttribute(childPath) != null) {
                        return QueryValidationResult.success();
                    }
                }
            }
        }
        return QueryValidationResult.failure("Unknown field '%s'.".formatted(path));
    }

    /**
     * The child path for a compound path: its first name replaced by the child's name for it; null
     * when the child has no counterpart.
     */
    String mapPath(Map<String, String> mapping, String path) {
        String[] names = path.split("\\.", 2);
        String attribute = getAttributeWithCase(names[0]);
        if (attribute == null) {
            return null;
        }
        String childName = mapping.get(attribute);
        if (childName == null) {
            return null;
        }
        return names.length == 1 ? childName : childName + "." + names[1];
    }

    @Override
    public boolean hasCustomQueryParam(String name) {
        return findCustomQueryParam(name) != null;
    }

    String findCustomQueryParam(String name) {
        for (String registered : customQueryParams.keySet()) {
            for (String alternative : registered.split("\\|")) {
                if (alternative.equalsIgnoreCase(name)) {
                    return registered;
                }
            }
        }
        return null;
    }

    Map<String, CustomQueryParam> getCustomQueryParams() {
        return customQueryParams;
    }

    Map<String, String> getQueryAliases() {
        return queryAliases;
    }

    /**
     * The compound attribute names of a registered projection; null when none is registered.
     */
    List<String> getProjectionNames(Projection projection) {
        return projections.get(projection);
    }

    @Override
    public String getDefaultSortAttribute() {
        return null;
    }

    @Override
    public SecurityRestriction getSecurityRestrictions(String userId, List<String> groups) {
        return null;
    }

    @Override
    public List<ResourceAttribute<?, ?>> getSecurityJoins(boolean useGroups) {
        return List.of();
    }
}
