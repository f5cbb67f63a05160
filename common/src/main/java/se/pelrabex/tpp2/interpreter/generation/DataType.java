package se.pelrabex.tpp2.interpreter.generation;

import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A type that a script selects or refers to: a symbol type, a model type, documents, any model,
 * the action object, or "static" (no action object). Symbol and model types are named by their
 * type id; in a script a symbol type is written as its id in lower case or as "s@ID", a model type
 * as its id in lower case (model type ids end with "_MODEL").
 */
public final class DataType
{

    private enum Kind
    {
        STATIC, ACTION_OBJECT, SYMBOL, MODEL, DOCUMENT
    }

    public static final DataType STATIC = new DataType(Kind.STATIC, "STATIC", "static");
    public static final DataType ACTION_OBJECT = new DataType(Kind.ACTION_OBJECT, "ACTION_OBJECT", "actionobject");
    /**
     * Any model, whatever its type.
     */
    public static final DataType GENERAL_MODEL = new DataType(Kind.MODEL, "GENERAL_MODEL", "selection@model");
    public static final DataType DOCUMENT = new DataType(Kind.DOCUMENT, "DOCUMENT", "document");

    private static final String SYMBOL_PREFIX = "s@";
    private static final String MODEL_SUFFIX = "_MODEL";
    private static final Pattern TYPE_ID = Pattern.compile("[A-Za-z0-9_\\-]+");
    private static final Pattern PLAIN_ID = Pattern.compile("[A-Z][A-Z0-9_]*");
    /**
     * Words of the script language that a symbol type id cannot be written as without "s@".
     */
    private static final Set<String> RESERVED = Set.of("STATIC", "ACTIONOBJECT", "DOCUMENT", "ANY", "WITH",
        "CONTAINING", "CONTAINED_IN_MODEL", "IN", "SELECTING", "SEQUENCE", "SUBSEQUENCE", "FILTER", "LIST",
        "SHOW", "ALL", "MATCHING", "IS", "AND", "OR", "ATTRIBUTE", "ID", "HABITAT", "DOCUMENTTYPE");

    private final Kind kind;
    private final String name;
    private final String script;

    private DataType(Kind kind, String name, String script)
    {
        this.kind = kind;
        this.name = name;
        this.script = script;
    }

    /**
     * Reads a type as written in a script. Returns null for text that is no type.
     */
    public static DataType fromScript(String text)
    {
        String lower = text.toLowerCase(Locale.ROOT);
        if (lower.startsWith(SYMBOL_PREFIX)) {
            String id = text.substring(SYMBOL_PREFIX.length());
            if (id.equalsIgnoreCase(GENERAL_MODEL.script))
                return GENERAL_MODEL;
            return TYPE_ID.matcher(id).matches() ? symbolType(id.toUpperCase(Locale.ROOT)) : null;
        }
        switch (lower) {
            case "static":
                return STATIC;
            case "actionobject":
                return ACTION_OBJECT;
            case "document":
                return DOCUMENT;
            case "selection@model":
                return GENERAL_MODEL;
            default:
                break;
        }
        if ( !TYPE_ID.matcher(text).matches())
            return null;
        String id = text.toUpperCase(Locale.ROOT);
        if (id.endsWith(MODEL_SUFFIX))
            return new DataType(Kind.MODEL, id, id.toLowerCase(Locale.ROOT));
        return symbolType(id);
    }

    private static DataType symbolType(String id)
    {
        boolean plain = PLAIN_ID.matcher(id).matches() && !RESERVED.contains(id) && !id.endsWith(MODEL_SUFFIX);
        return new DataType(Kind.SYMBOL, id, plain ? id.toLowerCase(Locale.ROOT) : SYMBOL_PREFIX + id);
    }

    /**
     * The type id of a symbol or model type; the constant's name for the others.
     */
    public String name()
    {
        return name;
    }

    /**
     * The type as written in a script.
     */
    public String toScript()
    {
        return script;
    }

    public boolean isDocument()
    {
        return kind == Kind.DOCUMENT;
    }

    public boolean isModel()
    {
        return kind == Kind.MODEL;
    }

    public boolean isSymbol()
    {
        return kind == Kind.SYMBOL;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if ( !(obj instanceof DataType))
            return false;
        DataType other = (DataType) obj;
        // The any-model constant only equals itself, not a model type that has the same id.
        if (this == GENERAL_MODEL || other == GENERAL_MODEL)
            return false;
        return kind == other.kind && name.equals(other.name);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(kind, name);
    }

    @Override
    public String toString()
    {
        return script;
    }
}
