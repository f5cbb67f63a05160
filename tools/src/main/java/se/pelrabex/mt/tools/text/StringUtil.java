package se.pelrabex.mt.tools.text;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers: dates in the stored text form, XML and file name cleaning, tag removal.
 */
public final class StringUtil {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String[] DATE_FORMATS = {
        DATE_TIME, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"
    };
    private static final Pattern TAG = Pattern.compile("<!--.*?-->|<(script|style)\\b.*?</\\1\\s*>|<[^>]*>",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");
    private static final String INVALID_FILE_NAME_CHARACTERS = "\\/:*?\"<>|";

    private StringUtil() {
    }

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    public static String read(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("No input stream");
        }
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Formats as "yyyy-MM-dd HH:mm:ss"; null gives "".
     */
    public static String dateTime(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(DATE_TIME).format(date);
    }

    /**
     * Reads a date written by {@link #dateTime(Date)}, also without seconds or without a time.
     *
     * @return the date, or null when the text is in none of these forms
     */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String format : DATE_FORMATS) {
            SimpleDateFormat df = new SimpleDateFormat(format);
            df.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = df.parse(trimmed, pos);
            if (date != null && pos.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }

    /**
     * Display text for an enum constant: IN_PROGRESS gives "In progress". Null gives "".
     */
    public static String enumToString(Enum<?> value) {
        if (value == null) {
            return "";
        }
        String text = value.name().replace('_', ' ').toLowerCase(Locale.ROOT);
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * A form of the text that is safe in file names, paths and keys: accents are removed and every
     * character other than a letter, digit, ".", "-" or "_" becomes "_".
     */
    public static String normalize(String text) {
        if (text == null) {
            return null;
        }
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFKD).replaceAll("\\p{M}", "");
        StringBuilder sb = new StringBuilder(decomposed.length());
        for (int i = 0; i < decomposed.length(); i++) {
            char c = decomposed.charAt(i);
            if ((c < 128 && Character.isLetterOrDigit(c)) || c == '.' || c == '-' || c == '_') {
                sb.append(c);
            } else {
                sb.append('_');
            }
        }
        return sb.toString();
    }

    /**
     * Removes the characters that file systems do not accept in a name (control characters and
     * \ / : * ? " &lt; &gt; |).
     */
    public static String stripFileNameOfInvalidCharacters(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c >= 32 && INVALID_FILE_NAME_CHARACTERS.indexOf(c) < 0) {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }

    /**
     * Removes the characters that XML 1.0 does not allow, such as most control characters and
     * unpaired surrogates.
     */
    public static String stripInvalidXMLCharacters(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = null;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            int next = i + Character.charCount(cp);
            boolean valid = cp == 0x9 || cp == 0xA || cp == 0xD
                    || (cp >= 0x20 && cp <= 0xD7FF)
                    || (cp >= 0xE000 && cp <= 0xFFFD)
                    || (cp >= 0x10000 && cp <= 0x10FFFF);
            if (valid) {
                if (sb != null) {
                    sb.appendCodePoint(cp);
                }
            } else if (sb == null) {
                sb = new StringBuilder(text.length());
                sb.append(text, 0, i);
            }
            i = next;
        }
        return sb == null ? text : sb.toString();
    }

    /**
     * The text of an HTML or XML fragment: tags, comments, scripts and styles are removed and
     * character references are resolved. Line breaks in the text are kept.
     */
    public static String removeTags(String html) {
        if (html == null) {
            return null;
        }
        String text = TAG.matcher(html).replaceAll("");
        Matcher m = ENTITY.matcher(text);
        StringBuilder sb = new StringBuilder(text.length());
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(entity(m.group(1), m.group())));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String entity(String name, String whole) {
        try {
            if (name.startsWith("#x") || name.startsWith("#X")) {
                return new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
            } else if (name.startsWith("#")) {
                return new String(Character.toChars(Integer.parseInt(name.substring(1))));
            }
        } catch (IllegalArgumentException ex) {
            return whole;
        }
        switch (name) {
            case "amp":
                return "&";
            case "lt":
                return "<";
            case "gt":
                return ">";
            case "quot":
                return "\"";
            case "apos":
                return "'";
            case "nbsp":
                return "\u00a0";
            default:
                return whole;
        }
    }
}
