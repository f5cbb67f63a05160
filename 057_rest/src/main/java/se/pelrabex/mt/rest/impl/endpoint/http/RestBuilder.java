/*
 * Builds request URLs without ever changing an existing builder: each path or param call returns a
 * new one, so the base builder held by RestConnection can be shared. Path segments are joined with
 * single slashes. Parameters are kept in a map and turned into a query string only when build is
 * called.
 */
package se.pelrabex.mt.rest.impl.endpoint.http;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

class RestBuilder
{
    private final String resource;
    /**
     * Path calls pass this map to the new builder and param calls copy it, so the map is never
     * written once a builder holds it.
     */
    private final Map<String, String> params;

    public RestBuilder(String url) {
        this(url + "/MTServer-WEB/ws/api/v1/", new HashMap<>());
    }

    private RestBuilder(String resource, Map<String, String> params) {
        this.resource = resource;
        this.params = params;
    }

    public RestBuilder path(String resource) {
        String base = this.resource;
        // A separator is added only when one is missing. "…/v1/" plus "models" gives
        // "…/v1/models", and adding 7 then gives "…/v1/models/7".
        if (!base.endsWith("/")) {
            base += "/";
        }

        return new RestBuilder(base + resource, params);
    }

    public RestBuilder id(long id) {
        return path(Long.toString(id));
    }

    public RestBuilder path(String resource, long id) {
        return path(resource).id(id);
    }

    public RestBuilder param(String name, String value) {
        // A null value returns this builder unchanged, which lets callers pass optional arguments
        // straight through.
        if (value == null) {
            //skip if null
            return this;
        }

        // Copying the map leaves earlier builders untouched. A repeated name replaces the earlier
        // value.
        Map<String,String> newParams = new HashMap<>(this.params);
        newParams.put(name, value);

        return new RestBuilder(this.resource, newParams);
    }

    public RestBuilder param(String name, Long value) {
        if (value == null) {
            //skip if null
            return this;
        }

        return param(name, Long.toString(value));
    }

    public RestBuilder param(String name, Integer value) {
        if (value == null) {
            //skip if null
            return this;
        }

        return param(name, Integer.toString(value));
    }

    public URL build() {
        String url = resource;
        // Pairs follow HashMap iteration order, not call order, and names and values are joined as
        // given.
        if (!params.isEmpty()) {
            url += "?";
            for (Map.Entry<String,String> param: params.entrySet()) {
                // Only the first pair directly follows "?", so {a=1, b=2} gives "?a=1&b=2".
                if (!url.endsWith("?")) {
                    url += "&";
                }
                url += param.getKey() + "="+ param.getValue();
            }
        }

        try {
            return new URL(url);
        }
        catch (Exception ex) {
            // A malformed URL surfaces as an unchecked RuntimeException wrapping the cause.
            throw new RuntimeException(ex);
        }
    }

}
