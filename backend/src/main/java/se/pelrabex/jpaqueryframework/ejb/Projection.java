package se.pelrabex.jpaqueryframework.ejb;

/**
 * Named field sets of a resource. DEFAULT is used when a request names no projection; it is every
 * attribute unless the resource registers its own DEFAULT set. SIMPLE exists only where the resource
 * registers it. ALL is every attribute. Mandatory attributes are part of every projection.
 */
public enum Projection {
    DEFAULT,
    SIMPLE,
    ALL
}
