package se.pelrabex.mt.tools.text;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Maps Java's logical fonts (Dialog, DialogInput, SansSerif, Serif, Monospaced) to an installed
 * font family, for output such as SVG that is shown outside Java and needs a real family name.
 */
public class LogicFontTranslator {

    private static final List<String> LOGICAL = Arrays.asList(
            Font.DIALOG, Font.DIALOG_INPUT, Font.SANS_SERIF, Font.SERIF, Font.MONOSPACED);
    private static final List<String> SANS = Arrays.asList(
            "Arial", "Helvetica", "Segoe UI", "Liberation Sans", "DejaVu Sans", "Noto Sans", "FreeSans");
    private static final List<String> SERIF = Arrays.asList(
            "Times New Roman", "Times", "Liberation Serif", "DejaVu Serif", "Noto Serif", "FreeSerif");
    private static final List<String> MONO = Arrays.asList(
            "Courier New", "Courier", "Consolas", "Liberation Mono", "DejaVu Sans Mono", "Noto Mono", "FreeMono");

    private final Set<String> installed = new HashSet<>();
    private final String[] families;

    public LogicFontTranslator() {
        families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames(Locale.ROOT);
        for (String family : families) {
            installed.add(family.toLowerCase(Locale.ROOT));
        }
    }

    public boolean isLogicFont(Font font) {
        return font != null && LOGICAL.stream().anyMatch(name -> name.equalsIgnoreCase(font.getFamily(Locale.ROOT)));
    }

    /**
     * @return the first installed family of the logical font's kind that can show the whole text,
     * else the first installed one of that kind, else the generic CSS family ("sans-serif",
     * "serif" or "monospace")
     */
    public String getActualFamily(Font font, String text) {
        String logical = font.getFamily(Locale.ROOT);
        List<String> preferred;
        String generic;
        if (Font.SERIF.equalsIgnoreCase(logical)) {
            preferred = SERIF;
            generic = "serif";
        } else if (Font.MONOSPACED.equalsIgnoreCase(logical) || Font.DIALOG_INPUT.equalsIgnoreCase(logical)) {
            preferred = MONO;
            generic = "monospace";
        } else {
            preferred = SANS;
            generic = "sans-serif";
        }
        String first = null;
        for (String family : preferred) {
            if (!installed.contains(family.toLowerCase(Locale.ROOT))) {
                continue;
            }
            if (first == null) {
                first = family;
            }
            if (text == null || new Font(family, font.getStyle(), font.getSize()).canDisplayUpTo(text) == -1) {
                return family;
            }
        }
        return first != null ? first : generic;
    }
}
