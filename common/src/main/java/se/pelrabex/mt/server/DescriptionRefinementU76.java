package se.pelrabex.mt.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Database update 76 for one option or checklist description type: the options get generated
 * keys instead of the keys the users typed. For each language the refinement is rewritten so that
 * every option has a new key-column, its old key as value-column (unless it already had a
 * value) and its old key kept in old-key-column. The i-th option of every language gets the same
 * new key, so stored description values stay the same option across languages.
 */
public class DescriptionRefinementU76 {

    private static final Pattern OPTION = Pattern.compile("<option>(.*?)</option>", Pattern.DOTALL);

    private final long descriptionTypeID;
    private final Supplier<String> keySupplier;
    private final List<String> newKeys = new ArrayList<>();
    private final Map<Long, String> refinements = new LinkedHashMap<>();

    public DescriptionRefinementU76(long descriptionTypeID, Supplier<String> keySupplier) {
        this.descriptionTypeID = descriptionTypeID;
        this.keySupplier = keySupplier;
    }

    /**
     * Adds the refinement of one language.
     */
    public void add(long languageID, String refinement) {
        refinements.put(languageID, refinement);
    }

    /**
     * @return One update per added language whose refinement has options that still need new
     * keys
     */
    public List<LanguageDescriptionRefinementUpdate> getUpdates() {
        List<LanguageDescriptionRefinementUpdate> result = new ArrayList<>();
        for (Map.Entry<Long, String> entry : refinements.entrySet()) {
            String refinement = entry.getValue();
            if (refinement == null || refinement.contains("<old-key-column")) {
                continue;
            }
            Map<String, String> keyMap = new HashMap<>();
            StringBuilder sb = new StringBuilder();
            Matcher m = OPTION.matcher(refinement);
            int index = 0;
            int last = 0;
            while (m.find()) {
                String content = m.group(1);
                String oldKey = column(content, "key-column");
                String value = column(content, "value-column");
                if (value == null) {
                    value = oldKey;
                }
                String newKey = newKey(index++);
                if (oldKey != null) {
                    keyMap.putIfAbsent(oldKey, newKey);
                }
                sb.append(refinement, last, m.start());
                sb.append("<option>")
                        .append(element("key-column", newKey))
                        .append(element("value-column", value))
                        .append(element("old-key-column", oldKey))
                        .append("</option>");
                last = m.end();
            }
            if (index == 0) {
                continue;
            }
            sb.append(refinement.substring(last));
            result.add(new LanguageDescriptionRefinementUpdate(descriptionTypeID, entry.getKey(),
                    sb.toString(), keyMap));
        }
        return result;
    }

    private String newKey(int index) {
        while (newKeys.size() <= index) {
            newKeys.add(keySupplier.get());
        }
        return newKeys.get(index);
    }

    // The text of <name>..</name> in content, "" for <name/>, null when absent
    private static String column(String content, String name) {
        if (content.contains("<" + name + "/>")) {
            return "";
        }
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(content);
        return m.find() ? m.group(1) : null;
    }

    private static String element(String name, String text) {
        if (text == null || text.isEmpty()) {
            return "<" + name + "/>";
        }
        return "<" + name + ">" + text + "</" + name + ">";
    }

    /**
     * The new refinement of one language and the mapping from old keys to new keys.
     */
    public static class LanguageDescriptionRefinementUpdate {

        public final long descriptionTypeID;
        public final long languageID;
        public final String refinement;
        private final Map<String, String> keyMap;

        LanguageDescriptionRefinementUpdate(long descriptionTypeID, long languageID,
                String refinement, Map<String, String> keyMap) {
            this.descriptionTypeID = descriptionTypeID;
            this.languageID = languageID;
            this.refinement = refinement;
            this.keyMap = keyMap;
        }

        /**
         * @param oldValue A stored value, which is an old option key
         * @return The new key of that option, null if the refinement has no such option
         */
        public String getNewValue(String oldValue) {
            return keyMap.get(oldValue);
        }
    }
}
