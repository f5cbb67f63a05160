/*
 * Keeps the recent-file list in one application property as absolute paths joined by ";", and
 * reads it back as File objects.
 */
package se.pelrabex.mt.drawingboard;

import galvovan.ApplicationProperties;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RecentFiles {

    private RecentFiles() {
    }

    public static List<File> get() {
        // A missing property becomes "", whose only token is empty and filtered out, giving an
        // empty list; paths to files that no longer exist are also dropped.
        return Stream.of(Optional.ofNullable(ApplicationProperties.getProperty("drawing-board.recentPaths")).orElse("")
                .split(";"))
                .filter(str -> !str.isEmpty())
                .map(str -> new File(str))
                .filter(file -> file.exists())
                .collect(Collectors.toList());
    }

    /**
     * Overwrites the stored list; for example, files /a and /b are saved as "/a;/b".
     */
    public static void set(List<File> files) {
        ApplicationProperties.setProperty("drawing-board.recentPaths", files.stream()
                .map(file -> file.getAbsolutePath())
                .collect(Collectors.joining(";"))
        );

    }

}
