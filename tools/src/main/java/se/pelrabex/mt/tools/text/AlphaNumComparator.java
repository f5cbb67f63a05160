package se.pelrabex.mt.tools.text;

import java.util.Comparator;

/**
 * Orders strings the way people expect when they contain numbers: runs of digits compare by
 * their numeric value, so "item 2" comes before "item 10". Other text compares case-insensitively,
 * with case as the tie-breaker. Null comes first, then the empty string.
 */
public class AlphaNumComparator implements Comparator<String> {

    private final Comparator<String> textOrder;
    private final Comparator<String> tieBreaker;

    public AlphaNumComparator() {
        this(String::compareToIgnoreCase, String::compareTo);
    }

    /**
     * @param textOrder how runs that are not digits compare
     * @param tieBreaker how whole strings that are otherwise equal compare
     */
    AlphaNumComparator(Comparator<String> textOrder, Comparator<String> tieBreaker) {
        this.textOrder = textOrder;
        this.tieBreaker = tieBreaker;
    }

    @Override
    public int compare(String s1, String s2) {
        return compareString(s1, s2);
    }

    public int compareString(String s1, String s2) {
        if (s1 == null || s2 == null) {
            return s1 == null ? (s2 == null ? 0 : -1) : 1;
        }
        int i1 = 0;
        int i2 = 0;
        while (i1 < s1.length() && i2 < s2.length()) {
            int end1 = chunkEnd(s1, i1);
            int end2 = chunkEnd(s2, i2);
            String chunk1 = s1.substring(i1, end1);
            String chunk2 = s2.substring(i2, end2);
            boolean digits1 = Character.isDigit(s1.charAt(i1));
            boolean digits2 = Character.isDigit(s2.charAt(i2));
            int c;
            if (digits1 && digits2) {
                c = compareNumbers(chunk1, chunk2);
            } else {
                c = textOrder.compare(chunk1, chunk2);
            }
            if (c != 0) {
                return c;
            }
            i1 = end1;
            i2 = end2;
        }
        int c = Integer.compare(s1.length() - i1, s2.length() - i2);
        return c != 0 ? c : tieBreaker.compare(s1, s2);
    }

    private static int chunkEnd(String s, int start) {
        boolean digits = Character.isDigit(s.charAt(start));
        int i = start + 1;
        while (i < s.length() && Character.isDigit(s.charAt(i)) == digits) {
            i++;
        }
        return i;
    }

    /**
     * Compares two runs of digits by value, then by leading zeros (fewer first).
     */
    private static int compareNumbers(String n1, String n2) {
        String t1 = stripZeros(n1);
        String t2 = stripZeros(n2);
        if (t1.length() != t2.length()) {
            return Integer.compare(t1.length(), t2.length());
        }
        for (int i = 0; i < t1.length(); i++) {
            int c = Integer.compare(Character.digit(t1.charAt(i), 10), Character.digit(t2.charAt(i), 10));
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(n1.length(), n2.length());
    }

    private static String stripZeros(String digits) {
        int i = 0;
        while (i < digits.length() - 1 && Character.digit(digits.charAt(i), 10) == 0) {
            i++;
        }
        return digits.substring(i);
    }
}
