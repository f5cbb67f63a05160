package se.pelrabex.jpaqueryframework.ejb;

import java.util.ArrayList;
import java.util.List;

/**
 * Lookups in attribute trees.
 */
final class Attributes {

    private Attributes() {
    }

    /**
     * The attribute at a dotted path of attribute names, matched ignoring case; null when there is
     * none.
     */
    static ResourceAttribute<?, ?> find(List<ResourceAttribute<?, ?>> attributes, String path) {
        List<ResourceAttribute<?, ?>> chain = chain(attributes, path);
        return chain == null ? null : chain.getLast();
    }

    /**
     * Every attribute along a dotted path, from the first level down; null when the path does not
     * lead to an attribute.
     */
    static List<ResourceAttribute<?, ?>> chain(List<ResourceAttribute<?, ?>> attributes, String path) {
        if (path == null || path.isBlank()) {
            return null;
        }
        List<ResourceAttribute<?, ?>> chain = new ArrayList<>();
        List<ResourceAttribute<?, ?>> level = attributes;
        for (String name : path.split("\\.", -1)) {
            ResourceAttribute<?, ?> found = null;
            for (ResourceAttribute<?, ?> attribute : level) {
                if (attribute.getName().equalsIgnoreCase(name)) {
                    found = attribute;
                    break;
                }
            }
            if (found == null) {
                return null;
            }
            chain.add(found);
            level = children(found);
        }
        return chain;
    }

    static List<ResourceAttribute<?, ?>> children(ResourceAttribute<?, ?> attribute) {
        if (attribute instanceof AbstractResourceAttribute<?, ?> resourceAttribute) {
            return resourceAttribute.getChildren();
        }
        return List.of();
    }
}
