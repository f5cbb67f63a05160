/*
 * Holds a query result as a list of Long ids plus a map from Long keys to lists of Long, and
 * toString prints both.
 */
package se.pelrabex.mt.dtos.queries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SRVQueryResultDto {

    /**
     * The immutable List.of() and Map.of() defaults never survive construction. The no-argument
     * constructor swaps in mutable collections, and the other stores whatever it is given, null
     * included.
     */
    private List<Long> ids = List.of();
    private Map<Long, List<Long>> contexts = Map.of();

    public SRVQueryResultDto() {
        ids = new ArrayList<>();
        contexts = new HashMap<>();
    }

    public SRVQueryResultDto(List<Long> ids, Map<Long, List<Long>> contexts) {
        this.ids = ids;
        this.contexts = contexts;
    }

    public List<Long> getIds() {
        return ids;
    }

    public Map<Long, List<Long>> getContexts() {
        return contexts;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }

    public void setContexts(final Map<Long, List<Long>> contexts) {
        this.contexts = contexts;
    }

    @Override
    public String toString() {
        return "SRVQueryResultDto{" +
                "ids=" + ids +
                ", contexts=" + contexts +
                '}';
    }
}
