package se.pelrabex.mt.tools.text;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.mt.tools.hyphenation.HyphenationTree;

/**
 * Loads and caches hyphenation trees by dictionary name, such as "en_US" or "sv". The patterns of
 * a dictionary are read from the class path resource {@code /hyphenation/<name>.pat} (plain TeX
 * pattern form, UTF-8) and its exception words, when present, from
 * {@code /hyphenation/<name>.hyp}. A name with a country part falls back to the language alone
 * ("en_US", then "en").
 */
public final class HyphenationManager {

    private static final Logger LOG = Logger.getLogger(HyphenationManager.class.getName());
    private static final HyphenationManager INSTANCE = new HyphenationManager();
    private static final int LEFT_MIN = 2;
    private static final int RIGHT_MIN = 2;

    private final Map<String, HyphenationTree> trees = new ConcurrentHashMap<>();
    private final Map<String, Boolean> missing = new ConcurrentHashMap<>();

    private HyphenationManager() {
    }

    public static HyphenationManager instance() {
        return INSTANCE;
    }

    /**
     * @return the tree for the dictionary, or null when no patterns exist for it
     */
    public HyphenationTree getHyphenationTree(String dictionary) {
        if (dictionary == null || dictionary.isBlank()) {
            return null;
        }
        String key = dictionary.trim();
        HyphenationTree tree = trees.get(key);
        if (tree != null || missing.containsKey(key)) {
            return tree;
        }
        synchronized (this) {
            tree = trees.get(key);
            if (tree == null && !missing.containsKey(key)) {
                tree = load(key);
                if (tree != null) {
                    trees.put(key, tree);
                } else {
                    missing.put(key, Boolean.TRUE);
                }
            }
        }
        return tree;
    }

    private HyphenationTree load(String dictionary) {
        for (String name : candidates(dictionary)) {
            InputStream patterns = HyphenationManager.class.getResourceAsStream("/hyphenation/" + name + ".pat");
            if (patterns == null) {
                continue;
            }
            HyphenationTree tree = new HyphenationTree(LEFT_MIN, RIGHT_MIN);
            try (InputStream in = patterns) {
                tree.loadPatterns(in);
                InputStream exceptions = HyphenationManager.class.getResourceAsStream("/hyphenation/" + name + ".hyp");
                if (exceptions != null) {
                    try (InputStream ex = exceptions) {
                        tree.loadExceptions(ex);
                    }
                }
                return tree;
            } catch (IOException ex) {
                LOG.log(Level.WARNING, "Failed to read hyphenation patterns " + name, ex);
                return null;
            }
        }
        LOG.log(Level.INFO, "No hyphenation patterns for {0}", dictionary);
        return null;
    }

    private static List<String> candidates(String dictionary) {
        List<String> names = new ArrayList<>();
        String normalized = dictionary.replace('-', '_');
        names.add(normalized);
        if (!normalized.equals(normalized.toLowerCase(Locale.ROOT))) {
            names.add(normalized.toLowerCase(Locale.ROOT));
        }
        int idx = normalized.indexOf('_');
        if (idx > 0) {
            names.add(normalized.substring(0, idx).toLowerCase(Locale.ROOT));
        }
        return names;
    }
}
