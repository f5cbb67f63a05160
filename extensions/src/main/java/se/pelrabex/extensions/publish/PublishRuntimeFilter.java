package se.pelrabex.extensions.publish;

import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.store.query.MTNamedQuery;

/**
 * Limits what a publication shows at run time.
 */
public interface PublishRuntimeFilter {

    /**
     * The breakdowns shown below a path of models.
     */
    interface BreakdownFilter {

        /**
         * @return the model UUIDs from the top model down to the model the filter applies to
         */
        List<String> getPath();

        /**
         * @return the UUIDs of the breakdown models that are included
         */
        List<String> getIncludedBreakdowns();
    }

    /**
     * @return the breakdown filters for the given query, or null for none
     */
    Collection<BreakdownFilter> getBreakdownFilters(MTNamedQuery query);
}
