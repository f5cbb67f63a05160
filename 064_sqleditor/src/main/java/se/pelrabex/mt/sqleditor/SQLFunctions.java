/*
 * Expands placeholder tokens such as modelId() or edgeIds() inside SQL text into literal values
 * taken from the current diagram selection or from the store. apply walks the token map in
 * insertion order and replaces every occurrence of each token present with the string its
 * FunctionCall returns. Numeric IDs are inserted bare, UUIDs and the user id are wrapped in single
 * quotes, and the plural forms become a parenthesized comma list such as (3,5), which fits an IN
 * clause. Tokens that read the selection need setSelection to have been called first; when one of
 * them fails, the error names the token.
 */
package se.pelrabex.mt.sqleditor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.modeling.Selection;

public class SQLFunctions {
    /**
     * Own functional interface rather than Supplier so that the lambdas in the map can throw the
     * checked InvalidFunctionCallException.
     */
    private interface FunctionCall {
        String apply() throws InvalidFunctionCallException;
    }
    
    /**
     * Carries a user-facing message; apply rewraps it with the name of the token that failed.
     */
    public class InvalidFunctionCallException extends Exception {
        public InvalidFunctionCallException(String msg) {
            super(msg);
        }
    }

    /**
     * LinkedHashMap keeps insertion order, which fixes both the order all() lists tokens and the
     * order apply substitutes them. Each key keeps its trailing "()", so a singular key never
     * matches inside its plural: "symbolIds()" does not contain "symbolId()".
     */
    private final Map<String,FunctionCall> functions = new LinkedHashMap<String, FunctionCall>() {{
        // Expands to H2 statements that set the console trace level to 3 (enable) or 1 (disable).
        put("h2EnableDebug()",      () -> "SET TRACE_LEVEL_SYSTEM_OUT 3");
        put("h2DisableDebug()",     () -> "SET TRACE_LEVEL_SYSTEM_OUT 1");
        put("modelId()",            () -> modelId());
        put("modelUUID()",          () -> modelUUID());
        put("symbolId()",           () -> symbolId());
        put("symbolUUID()",         () -> symbolUUID());
        put("symbolIds()",          () -> symbolIds());
        put("symbolUUIDs()",         () -> symbolUUIDs());
        put("vertexId()",           () -> vertexId());
        put("vertexUUID()",         () -> vertexUUID());
        put("vertexIds()",          () -> vertexIds());
        put("vertexUUIDs()",        () -> vertexUUIDs());
        put("edgeId()",             () -> edgeId());
        put("edgeUUID()",           () -> edgeUUID());
        put("edgeIds()",            () -> edgeIds());
        put("edgeUUIDs()",          () -> edgeUUIDs());
        put("repoId()",             () -> repoId());
        put("repoUUID()",           () -> repoUUID());
        put("snapshotId()",         () -> snapshotId());
        put("userId()",             () -> userId());
        put("languageId()",         () -> languageId());
        put("languageUUID()",       () -> languageUUID());
        put("languageIds()",        () -> languageIds());
        put("languageUUIDs()",      () -> languageUUIDs());
    }};

    private final MTStore store;
    /**
     * Null until setSelection is called; every selection-based token then fails with a
     * NullPointerException, which its catch turns into InvalidFunctionCallException.
     */
    private Selection selection;

    public SQLFunctions(MTStore store) {
        this.store = store;
    }
    
    public void setSelection(Selection selection) {
        this.selection = selection;
    }

    public List<String> all() {
        return new ArrayList<>(functions.keySet());
    }

    /**
     * Only tokens actually present are evaluated, so an empty selection matters only if its tokens
     * are used. Example: "select * from t where m = modelId() and s in symbolIds()" with model 7
     * and selected vertex symbols 3 and 5 becomes "... m = 7 and s in (3,5)".
     */
    public String apply(String sql) throws InvalidFunctionCallException {
        // Remembers the token being expanded, so the rethrown message reads, e.g., "Invalid
        // function call edgeId(): No edges selected."
        String currentMatch = null;
        for (Map.Entry<String, FunctionCall> entry : functions.entrySet()) {
            try {
                if(sql.contains(entry.getKey())) {
                    currentMatch = entry.getKey();
                    // The value is computed once per token and String.replace substitutes it for
                    // all occurrences.
                    sql = sql.replace(currentMatch, entry.getValue().apply());
                }
            } catch(InvalidFunctionCallException ex) {
                throw new InvalidFunctionCallException("Invalid function call "+currentMatch+": "+ex.getMessage());
            }
        }
        
        return sql;
    }

    private String modelId() throws InvalidFunctionCallException {
        try {
            // Any exception, whether from a null selection or a missing model, is reported with
            // the same message.
            return ""+selection.getModel().getID();
        } catch (Exception ex) {
            throw new InvalidFunctionCallException("There is no model currently opened.");
        }
    }

    private String modelUUID() throws InvalidFunctionCallException {
        try {
            // Quoted so that the UUID lands in the SQL as a string literal.
            return "'"+selection.getModel().getUUID()+"'";
        } catch (Exception ex) {
            throw new InvalidFunctionCallException("There is no model currently opened.");
        }
    }

    private String symbolId() throws InvalidFunctionCallException {
        try {
            // Uses the symbol of the lead (primary) selected vertex, not the whole selection.
            return ""+selection.getLeadSelection().getSymbol().getID();
        } catch (Exception ex) {
            throw new InvalidFunctionCallException("No symbols selected.");
        }
    }

