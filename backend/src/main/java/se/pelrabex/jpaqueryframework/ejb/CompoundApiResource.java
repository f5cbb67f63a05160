package se.pelrabex.jpaqueryframework.ejb;

import java.util.Map;

/**
 * A resource made of several simple resources, for example entity types of one table hierarchy.
 * Its rows are the rows of all children, with attribute names mapped from the compound names to
 * each child's names.
 */
public interface CompoundApiResource extends ApiResource {

    SimpleApiResource<?> getMainResource();

    /**
     * Each child with its mapping from compound attribute names to child attribute names.
     */
    Map<SimpleApiResource<?>, Map<String, String>> getChildResources();

    /**
     * The compound attribute name as registered, for a name given in any case; null when unknown.
     */
    String getAttributeWithCase(String name);
}
