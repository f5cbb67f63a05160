package se.pelrabex.tpp2.interpreter.generation;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * The relation a chain step follows: an edge type, named by its id ("flow" or "r@flow" in a
 * script for the edge type FLOW), or containment of a symbol in a model.
 */
public final class RelationType
{

    /**
     * A model containing a symbol, written "containing" in a step.
     */
    public static final RelationType CONTAINING = new RelationType("CONTAINING", "containing");

    private static final String RELATION_PREFIX = "r@";
    private static final Pattern TYPE_ID = Pattern.compile("[A-Za-z0-9_\\-]+");
    private static final Pattern PLAIN_ID = Pattern.compile("[a-z][a-z0-9_]*");

    private final String name;
    private final String script;

    private RelationType(String name, String script)
    {
        this.name = name;
        this.script = script;
    }

    /**
     * Reads a relation as written in a script. Returns null for text that is no relation.
     */
    public static RelationType fromScript(String text)
    {
        String lower = text.toLowerCase(Locale.ROOT);
        if (lower.equals(CONTAINING.script))
            return CONTAINING;
        String id = lower.startsWith(RELATION_PREFIX) ? lower.substring(RELATION_PREFIX.length()) : lower;
        if ( !TYPE_ID.matcher(id).matches() || id.equals(CONTAINING.script))
            return null;
        return new RelationType(id.toUpperCase(Locale.ROOT),
            PLAIN_ID.matcher(id).matches() ? id : RELATION_PREFIX + id);
    }

    /**
     * The edge type id, "CONTAINING" for containment.
     */
    public String name()
    {
        return name;
    }

    /**
     * The relation as written in a script.
     */
    public String toScript()
    {
        return script;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof RelationType && ((RelationType) obj).name.equals(name);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(name);
    }

    @Override
    public String toString()
    {
        return script;
    }
}
