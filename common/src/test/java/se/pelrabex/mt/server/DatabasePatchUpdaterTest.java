/*
 * Copies the sample SQL scripts into a temporary directory and runs the updater's main with that
 * directory as its only argument. It then checks that the base script of each of the three
 * databases carries patch number 2 between the two patch markers. The copy keeps the sample files
 * unchanged across runs.
 */
package se.pelrabex.mt.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The patch number of the base scripts on a copy of the sample scripts
 * (versionbumper/samples/server/.../sql): the last patch of the newest patch folder.
 */
class DatabasePatchUpdaterTest {

    /**
     * The path is relative to the working directory, like the other tests that use the sample
     * tree.
     */
    private static final Path SAMPLE = Path.of("../versionbumper/samples/server/server-commons/src/main/resources/sql");

    @TempDir
    Path sql;

    @Test
    void baseScriptsGetTheLastPatchOfTheNewestFolder() throws Exception {
        try (Stream<Path> files = Files.walk(SAMPLE)) {
            for (Path file : files.toList()) {
                Path target = sql.resolve(SAMPLE.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }

        DatabasePatchUpdater.main(new String[] {sql.toString()});

        for (String db : new String[] {"mysql", "mssql", "h2"}) {
            String script = Files.readString(sql.resolve("mt_" + db + ".sql"));
            // The database name is the failure message, so a failing run shows which base script
            // was left without the expected patch.
            assertTrue(script.contains("/**PATCH**/2/**PATCH**/"), db);
        }
    }
}
