package se.pelrabex.extensions.publish;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Named script sources, kept in the order they were added. Instances do not change: the add
 * methods return a new instance.
 */
public class ScriptSources {

    private final Map<String, String> sources;

    public ScriptSources() {
        this.sources = Collections.emptyMap();
    }

    private ScriptSources(Map<String, String> sources) {
        this.sources = Collections.unmodifiableMap(sources);
    }

    /**
     * @return these sources and the given one; a source of the same name is replaced
     */
    public ScriptSources addSource(String name, String content) {
        Map<String, String> copy = new LinkedHashMap<>(sources);
        copy.put(name, content);
        return new ScriptSources(copy);
    }

    /**
     * @return these sources followed by the other's; sources of the same name take the other's
     *         content
     */
    public ScriptSources addSources(ScriptSources other) {
        Map<String, String> copy = new LinkedHashMap<>(sources);
        copy.putAll(other.sources);
        return new ScriptSources(copy);
    }

    public Set<String> getSourceNames() {
        return sources.keySet();
    }

    /**
     * @return the content of the named source, or null if there is no such source
     */
    public String getSourceContent(String name) {
        return sources.get(name);
    }
}
