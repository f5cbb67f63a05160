package se.pelrabex.jpaqueryframework.ejb;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The attributes a response holds: all attributes of a level, or some of them, each with the
 * selection of its nested attributes.
 */
final class Selection {

    static final Selection ALL = new Selection(true);

    private final boolean all;
    private final Map<ResourceAttribute<?, ?>, Selection> parts = new IdentityHashMap<>();

    Selection() {
        this(false);
    }

    private Selection(boolean all) {
        this.all = all;
    }

    boolean isAll() {
        return all;
    }

    boolean isEmpty() {
        return !all && parts.isEmpty();
    }

    /**
     * Selects the last attribute of the chain with everything below it.
     */
    void add(List<ResourceAttribute<?, ?>> chain) {
        if (all) {
            return;
        }
        Selection level = this;
        for (int i = 0; i < chain.size(); i++) {
            ResourceAttribute<?, ?> attribute = chain.get(i);
            if (i == chain.size() - 1) {
                level.parts.put(attribute, ALL);
                return;
            }
            Selection next = level.parts.get(attribute);
            if (next == ALL) {
                return;
            }
            if (next == null) {
                next = new Selection();
                level.parts.put(attribute, next);
            }
            level = next;
        }
    }

    boolean includes(ResourceAttribute<?, ?> attribute) {
        return all || attribute.isMandatory() || parts.containsKey(attribute);
    }

    /**
     * The selection below an included attribute.
     */
    Selection below(ResourceAttribute<?, ?> attribute) {
        if (all) {
            return ALL;
        }
        return parts.getOrDefault(attribute, ALL);
    }
}
