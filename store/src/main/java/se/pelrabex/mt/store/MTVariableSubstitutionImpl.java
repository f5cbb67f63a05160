package se.pelrabex.mt.store;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.MTVariableSubstitution;

/**
 * Replaces references of the form "${key}" with the value of the variable with that key. The
 * repository's own variables come first, then the Java system properties, then the environment:
 * a key defined in several of them takes the value of the first. References to unknown keys stay
 * as they are.
 */
public class MTVariableSubstitutionImpl implements MTVariableSubstitution {

    private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]*)\\}");

    private final Map<String, String> values = new LinkedHashMap<>();

    /**
     * Any of the lists may be null, meaning no variables of that source.
     *
     * @param variables the repository's variables
     * @param properties the system property variables
     * @param environment the environment variables
     */
    public MTVariableSubstitutionImpl(List<MTVariable> variables, List<MTVariable> properties,
            List<MTVariable> environment) {
        add(variables);
        add(properties);
        add(environment);
    }

    private void add(List<MTVariable> variables) {
        if (variables != null) {
            for (MTVariable variable : variables) {
                if (variable.getKey() != null && variable.getValue() != null) {
                    values.putIfAbsent(variable.getKey(), variable.getValue());
                }
            }
        }
    }

    /**
     * Each reference is replaced once; a value that itself holds a reference is not expanded
     * again. A null text gives null.
     */
    @Override
    public String substituteVariables(String text) {
        if (text == null || text.indexOf("${") < 0) {
            return text;
        }
        Matcher m = REFERENCE.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String value = values.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * @return the document's content, its link, with the variables replaced
     */
    @Override
    public String substituteVariables(MTDocumentHeader document) {
        return substituteVariables(document.getContent());
    }
}
