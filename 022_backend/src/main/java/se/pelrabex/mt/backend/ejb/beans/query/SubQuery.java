package se.pelrabex.mt.backend.ejb.beans.query;

import java.util.Collection;
import java.util.stream.Collectors;

import se.pelrabex.mt.backend.ejb.beans.query.filter.MTAttributeFilter;
import se.pelrabex.mt.backend.ejb.beans.query.filter.MTAttributeServerFilter;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;

/**
 * Superclass for all sub queries specifing common query parameters.
 */
public abstract class SubQuery {

    private final LanguageEntity language;

    SubQuery(LanguageEntity language) {
        this.language = language;
    }

    /**
     * The language of the query (may be null).
     *
     * @return language.
     */
    LanguageEntity getLanguage() {
        return this.language;
    }

    String getLocale() {
        return getCombinedISOCode();
    }

    private String getCombinedISOCode() {
    	// Yields language_COUNTRY, e.g. "sv_SE". A locale without a country gives "sv_". A null
    	// language yields "en".
    	return (language != null)
    			? "%s_%s".formatted(
    					language.getLocale().getLanguage(),
    			        language.getLocale().getCountry())
    			: "en";
    }

    /**
     * Executes the sub query.
     *
     * @param result Query result record to update.
     */
    protected void executeQuery(
    		QueryResult result) {}

    /**
     * Indicates if the query provides selection criteria.
     */
    protected boolean hasSelection() {
        return false;
    }

    protected Collection<String> generateAttributeFilterStrings(
    		Collection<MTAttributeFilter> filters) {
    	
        // Only filtering server filters contribute, as
        // "filterTypeId:attributeTypeId:languageId:expression", e.g. "eq:12:3:<expr>". Any such
        // filter requires a non-null language. The result is a set, so identical strings collapse.
        return filters
    		.stream()
    		.filter(MTAttributeFilter::isFiltering)
    		.filter(filter -> (filter instanceof MTAttributeServerFilter))
    		.map(queryFilter -> queryFilter.getFilterType().getFilterTypeID() + ":" +
        		queryFilter.getAttributeType().getId() + ":" +
    			language.getId() + ":" +
    			((MTAttributeServerFilter)queryFilter).getBooMExpression())
    		.collect(Collectors.toSet());
    }
}
