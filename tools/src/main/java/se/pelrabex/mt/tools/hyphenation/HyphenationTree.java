package se.pelrabex.mt.tools.hyphenation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Word hyphenation with Liang's algorithm (the one TeX uses) from a set of patterns such as
 * "a1b", ".ab4c" or "2b1c", optionally with exception words written with their hyphens, such as
 * "ta-ble".
 */
public class HyphenationTree {

    private final Map<String, int[]> patterns = new HashMap<>();
    private final Map<String, int[]> exceptions = new HashMap<>();
    private final int leftMin;
    private final int rightMin;
    private int longestPattern;

    /**
     * @param leftMin  the fewest letters kept before the first hyphen
     * @param rightMin the fewest letters kept after the last hyphen
     */
    public HyphenationTree(int leftMin, int rightMin) {
        this.leftMin = leftMin;
        this.rightMin = rightMin;
    }

    /**
     * Reads patterns in the plain TeX form: UTF-8 text, patterns separated by white space,
     * comments from "%" to the end of the line. A "\patterns{...}" or "\hyphenation{...}" wrapper
     * is accepted; words inside "\hyphenation{...}" are read as exceptions.
     */
    public void loadPatterns(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        boolean inExceptions = false;
        String line;
        while ((line = reader.readLine()) != null) {
            int comment = line.indexOf('%');
            if (comment >= 0) {
                line = line.substring(0, comment);
            }
            for (String token : line.trim().split("\\s+")) {
                if (token.isEmpty()) {
                    continue;
                }
                if (token.startsWith("\\hyphenation")) {
                    inExceptions = true;
                    token = token.substring("\\hyphenation".length());
                } else if (token.startsWith("\\patterns")) {
                    inExceptions = false;
                    token = token.substring("\\patterns".length());
                }
                token = token.replace("{", "");
                if (token.endsWith("}")) {
                    token = token.substring(0, token.length() - 1);
                    if (!token.isEmpty()) {
                        add(token, inExceptions);
                    }
                    inExceptions = false;
                    continue;
                }
                if (!token.isEmpty()) {
                    add(token, inExceptions);
                }
            }
        }
    }

    /**
     * Reads exception words, one or more a line, written with hyphens where they may be broken.
     */
    public void loadExceptions(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            int comment = line.indexOf('%');
            if (comment >= 0) {
                line = line.substring(0, comment);
            }
            for (String token : line.trim().split("\\s+")) {
                if (!token.isEmpty()) {
                    addException(token);
                }
            }
        }
    }

    private void add(String token, boolean exception) {
        if (exception) {
            addException(token);
        } else {
            addPattern(token);
        }
    }

    /**
     * Adds one pattern, letters with digits between them, for example ".ach4" or "4b1l".
     */
    public void addPattern(String pattern) {
        StringBuilder letters = new StringBuilder();
        List<Integer> values = new ArrayList<>();
        values.add(0);
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (Character.isDigit(c)) {
                values.set(values.size() - 1, c - '0');
            } else {
                letters.append(Character.toLowerCase(c));
                values.add(0);
            }
        }
        int[] levels = values.stream().mapToInt(Integer::intValue).toArray();
        patterns.put(letters.toString(), levels);
        longestPattern = Math.max(longestPattern, letters.length());
    }

    /**
     * Adds one exception word with its hyphens, for example "as-so-ciate".
     */
    public void addException(String word) {
        StringBuilder letters = new StringBuilder();
        List<Integer> points = new ArrayList<>();
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            if (c == '-') {
                points.add(letters.length());
            } else {
                letters.append(Character.toLowerCase(c));
            }
        }
        exceptions.put(letters.toString(), points.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * @return the positions in the word (counted in chars from its start) where it may be broken
     * with a hyphen, in increasing order; empty when it may not be broken
     */
    public int[] hyphenate(String word) {
        int length = word.length();
        if (length < leftMin + rightMin) {
            return new int[0];
        }
        String lower = word.toLowerCase(Locale.ROOT);
        int[] exception = exceptions.get(lower);
        if (exception != null) {
            return exception.clone();
        }
        String dotted = "." + lower + ".";
        int[] levels = new int[dotted.length() + 1];
        for (int start = 0; start < dotted.length(); start++) {
            int maxEnd = Math.min(dotted.length(), start + longestPattern);
            for (int end = start + 1; end <= maxEnd; end++) {
                int[] values = patterns.get(dotted.substring(start, end));
                if (values != null) {
                    for (int k = 0; k < values.length; k++) {
                        levels[start + k] = Math.max(levels[start + k], values[k]);
                    }
                }
            }
        }
        // levels[i + 1] is the value between word chars i - 1 and i.
        List<Integer> points = new ArrayList<>();
        for (int i = leftMin; i <= length - rightMin; i++) {
            if (levels[i + 1] % 2 == 1) {
                points.add(i);
            }
        }
        return points.stream().mapToInt(Integer::intValue).toArray();
    }
}
