package se.pelrabex.jpaqueryframework.ejb;

import java.util.List;

/**
 * A set of attributes over one entity type: a whole resource, or the nested part of an
 * association.
 */
public interface ApiResourceSnippet<E> {

    Class<E> getEntityClass();

    List<ResourceAttribute<?, ?>> getAllFirstLevelAttributes();

    /**
     * The attribute at a dotted path of attribute names, matched ignoring case; null when there is
     * none.
     */
    ResourceAttribute<?, ?> getAttribute(String path);
}
