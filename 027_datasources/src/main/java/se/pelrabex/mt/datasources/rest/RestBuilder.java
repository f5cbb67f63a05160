/*
 * Builds request URLs without changing any builder: every path or param call returns a new one.
 * One base builder, such as the one RestConnection holds, can therefore be extended by many
 * requests without them affecting each other. The two roots, server API and backend API, are
 * appended to the server URL, and build joins the path with the query parameters.
 */
package se.pelrabex.mt.datasources.rest;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import se.pelrabex.extensions.auth.Server;

/**
 * Builder for REST requests.
 */
public class RestBuilder {
    private final String resource;
    private final Map<String, String> params;

    public static RestBuilder mtServer(Server server) {
        return new RestBuilder(server, "/MTServer-WEB/ws/api/v1/");
    }

    public static RestBuilder mtBackend(Server server) {
        return new RestBuilder(server, "/mt-backend/api/v1/");
    }

    private RestBuilder(Server server, String apiPath) {
        this(server.getURL() + apiPath, new HashMap<>());
    }

    protected RestBuilder(String resource, Map<String, String> params) {
        this.resource = resource;
        this.params = params;
    }

    /**
     * A slash is added only when the current path lacks one, e.g. the root ending in "/" plus
     * "models" and then id 7 gives .../api/v1/models/7.
     */
    public RestBuilder path(String resource) {
        String base = this.resource;
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        // The params map is passed on without copying; that works because param always builds a
        // new map and never changes an existing one.
        return new RestBuilder(base + resource, params);
    }

    public RestBuilder id(long id) {
        return path(Long.toString(id));
    }

    public RestBuilder path(String resource, long id) {
        return path(resource).id(id);
    }

    /**
     * A null value leaves the builder unchanged, which is how optional API arguments drop out of
     * the query; a repeated name replaces the earlier value.
     */
    public RestBuilder param(String name, String value) {
        if (value == null) {
            return this;
        }
        Map<String, String> newParams = new HashMap<>(params);
        newParams.put(name, value);
        return new RestBuilder(resource, newParams);
    }

    public RestBuilder param(String name, Long value) {
        if (value == null) {
            return this;
        }
        return param(name, Long.toString(value));
    }

    public RestBuilder param(String name, Integer value) {
        if (value == null) {
            return this;
        }
        return param(name, Integer.toString(value));
    }

    public URL build() {
        String url = resource;
        if (!params.isEmpty()) {
            // Pairs follow HashMap order, so {expand=x, context=5} may come out in either order;
            // the "?" check puts "&" before every pair except the first. Values are written as
            // given.
            url = url + "?";
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (!url.endsWith("?")) {
                    url = url + "&";
                }
                url = url +param.getKey() + "=" + param.getValue();
            }
        }

        try {
            return new URL(url);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
