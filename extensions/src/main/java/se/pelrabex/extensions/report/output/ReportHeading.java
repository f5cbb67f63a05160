package se.pelrabex.extensions.report.output;

import java.nio.file.Path;
import java.util.Optional;

/**
 * A heading of a report, with an optional icon before the text.
 */
public class ReportHeading implements ReportOutput {

    private final String text;
    private final int level;
    private final Path icon;

    /**
     * @param level the heading level, 1 for the top level
     */
    public ReportHeading(String text, int level) {
        this(text, level, null);
    }

    /**
     * @param icon an image file shown before the text, or null for none
     */
    public ReportHeading(String text, int level, Path icon) {
        this.text = text;
        this.level = level;
        this.icon = icon;
    }

    public String getText() {
        return text;
    }

    public int getLevel() {
        return level;
    }

    public Optional<Path> getIcon() {
        return Optional.ofNullable(icon);
    }
}
