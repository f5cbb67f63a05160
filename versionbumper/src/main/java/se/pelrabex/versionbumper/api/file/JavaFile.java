package se.pelrabex.versionbumper.api.file;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.pelrabex.versionbumper.api.VersionUpdaterLogger;

/**
 * A Java source file whose text is changed by regular expressions.
 */
public class JavaFile extends UpdatedFile {

    private final VersionUpdaterLogger log;
    private final String original;
    private String text;

    public JavaFile(Path path, VersionUpdaterLogger log) {
        super(path);
        this.log = log;
        try {
            this.original = Files.readString(path, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new UncheckedIOException("Failed to read " + path, ex);
        }
        this.text = original;
    }

    /**
     * Replaces every match of the pattern with the text the replacer makes from the match's
     * groups; index 0 of the list is the whole match, 1 the first group and so on. A pattern that
     * matches nothing leaves the file as it is.
     */
    public void replace(Pattern pattern, Function<List<String>, String> replacer) {
        Matcher m = pattern.matcher(text);
        if (!m.find()) {
            log.info(String.format("%s: no match for %s", getPath(), pattern.pattern()));
            return;
        }
        m.reset();
        text = m.replaceAll(result -> {
            List<String> groups = new ArrayList<>();
            for (int i = 0; i <= result.groupCount(); i++) {
                groups.add(result.group(i));
            }
            String replacement = replacer.apply(groups);
            log.debug(String.format("%s: '%s' -> '%s'", getPath(), result.group(), replacement));
            return Matcher.quoteReplacement(replacement);
        });
    }

    /**
     * Sets the initial value of a field to a string literal: {@code NAME = ...;} becomes
     * {@code NAME = "value";}.
     */
    public void updateStringField(String name, String value) {
        String literal = "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        replace(fieldPattern(name), groups -> groups.get(1) + literal + ";");
    }

    /**
     * Sets the initial value of a field to an int: {@code NAME = ...;} becomes
     * {@code NAME = value;}.
     */
    public void updateIntField(String name, int value) {
        replace(fieldPattern(name), groups -> groups.get(1) + value + ";");
    }

    private static Pattern fieldPattern(String name) {
        return Pattern.compile("(\\b" + Pattern.quote(name) + "\\s*=\\s*)[^;]+;");
    }

    @Override
    public boolean isModified() {
        return !original.equals(text);
    }

    @Override
    public void write() throws IOException {
        Files.writeString(getPath(), text, StandardCharsets.UTF_8);
    }
}
