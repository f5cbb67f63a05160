/*
 * Finds the resource classes annotated with ApiNode in a package and creates each one with its
 * no-argument constructor, in class-name order. It then links them into trees that are stored by
 * root name. A compound resource is judged through its main resource. Children are found by
 * recursion: a candidate goes below a node when the target type of its parent relation matches the
 * node's entity class. A chain of ancestors keeps a resource from appearing below itself.
 */
package se.pelrabex.jpaqueryframework.ejb;

import jakarta.persistence.metamodel.Attribute;
import jakarta.persistence.metamodel.PluralAttribute;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.reflections.Reflections;

import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.jpaqueryframework.ejb.apitree.ApiTreeNode;
import se.pelrabex.jpaqueryframework.ejb.apitree.DefaultApiTreeNode;

/**
 * Builds the resource tree from the classes annotated with {@link ApiNode} in a package. A resource
 * without a parent relation is a root; any other is a child of every node whose entity type is the
 * target of its parent relation.
 */
public class DefaultApiResourceProvider implements ApiResourceProvider {

    private final Map<String, ApiTreeNode> roots = new LinkedHashMap<>();

    public DefaultApiResourceProvider(String resourcePackage) {
        List<ApiResource> resources = new ArrayList<>();
        // Annotated types that do not implement ApiResource are dropped by the filter below.
        Set<Class<?>> types = new Reflections(resourcePackage).getTypesAnnotatedWith(ApiNode.class);
        // Sorting by class name fixes the order of the resources, which sets the order of children
        // and decides which root wins when two share a name.
        types.stream()
                .filter(ApiResource.class::isAssignableFrom)
                .sorted(Comparator.comparing(Class::getName))
                .forEach(type -> resources.add(instantiate(type)));
        for (ApiResource resource : resources) {
            if (parentRelation(resource) == null) {
                // putIfAbsent keeps the first root with a given name. Each root starts with an
                // empty ancestor chain.
                roots.putIfAbsent(resource.getName(), node(resource, resources, new ArrayList<>()));
            }
        }
    }

    @Override
    public ApiTreeNode get(String name) {
        ApiTreeNode node = roots.get(name);
        if (node == null) {
            throw new NoSuchElementException("No root resource " + name);
        }
        return node;
    }

    private static ApiResource instantiate(Class<?> type) {
        try {
            // A public no-argument constructor is needed; the constructor is not made accessible,
            // so a private one fails with IllegalAccessException.
            return (ApiResource) type.getDeclaredConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException e) {
            throw new IllegalStateException("Cannot create API resource " + type.getName(), e);
        } catch (InvocationTargetException e) {
            // This reports the exception thrown inside the resource's constructor, not the
            // reflective wrapper around it.
            throw new IllegalStateException("Cannot create API resource " + type.getName(), e.getCause());
        }
    }

    /**
     * chain holds the resources from the root down to this node and is changed in place during the
     * recursion.
     */
    private static DefaultApiTreeNode node(ApiResource resource, List<ApiResource> resources, List<ApiResource> chain) {
        DefaultApiTreeNode node = new DefaultApiTreeNode(resource.getName(), resource);
        chain.add(resource);
        Class<?> entity = entityClass(resource);
        for (ApiResource candidate : resources) {
            Class<?> parent = parentType(parentRelation(candidate));
            // Because of isAssignableFrom, a relation that targets type A also places the
            // candidate below nodes whose entity extends A. A resource can therefore sit below
            // several nodes, each time as a freshly built node.
            if (parent != null && parent.isAssignableFrom(entity) && !chain.contains(candidate)) {
                node.addChild(node(candidate, resources, chain));
            }
        }
        // Removing this resource after its subtree is built limits the exclusion to ancestors, so
        // other branches can still include it.
        chain.removeLast();
        return node;
    }

    /**
     * The cast throws ClassCastException for a resource that is neither compound nor simple.
     */
    private static SimpleApiResource<?> main(ApiResource resource) {
        return resource instanceof CompoundApiResource compound
                ? compound.getMainResource()
                : (SimpleApiResource<?>) resource;
    }

    private static Class<?> entityClass(ApiResource resource) {
        return main(resource).getEntityClass();
    }

    private static Attribute<?, ?> parentRelation(ApiResource resource) {
        return main(resource).getParentRelationAttribute();
    }

    private static Class<?> parentType(Attribute<?, ?> relation) {
        if (relation == null) {
            return null;
        }
        // For a collection relation, the parent type is the element type and not the collection
        // class.
        if (relation instanceof PluralAttribute<?, ?, ?> plural) {
            return plural.getElementType().getJavaType();
        }
        return relation.getJavaType();
    }
}
