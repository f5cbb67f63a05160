/*
 * Turns HTML character references in a string back into the characters they name. A flat table of
 * name and code point pairs is loaded into a map once, when the class initializes. unescapeHtml4
 * scans the input left to right and passes each candidate between '&' and the next ';' to decode,
 * which returns a code point or -1. Anything decode rejects is copied unchanged, one character at
 * a time.
 */
package se.pelrabex.mt.server;

import java.util.HashMap;
import java.util.Map;

/**
 * Unescapes HTML 4 character references: the 252 named entities of HTML 4.01 and decimal or
 * hexadecimal numeric references. Unknown or malformed references are left as they are.
 */
public class StringEscapeUtils {

    /**
     * Entries alternate between name and code point, and the static block reads them in pairs. The
     * length must stay even, with a String at every even index and an Integer at every odd one, or
     * class initialization fails with a cast or index error.
     */
    private static final Object[] HTML4_ENTITIES = {
            "quot", 0x22, "amp", 0x26, "lt", 0x3C, "gt", 0x3E,
            "nbsp", 0xA0, "iexcl", 0xA1, "cent", 0xA2, "pound", 0xA3,
            "curren", 0xA4, "yen", 0xA5, "brvbar", 0xA6, "sect", 0xA7,
            "uml", 0xA8, "copy", 0xA9, "ordf", 0xAA, "laquo", 0xAB,
            "not", 0xAC, "shy", 0xAD, "reg", 0xAE, "macr", 0xAF,
            "deg", 0xB0, "plusmn", 0xB1, "sup2", 0xB2, "sup3", 0xB3,
            "acute", 0xB4, "micro", 0xB5, "para", 0xB6, "middot", 0xB7,
            "cedil", 0xB8, "sup1", 0xB9, "ordm", 0xBA, "raquo", 0xBB,
            "frac14", 0xBC, "frac12", 0xBD, "frac34", 0xBE, "iquest", 0xBF,
            "Agrave", 0xC0, "Aacute", 0xC1, "Acirc", 0xC2, "Atilde", 0xC3,
            "Auml", 0xC4, "Aring", 0xC5, "AElig", 0xC6, "Ccedil", 0xC7,
            "Egrave", 0xC8, "Eacute", 0xC9, "Ecirc", 0xCA, "Euml", 0xCB,
            "Igrave", 0xCC, "Iacute", 0xCD, "Icirc", 0xCE, "Iuml", 0xCF,
            "ETH", 0xD0, "Ntilde", 0xD1, "Ograve", 0xD2, "Oacute", 0xD3,
            "Ocirc", 0xD4, "Otilde", 0xD5, "Ouml", 0xD6, "times", 0xD7,
            "Oslash", 0xD8, "Ugrave", 0xD9, "Uacute", 0xDA, "Ucirc", 0xDB,
            "Uuml", 0xDC, "Yacute", 0xDD, "THORN", 0xDE, "szlig", 0xDF,
            "agrave", 0xE0, "aacute", 0xE1, "acirc", 0xE2, "atilde", 0xE3,
            "auml", 0xE4, "aring", 0xE5, "aelig", 0xE6, "ccedil", 0xE7,
            "egrave", 0xE8, "eacute", 0xE9, "ecirc", 0xEA, "euml", 0xEB,
            "igrave", 0xEC, "iacute", 0xED, "icirc", 0xEE, "iuml", 0xEF,
            "eth", 0xF0, "ntilde", 0xF1, "ograve", 0xF2, "oacute", 0xF3,
            "ocirc", 0xF4, "otilde", 0xF5, "ouml", 0xF6, "divide", 0xF7,
            "oslash", 0xF8, "ugrave", 0xF9, "uacute", 0xFA, "ucirc", 0xFB,
            "uuml", 0xFC, "yacute", 0xFD, "thorn", 0xFE, "yuml", 0xFF,
            "OElig", 0x152, "oelig", 0x153, "Scaron", 0x160, "scaron", 0x161,
            "Yuml", 0x178, "fnof", 0x192, "circ", 0x2C6, "tilde", 0x2DC,
            "Alpha", 0x391, "Beta", 0x392, "Gamma", 0x393, "Delta", 0x394,
            "Epsilon", 0x395, "Zeta", 0x396, "Eta", 0x397, "Theta", 0x398,
            "Iota", 0x399, "Kappa", 0x39A, "Lambda", 0x39B, "Mu", 0x39C,
            "Nu", 0x39D, "Xi", 0x39E, "Omicron", 0x39F, "Pi", 0x3A0,
            "Rho", 0x3A1, "Sigma", 0x3A3, "Tau", 0x3A4, "Upsilon", 0x3A5,
            "Phi", 0x3A6, "Chi", 0x3A7, "Psi", 0x3A8, "Omega", 0x3A9,
            "alpha", 0x3B1, "beta", 0x3B2, "gamma", 0x3B3, "delta", 0x3B4,
            "epsilon", 0x3B5, "zeta", 0x3B6, "eta", 0x3B7, "theta", 0x3B8,
            "iota", 0x3B9, "kappa", 0x3BA, "lambda", 0x3BB, "mu", 0x3BC,
            "nu", 0x3BD, "xi", 0x3BE, "omicron", 0x3BF, "pi", 0x3C0,
            "rho", 0x3C1, "sigmaf", 0x3C2, "sigma", 0x3C3, "tau", 0x3C4,
            "upsilon", 0x3C5, "phi", 0x3C6, "chi", 0x3C7, "psi", 0x3C8,
            "omega", 0x3C9, "thetasym", 0x3D1, "upsih", 0x3D2, "piv", 0x3D6,
            "ensp", 0x2002, "emsp", 0x2003, "thinsp", 0x2009, "zwnj", 0x200C,
            "zwj", 0x200D, "lrm", 0x200E, "rlm", 0x200F, "ndash", 0x2013,
            "mdash", 0x2014, "lsquo", 0x2018, "rsquo", 0x2019, "sbquo", 0x201A,
            "ldquo", 0x201C, "rdquo", 0x201D, "bdquo", 0x201E, "dagger", 0x2020,
            "Dagger", 0x2021, "bull", 0x2022, "hellip", 0x2026, "permil", 0x2030,
            "prime", 0x2032, "Prime", 0x2033, "lsaquo", 0x2039, "rsaquo", 0x203A,
            "oline", 0x203E, "frasl", 0x2044, "euro", 0x20AC, "image", 0x2111,
            "weierp", 0x2118, "real", 0x211C, "trade", 0x2122, "alefsym", 0x2135,
            "larr", 0x2190, "uarr", 0x2191, "rarr", 0x2192, "darr", 0x2193,
            "harr", 0x2194, "crarr", 0x21B5, "lArr", 0x21D0, "uArr", 0x21D1,
            "rArr", 0x21D2, "dArr", 0x21D3, "hArr", 0x21D4, "forall", 0x2200,
            "part", 0x2202, "exist", 0x2203, "empty", 0x2205, "nabla", 0x2207,
            "isin", 0x2208, "notin", 0x2209, "ni", 0x220B, "prod", 0x220F,
            "sum", 0x2211, "minus", 0x2212, "lowast", 0x2217, "radic", 0x221A,
            "prop", 0x221D, "infin", 0x221E, "ang", 0x2220, "and", 0x2227,
            "or", 0x2228, "cap", 0x2229, "cup", 0x222A, "int", 0x222B,
            "there4", 0x2234, "sim", 0x223C, "cong", 0x2245, "asymp", 0x2248,
            "ne", 0x2260, "equiv", 0x2261, "le", 0x2264, "ge", 0x2265,
            "sub", 0x2282, "sup", 0x2283, "nsub", 0x2284, "sube", 0x2286,
            "supe", 0x2287, "oplus", 0x2295, "otimes", 0x2297, "perp", 0x22A5,
            "sdot", 0x22C5, "lceil", 0x2308, "rceil", 0x2309, "lfloor", 0x230A,
            "rfloor", 0x230B, "lang", 0x2329, "rang", 0x232A, "loz", 0x25CA,
            "spades", 0x2660, "clubs", 0x2663, "hearts", 0x2665, "diams", 0x2666
    };

