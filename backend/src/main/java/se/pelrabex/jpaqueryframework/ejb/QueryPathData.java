package se.pelrabex.jpaqueryframework.ejb;

import java.util.List;

/**
 * What a query path resolves to: the resource that is queried, whether the path ends with an id,
 * the restrictions from the ids in the path and extra joins, each aliased by the last element of
 * its path. Both lists may be changed before the query runs.
 */
public record QueryPathData(SimpleApiResource<?> apiResource,
                            boolean isSingleResource,
                            List<QueryRestriction<String>> pathRestrictions,
                            List<ResourceAttribute<?, ?>> joins) {

    static final String NODE_PREFIX = "NODE_";

    static String nodeAlias(String nodeName) {
        return NODE_PREFIX + nodeName;
    }
}
