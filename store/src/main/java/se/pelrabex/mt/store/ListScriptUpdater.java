package se.pelrabex.mt.store;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;

/**
 * Keeps list scripts in step with the option attribute types of a repository. When the key of an
 * option is changed, its refinement keeps the previous key in an "old-key-column"; scripts that
 * compare an attribute of that type with the previous key are rewritten to use the current one.
 */
public final class ListScriptUpdater {

    private static final Logger LOG = Logger.getLogger(ListScriptUpdater.class.getName());

    private static final Pattern CONDITION = Pattern.compile("attribute\\[\\{(.*?)\\}\\]", Pattern.DOTALL);
    private static final Pattern VALUE = Pattern.compile("\\$([A-Za-z0-9-]+)");

    /**
     * By repository UUID: for each attribute type UUID, the current option key of each previous
     * key.
     */
    private static final Map<String, Map<String, Map<String, String>>> KEY_UPDATES = new ConcurrentHashMap<>();

    private ListScriptUpdater() {
    }

    /**
     * Reads the option refinements of the repository's attribute types. Runs when a repository is
     * opened; a type that cannot be read is skipped.
     */
    public static void parseRefinements(MTRepository repository) {
        Map<String, Map<String, String>> updates = new HashMap<>();
        try {
            for (MTAttributeType type : repository.findAttributeTypes()) {
                String refinement = type.getRefinement();
                if (refinement != null && refinement.contains("old-key-column")) {
                    Map<String, String> keys = readKeyUpdates(refinement);
                    if (!keys.isEmpty()) {
                        updates.put(type.getUUID(), keys);
                    }
                }
            }
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING, "Failed to read attribute refinements", ex);
        }
        KEY_UPDATES.put(repository.getUUID(), updates);
    }

    /**
     * @return the script with previous option keys replaced by the current ones, for the
     *         store's current repository; a null script gives null
     */
    public static String update(MTStore store, String script) {
        if (script == null || store.getCurrentRepository() == null) {
            return script;
        }
        Map<String, Map<String, String>> updates = KEY_UPDATES.get(store.getCurrentRepository().getUUID());
        if (updates == null || updates.isEmpty() || script.indexOf("attribute[{") < 0) {
            return script;
        }
        Matcher m = CONDITION.matcher(script);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String body = m.group(1);
            Map<String, String> keys = new HashMap<>();
            Matcher values = VALUE.matcher(body);
            while (values.find()) {
                Map<String, String> typeKeys = updates.get(values.group(1));
                if (typeKeys != null) {
                    keys.putAll(typeKeys);
                }
            }
            String newBody = keys.isEmpty() ? body : replaceLiterals(body, keys);
            m.appendReplacement(sb, Matcher.quoteReplacement("attribute[{" + newBody + "}]"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Replaces the text literals "[...]" of a condition that are previous keys. Inside a literal a
     * backslash takes the next character as it is.
     */
    private static String replaceLiterals(String body, Map<String, String> keys) {
        StringBuilder out = new StringBuilder();
        int pos = 0;
        while (pos < body.length()) {
            char c = body.charAt(pos);
            if (c != '[') {
                out.append(c);
                pos++;
                continue;
            }
            StringBuilder literal = new StringBuilder();
            int end = pos + 1;
            boolean closed = false;
            while (end < body.length()) {
                char d = body.charAt(end);
                if (d == '\\' && end + 1 < body.length()) {
                    literal.append(body.charAt(end + 1));
                    end += 2;
                } else if (d == ']') {
                    closed = true;
                    break;
                } else {
                    literal.append(d);
                    end++;
                }
            }
            if (!closed) {
                out.append(body.substring(pos));
                break;
            }
            String key = keys.get(literal.toString());
            if (key != null) {
                out.append('[').append(key.replace("\\", "\\\\").replace("]", "\\]")).append(']');
            } else {
                out.append(body, pos, end + 1);
            }
            pos = end + 1;
        }
        return out.toString();
    }

    /**
     * @return the current key by previous key, from the "option" rows of the refinement
     */
    private static Map<String, String> readKeyUpdates(String refinement) {
        Map<String, String> result = new HashMap<>();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(refinement)));
            NodeList options = doc.getElementsByTagName("option");
            for (int i = 0; i < options.getLength(); i++) {
                Element option = (Element) options.item(i);
                String key = childText(option, "key-column");
                String oldKey = childText(option, "old-key-column");
                if (key != null && oldKey != null && !oldKey.isEmpty() && !oldKey.equals(key)) {
                    result.put(oldKey, key);
                }
            }
        } catch (Exception ex) {
            LOG.log(Level.FINE, "Unreadable refinement", ex);
        }
        return result;
    }

    private static String childText(Element element, String name) {
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (name.equals(child.getNodeName())) {
                return child.getTextContent();
            }
        }
        return null;
    }
}
