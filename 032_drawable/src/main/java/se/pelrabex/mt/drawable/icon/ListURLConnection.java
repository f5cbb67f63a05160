/*
 * Serves a plain-text list of icon URLs, one per type name, built from the category, size and type
 * names given at construction.
 */
package se.pelrabex.mt.drawable.icon;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Set;
import java.util.stream.Collectors;

public class ListURLConnection extends URLConnection {

    private final String category;
    private final String size;
    private final Set<String> types;

    public ListURLConnection(URL url, String category, String size, Set<String> types) {
        super(url);
        this.category = category;
        this.size = size;
        this.types = types;
    }

    @Override
    public void connect() {
        //noop
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Lines are joined with "\n" and have no trailing newline, and their order follows the
        // set's iteration order. Example: category "edge", size "16" and types {a, b} give
        // "icon:edge/16/a" and "icon:edge/16/b". An empty set gives an empty stream.
        return new ByteArrayInputStream(types.stream()
                .map(type -> "icon:" + category + "/" + size + "/" + type)
                .collect(Collectors.joining("\n")).getBytes("UTF-8"));
    }

    @Override
    public String getContentType() {
        return "text/plain";
    }

}
