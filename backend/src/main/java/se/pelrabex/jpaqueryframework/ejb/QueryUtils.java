package se.pelrabex.jpaqueryframework.ejb;

import java.util.List;
import java.util.Optional;

/**
 * Lookups in the restrictions that a query path produces.
 */
public final class QueryUtils {

    private QueryUtils() {
    }

    /**
     * The restriction on the identifying attribute of the node with the given name.
     */
    public static Optional<QueryRestriction<String>> findPathRestriction(List<QueryRestriction<String>> pathRestrictions,
                                                                         String nodeName) {
        String alias = QueryPathData.nodeAlias(nodeName);
        return pathRestrictions.stream()
                .filter(restriction -> !restriction.attribute().getPath().isEmpty()
                        && restriction.attribute().getPath().getFirst().equals(alias))
                .findFirst();
    }

    /**
     * The first value of the restriction on the node with the given name: the id that follows the
     * node name in the query path.
     */
    public static Optional<String> findPathRestrictionValue(List<QueryRestriction<String>> pathRestrictions,
                                                            String nodeName) {
        return findPathRestriction(pathRestrictions, nodeName)
                .filter(restriction -> !restriction.values().isEmpty())
                .map(restriction -> restriction.values().getFirst());
    }
}