    /**
     * Maps each entity name to its code point; it is filled once in the static block and only read
     * afterwards. Names are case-sensitive, so "Alpha" and "alpha" are separate keys.
     */
    private static final Map<String, Integer> ENTITIES = new HashMap<>();

    static {
        // Steps two entries at a time; if a name appeared twice, put would keep the later code
        // point.
        for (int i = 0; i < HTML4_ENTITIES.length; i += 2) {
            ENTITIES.put((String) HTML4_ENTITIES[i], (Integer) HTML4_ENTITIES[i + 1]);
        }
    }

    private StringEscapeUtils() {
    }

    /**
     * @param input Text with HTML character references, may be null
     * @return The text with each known reference replaced by its character, null for null
     */
    public static String unescapeHtml4(String input) {
        // Text without '&' cannot hold a reference, so the input is returned as the same instance,
        // without copying.
        if (input == null || input.indexOf('&') < 0) {
            return input;
        }
        StringBuilder sb = new StringBuilder(input.length());
        int i = 0;
        while (i < input.length()) {
            char c = input.charAt(i);
            // Only an '&' starts a reference, and its end is the first ';' anywhere after it,
            // which may lie far ahead; in "a & b;" the candidate is " b".
            int semi = (c == '&') ? input.indexOf(';', i + 1) : -1;
            // At least one character must lie between '&' and ';', so "&;" is copied literally.
            if (semi > i + 1) {
                String ref = input.substring(i + 1, semi);
                int codePoint = decode(ref);
                if (codePoint >= 0) {
                    // For code points above 0xFFFF, appendCodePoint writes two chars, so such
                    // references come out as a surrogate pair.
                    sb.appendCodePoint(codePoint);
                    // Moves past the ';' so the reference text itself is not copied.
                    i = semi + 1;
                    continue;
                }
            }
            // Plain characters and rejected references end up here. Because the scan advances by
            // only one character, text after a rejected '&' is scanned again: in "&&#65;" the
            // first candidate "&#65" fails, and the second '&' still decodes to 'A'.
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    // The code point of one reference (without '&' and ';'), or -1 if it is not one
    private static int decode(String ref) {
        // Numeric form: "#65" and "#x41" both give 65. A bare "#" or "#x" leaves an empty string,
        // which parseInt rejects, giving -1.
        if (ref.charAt(0) == '#') {
            try {
                int cp;
                if (ref.length() > 1 && (ref.charAt(1) == 'x' || ref.charAt(1) == 'X')) {
                    cp = Integer.parseInt(ref.substring(2), 16);
                } else {
                    cp = Integer.parseInt(ref.substring(1));
                }
                // Rejects numbers that parse but are not Unicode code points, such as "#-1" or
                // "#1114112".
                return Character.isValidCodePoint(cp) ? cp : -1;
            } catch (NumberFormatException ex) {
                // This also catches digit strings too long for an int, so huge references stay
                // literal.
                return -1;
            }
        }
        // Named form: only exact, case-sensitive table names match, and an unknown name gives -1.
        Integer cp = ENTITIES.get(ref);
        return cp == null ? -1 : cp;
    }
}
