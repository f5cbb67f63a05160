/*
 * Loads entities of a requested type by walking a chain of parent types down from a root entity.
 * The chain is built from ParentEntity annotations, or from superclasses where a class has none,
 * and is cached per requested type. Each step calls the no-argument method on the parent class
 * that carries a matching StrongRelation annotation, collecting its single or list results as the
 * next level. The last level is filtered to the requested ids and ordered as they are listed.
 */
package se.pelrabex.mt.pluginutils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntityFactory {
    private AbstractEntity                    root;
    /**
     * Maps each requested type to its chain of ancestor types, root first; findParentStructure
     * fills it lazily and nothing clears it.
     */
    private Map<Class, List<Class>> parentStructure = new HashMap<Class, List<Class>>();

    public EntityFactory(AbstractEntity root) {
        this.root = root;
    }

    AbstractEntity getRoot() {
        return root;
    }

    <T extends AbstractEntity> List<T> getEntities(final Class<T> entityType, final List<Long> idList) {
        // The chain must begin at the root's exact class, or the walk has nowhere to start.
        List<Class> parentTypes = findParentStructure(entityType);
        if(parentTypes.isEmpty() || parentTypes.get(0) != root.getClass())
            throw new IllegalStateException("Could not find parent structure from FlexiteProcess from class: " + entityType.getName());

        // Holds the level being expanded, starting with just the root and replaced by the children
        // after each step.
        List<AbstractEntity> entities = Arrays.asList(root);
        // Traverse down the parent structure using annotations to call the correct
        // accessor methods in the proper order
        try {
            Class parentType = null;
            // Expands each consecutive pair in the chain; for example, chain [Root, A, B] loads A
            // from Root, then B from every A.
            for(int i = 0;i < parentTypes.size() - 1;i++) {
                parentType = parentTypes.get(i);
                Class childType = parentTypes.get(i+1);

                Method loader = findEntityLoaderMethod(parentType, childType);
                List<AbstractEntity> children = new ArrayList<AbstractEntity>();
                loadEntities(entities, loader, children);
                entities = children;
            }
            // Load the entity type we are searching for
            parentType = parentTypes.get(parentTypes.size() - 1);
            // The final step goes from the last chain type to the requested type itself.
            Method loader = findEntityLoaderMethod(parentType, entityType);
            List<AbstractEntity> children = new ArrayList<AbstractEntity>();
            loadEntities(entities, loader, children);
            entities = children;
        } catch(IllegalAccessException ex) {
            // Reflection failures raised by a loader are rethrown unchecked, with the cause kept.
            throw new RuntimeException("Failed to load entities", ex);
        } catch(InvocationTargetException ex) {
            throw new RuntimeException("Failed to load entities", ex);
        }

        // We now need to pick out the correct elements from the list that matches
        // the parameterized id list
        List<T> result = new ArrayList<T>();
        // Keeps only instances of the requested type whose id is in idList, so an empty idList
        // gives an empty result.
        for(AbstractEntity it : entities) {
            if(entityType.isInstance(it) && idList.contains(it.getID()))
                result.add((T)it);
        }
        // Orders results by their position in idList; ids [7, 3] with loaded ids 3 and 7 give 7
        // then 3.
        Collections.sort(result, new Comparator<T>() {
            @Override
            public int compare(T o1, T o2) {
                int idx1 = idList.indexOf(o1.getID());
                int idx2 = idList.indexOf(o2.getID());

                return idx1 == idx2 ? 0 : (idx1 < idx2 ? -1 : 1);
            }
        });
        return result;
    }

    /**
     * Computes the chain on first request and caches it, including an empty chain.
     */
    private <T extends AbstractEntity> List<Class> findParentStructure(Class<T> resultType) {
        List<Class> list = parentStructure.get(resultType);
        if(list == null) {
            list = new ArrayList<Class>();
            addParentTypes(resultType, list);
            parentStructure.put(resultType, list);
        }
        return list;
    }
    /**
     * Prepends each ParentEntity type so the finished list runs root first; a class without the
     * annotation defers to its superclass, and the walk stops at the root's class or when no
     * superclass remains.
     */
    private <T extends AbstractEntity> void addParentTypes(Class<T> type, List<Class> parents) {
        if(type == null || type == root.getClass()) return;
        ParentEntity parent = type.getAnnotation(ParentEntity.class);
        if(parent != null) {
            parents.add(0, parent.type());
            addParentTypes(parent.type(), parents);
        } else {
            addParentTypes((Class) type.getSuperclass(), parents);
        }
    }
    /**
     * A List result is flattened into results, a single object is appended, and null adds nothing.
     */
    private <T extends AbstractEntity> void loadEntities(List<T> parents, Method loader, List<T> results) throws IllegalAccessException, InvocationTargetException {
        for(T it : parents) {
            Object loadResult = loader.invoke(it);
            if(loadResult instanceof List)
                results.addAll((List<T>)loadResult);
            else if(loadResult != null)
                results.add((T)loadResult);
        }
    }
    /**
     * Looks only at methods declared directly on parent and returns the first whose StrongRelation
     * type equals or is a supertype of resultType, or null if none matches.
     */
    private <T extends AbstractEntity> Method findEntityLoaderMethod(Class<T> parent, Class<T> resultType) {
        for(Method it : parent.getDeclaredMethods()) {
            StrongRelation relation = it.getAnnotation(StrongRelation.class);
            if(relation != null && relation.type().isAssignableFrom(resultType))
                return it;
        }
        return null;
    }
}