    private String symbolUUID() throws InvalidFunctionCallException {
        try {
            return "'"+selection.getLeadSelection().getSymbol().getUUID()+"'";
        } catch (Exception ex) {
            throw new InvalidFunctionCallException("No symbols selected.");
        }
    }
    
    private String symbolIds() throws InvalidFunctionCallException {
        try {
            // Collectors.joining adds "(" and ")" even when there are no elements, so an empty
            // vertex collection yields "()" rather than an error.
            return selection.getVertices().stream()
                .map(v -> ""+v.getSymbol().getID())
                .collect(Collectors.joining(",", "(", ")"));
        } catch (Exception ex) {
            throw new InvalidFunctionCallException("No symbols selected.");
        }
    }

    private String symbolUUIDs() throws InvalidFunctionCallException {
        try {
            return selection.getVertices().stream()
                .map(v -> "'"+v.getSymbol().getUUID()+"'")
                .collect(Collectors.joining(",", "(", ")"));
        } catch (Exception ex) {
            throw new InvalidFunctionCallException("No symbols selected.");
        }
    }

    /**
     * Returns the lead vertex's own ID, whereas symbolId() returns the ID of the symbol behind it.
     */
    private String vertexId() throws InvalidFunctionCallException {
        try {
            return ""+selection.getLeadSelection().getID();
        } catch (Exception ex) {
            throw new InvalidFunctionCallException("No vertices selected.");
        }
    }

    private String vertexUUID() throws InvalidFunctionCallException {
        try {
            return "'"+selection.getLeadSelection().getUUID()+"'";
        } catch (Exception ex) {
            throw new InvalidFunctionCallException("No vertices selected.");
        }
    }
    
    private String vertexIds() throws InvalidFunctionCallException {
        try {
            return selection.getVertices().stream()
                .map(v -> ""+v.getID())
                .collect(Collectors.joining(",", "(", ")"));
        } catch (Exception ex) {
            throw new InvalidFunctionCallException("No vertices selected.");
        }
    }

    private String vertexUUIDs() throws InvalidFunctionCallException {
        try {
            return selection.getVertices().stream()
                .map(v -> "'"+v.getUUID()+"'")
                .collect(Collectors.joining(",", "(", ")"));
        } catch (Exception ex) {
            throw new InvalidFunctionCallException("No vertices selected.");
        }
    }
    
    private String edgeId() throws InvalidFunctionCallException {
        try {
            // Takes whichever edge the collection iterates first; an empty collection throws
            // NoSuchElementException, which becomes "No edges selected."
            return ""+selection.getEdges().iterator().next().getID();
        } catch (Exception ex) {
            throw new InvalidFunctionCallException("No edges selected.");
        }
    }

    private String edgeUUID() throws InvalidFunctionCallException {
        try {
            return "'"+selection.getEdges().iterator().next().getUUID()+"'";
        } catch (Exception ex) {
            throw new InvalidFunctionCallException("No edges selected.");
        }
    }
    
    private String edgeIds() throws InvalidFunctionCallException {
        try {
            return selection.getEdges().stream()
                .map(e -> ""+e.getID())
                .collect(Collectors.joining(",", "(", ")"));
        } catch (Exception ex) {
            throw new InvalidFunctionCallException("No edges selected.");
        }
    }

    private String edgeUUIDs() throws InvalidFunctionCallException {
        try {
            return selection.getEdges().stream()
                .map(e -> "'"+e.getUUID()+"'")
                .collect(Collectors.joining(",", "(", ")"));
        } catch (Exception ex) {
            throw new InvalidFunctionCallException("No edges selected.");
        }
    }

    private String repoId() throws InvalidFunctionCallException {
        // There is no catch here, so a runtime failure from the store escapes apply unwrapped
        // rather than as InvalidFunctionCallException; the same holds for the other store-based
        // singular tokens.
        return ""+store.getCurrentRepository().getID();
    }

    private String repoUUID() throws InvalidFunctionCallException {
        return "'"+store.getCurrentRepository().getUUID()+"'";
    }

    /**
     * The snapshot value comes from the current workspace's ID.
     */
    private String snapshotId() throws InvalidFunctionCallException {
        return ""+store.getCurrentWorkspace().getID();
    }

    private String userId() throws InvalidFunctionCallException {
        // The user id is quoted, so it is inserted as a string literal, like the UUIDs.
        return "'"+store.getCurrentUser().getUserId()+"'";
    }

    private String languageId() throws InvalidFunctionCallException {
        return ""+store.getCurrentLanguage().getID();
    }

    private String languageUUID() throws InvalidFunctionCallException {
        return "'"+store.getCurrentLanguage().getUUID()+"'";
    }

    private String languageIds() throws InvalidFunctionCallException {
        try {
            // Unlike the selection lists, this list is built from every language the store reports
            // as current.
            return store.getCurrentLanguages().stream()
                .map(l -> ""+l.getID())
                .collect(Collectors.joining(",", "(", ")"));
        } catch (Exception ex) {
            throw new InvalidFunctionCallException("No languages selected.");
        }
    }

    private String languageUUIDs() throws InvalidFunctionCallException {
        try {
            return store.getCurrentLanguages().stream()
                .map(l -> "'"+l.getUUID()+"'")
                .collect(Collectors.joining(",", "(", ")"));
        } catch (Exception ex) {
            throw new InvalidFunctionCallException("No languages selected.");
        }
    }

}
