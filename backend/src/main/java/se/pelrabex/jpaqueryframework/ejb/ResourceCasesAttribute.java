package se.pelrabex.jpaqueryframework.ejb;

import java.util.List;

/**
 * A value chosen from cases: the constant of the first case whose attribute is not null.
 */
public interface ResourceCasesAttribute<X, Y> extends ResourceSingleAttribute<X, Y> {

    List<ResourceSingleAttribute<?, ?>> getCases();
}
