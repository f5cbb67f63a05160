package se.pelrabex.jpaqueryframework.ejb;

import java.util.NoSuchElementException;

import se.pelrabex.jpaqueryframework.ejb.apitree.ApiTreeNode;

/**
 * Gives access to the tree of API resources.
 */
public interface ApiResourceProvider {

    /**
     * The root node of the given name.
     *
     * @throws NoSuchElementException when no root node has that name
     */
    ApiTreeNode get(String name);
}
