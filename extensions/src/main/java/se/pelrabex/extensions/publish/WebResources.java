package se.pelrabex.extensions.publish;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Files to add to a published web site: each relative path maps to the URL its content is read
 * from. Instances do not change: the add methods return a new instance.
 */
public class WebResources {

    private final Map<Path, URL> resources;

    public WebResources() {
        this.resources = Collections.emptyMap();
    }

    private WebResources(Map<Path, URL> resources) {
        this.resources = Collections.unmodifiableMap(resources);
    }

    /**
     * @return these resources and the given one; a resource at the same path is replaced
     */
    public WebResources addSource(Path path, URL content) {
        Map<Path, URL> copy = new LinkedHashMap<>(resources);
        copy.put(path, content);
        return new WebResources(copy);
    }

    /**
     * @return these resources followed by the other's; resources at the same path take the
     *         other's content
     */
    public WebResources addSources(WebResources other) {
        Map<Path, URL> copy = new LinkedHashMap<>(resources);
        copy.putAll(other.resources);
        return new WebResources(copy);
    }

    public Set<Path> getResourcePaths() {
        return resources.keySet();
    }

    /**
     * Opens the content of the resource at the given path. The caller closes the stream.
     *
     * @throws IOException if there is no resource at the path or it can not be read
     */
    public InputStream getResourceContent(Path path) throws IOException {
        URL url = resources.get(path);
        if (url == null) {
            throw new IOException("No resource at " + path);
        }
        return url.openStream();
    }
}
