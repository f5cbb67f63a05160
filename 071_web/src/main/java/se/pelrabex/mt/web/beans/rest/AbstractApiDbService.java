/*
 * Shared helpers for the REST services that answer from the database. They parse the expand
 * parameter, page a list of ids, and write list metadata (startAt, maxResults, total) into a JSON
 * builder or a JsonData map. They also turn locale names into RestLocale values through a cache
 * shared by the whole process, and format dates. Subclasses pass their SessionContext up to
 * AbstractDBService and call these package-private helpers directly.
 */
package se.pelrabex.mt.web.beans.rest;

import jakarta.ejb.SessionContext;
import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.web.beans.entities.LanguageEntity;
import se.pelrabex.mt.web.beans.store.AbstractDBService;

public abstract class AbstractApiDbService extends AbstractDBService {

    private static final Logger LOG = Logger.getLogger(AbstractApiDbService.class.getName());

    /**
     * Static and concurrent, so all instances and threads share one map and each locale name is
     * resolved once.
     */
    private static final Map<String, RestLocale> LANGUAGE_CODES_CACHE = new ConcurrentHashMap<>();

    /*
     *   C O N S T R U C T O R
     */
    public AbstractApiDbService(SessionContext ctx) {
        super(ctx);
    }

    /*
     *   U T I L I T I E S
     */
    Collection<String> expansions(String expand) {
        // A null expand gives an empty set. Surrounding brackets are stripped before splitting on
        // commas, so "[usages,basicDocuments]" and "usages,basicDocuments" both give [usages,
        // basicDocuments]. Items are not trimmed, so "a, b" yields " b".
        return expand == null ? Collections.EMPTY_SET
                : expand.startsWith("[") && expand.endsWith("]")
                        ? Arrays.asList(expand.substring(1, expand.length() - 1).split(","))
                        : Arrays.asList(expand.split(","));
    }

    JsonArrayBuilder toLongArray(Collection<Long> values) {
        JsonArrayBuilder array = Json.createArrayBuilder();
        values.forEach(value -> array.add(value));
        return array;
    }

    /**
     * A null or out-of-range startAt falls back to 0, and a null or non-positive maxResults means
     * no limit. Example: 10 ids with startAt 3 and maxResults 4 give subList(3, 7), the ids at
     * index 3 to 6. An unpaged request returns the same list object, and a page is a subList view
     * backed by it.
     */
    List<Long> view(List<Long> result, Integer startAt, Integer maxResults) {
        int begin = 0;
        if (startAt != null && startAt >= 0 && startAt <  result.size()) {
            begin = startAt;
        }
        int end = result.size();

        if (maxResults != null && maxResults > 0) {
            end = Math.min(end, begin + maxResults);
        }
        if (begin == 0 && end == result.size()) {
            return result;
        }
        return result.subList(begin, end);
    }

    void addListMetaData(JsonObjectBuilder object, int total, Integer startAt, Integer maxResults)  {
        if (startAt != null) {
            object.add("startAt", startAt);
        }
        if (maxResults != null) {
            object.add("maxResults", maxResults);
        }
        object.add("total", total);
    }

    /**
     * Same keys as addListMetaData, but in a new JsonData that callers then extend with their own
     * entries.
     */
    JsonData createListResult(long total, Integer startAt, Integer maxResults) {
        JsonData object = new JsonData();
        if (startAt != null) {
            object.put("startAt", startAt);
        }
        if (maxResults != null) {
            object.put("maxResults", maxResults);
        }
        object.put("total", total);
        return object;
    }

    RestLocale languageCode(String mtLocaleEnumName) {
        return LANGUAGE_CODES_CACHE.computeIfAbsent(mtLocaleEnumName, (key) -> RestLocale.fromMTLocale(key));
    }

    RestLocale languageCode(LanguageEntity language) {
        return languageCode(language.getLocale());
    }

    void putIfAvailable(JsonData data, String key, Object value) {
        if (value != null) {
            data.put(key, value);
        }
    }

    /**
     * Renders the date in the server's default time zone, with its offset, in ISO_OFFSET_DATE_TIME
     * form.
     */
    String zonedDateTimeStringOf(Date date) {
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(ZonedDateTime.ofInstant(
                    date.toInstant(), ZoneId.systemDefault()));
    }
}
