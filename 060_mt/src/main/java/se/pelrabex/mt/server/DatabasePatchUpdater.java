package se.pelrabex.mt.server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * A tool for updating the database patch version in the base SQL script based on the latest patch
 * folder found in the SQL path provided as an argument.
 *
 */
public class DatabasePatchUpdater {

    /**
     * Main method that initiates the update of the patch number for various database providers.
     * 
     * @param args Command line arguments. The first argument is expected to be the SQL path.
     * @throws Exception If any exception occurs during the update process.
     */
    public static void main(String[] args) throws Exception {
        // A missing argument exits with status 1 before any provider is processed.
        if (args.length < 1) {
            System.err.println("Usage: java DatabasePatchUpdater sqlpath");
            System.exit(1);
        }

        Path sqlPath = Path.of(args[0]);
        if (!Files.exists(sqlPath)) {
            System.out.println("SQL path does not exist: " + sqlPath);
            System.exit(1);
        }

        // Any System.exit while handling one provider also skips the providers after it.
        updatePatchNumber(sqlPath, "mysql");
        updatePatchNumber(sqlPath, "mssql");
        updatePatchNumber(sqlPath, "h2");
    }

    /**
     * Updates the patch number in the SQL script for a given database provider.
     * 
     * @param sqlPath The path to the SQL directory.
     * @param dbProvider The name of the database provider (e.g., "mysql", "mssql", "h2").
     * @throws Exception If any exception occurs during the update process.
     */
    private static void updatePatchNumber(Path sqlPath, String dbProvider) throws Exception {
        // Find the patch script
        Path patchScriptPath = findPatchScriptPath(sqlPath, dbProvider);

        // Extract the latest patch version from the patch script
        String patchContent = new String(Files.readAllBytes(patchScriptPath));
        Pattern pattern = Pattern.compile("--\\s*begin-patch-(\\d+)");
        Matcher matcher = pattern.matcher(patchContent);
        Integer latestPatch = null;

        // The last marker in the file wins, not the highest: begin-patch-3 followed by
        // begin-patch-2 gives 2.
        while (matcher.find()) {
            latestPatch = Integer.parseInt(matcher.group(1));
        }
        if (latestPatch == null) {
            System.err.println("No patch version found in patch file: " + patchScriptPath);
            // Status 1 ends the whole run, so the later providers are skipped with an error
            // status.
            System.exit(1);
        }

        // Read target file from the script folder and update the patch version
        Path baseScriptPath = findBaseScriptPath(sqlPath, dbProvider);
        String baseContent = new String(Files.readAllBytes(baseScriptPath));
        pattern = Pattern.compile("/\\*\\*PATCH\\*\\*/(\\d+)/\\*\\*PATCH\\*\\*/");
        matcher = pattern.matcher(baseContent);
        if (matcher.find()) {

            // Check if the current patch version is already the latest patch version
            if (Objects.equals(latestPatch, Integer.parseInt(matcher.group(1)))) {
                // Patch version is the latest, no need to update
            } else {
                // Patch version is not the latest, write to file
                baseContent = matcher.replaceAll("/**PATCH**/" + latestPatch + "/**PATCH**/");
                // Reading and writing both use the platform default charset.
                Files.write(baseScriptPath, baseContent.getBytes());
                System.out.println("SQL script updated: " + baseScriptPath);
                System.out.println("Patch version: " + latestPatch);
            }
        } else {
            System.out.println(
                    "Pattern /**PATCH**/x/**PATCH**/ not found in script file: " + baseScriptPath);
            System.exit(1);
        }
    }

    /**
     * Locates the base script for a given database provider within the SQL directory.
     * 
     * @param sqlPath The path to the SQL directory.
     * @param dbProvider The name of the database provider.
     * @return The path to the located base script.
     */
    private static Path findBaseScriptPath(Path sqlPath, String dbProvider) {
        // For "mysql" this is mt_mysql.sql directly under the SQL path.
        Path path = sqlPath.resolve("mt_" + dbProvider + ".sql");
        if (!Files.exists(path)) {
            System.out.println("SQL script not found: " + sqlPath);
            System.exit(1);
        }
        return path;
    }

    /**
     * Finds the latest patch script for a given database provider within the SQL directory.
     * The method assumes a specific naming convention for the patch scripts.
     * 
     * @param sqlPath The path to the SQL directory.
     * @param dbProvider The name of the database provider.
     * @return The path to the located latest patch script.
     * @throws Exception If any exception occurs during the search process.
     */
    private static Path findPatchScriptPath(Path sqlPath, String dbProvider) throws Exception {
        String folderSuffix = "-patches";
        // Find the latest script folder
        Optional<Path> latestVersionFolder;
        try (Stream<Path> entries = Files.list(sqlPath)) {
            latestVersionFolder = entries.filter(Files::isDirectory)
                .filter(p -> p.getFileName().toString().endsWith(folderSuffix))
                .max(Comparator.comparing(p -> {
                    String folderName = p.getFileName().toString();
                    return folderName.substring(0, folderName.length() - folderSuffix.length());
                }, DatabasePatchUpdater::compareVersions));
        }

        if (latestVersionFolder.isEmpty()) {
            System.out.println("Could not find latest script folder in: " + sqlPath);
            System.exit(1);
        }

        // Find the latest file for the specified database provider in the latest folder
        Path patchFolder = latestVersionFolder.get();
        // Quoting keeps the provider name literal inside the regex.
        Pattern filePattern = Pattern.compile("mt_" + Pattern.quote(dbProvider) + "_patch_(\\d+)\\.sql");
        Optional<Path> latestPatchFile;
        try (Stream<Path> entries = Files.list(patchFolder)) {
            latestPatchFile = entries.filter(Files::isRegularFile)
                .filter(p -> {
                    Matcher m = filePattern.matcher(p.getFileName().toString());
                    return m.matches();
                })
                .max(Comparator.comparingInt(p -> {
                    Matcher m = filePattern.matcher(p.getFileName().toString());
                    // The filter above lets only matching names through, so the 0 fallback is
                    // never reached.
                    return m.matches() ? Integer.parseInt(m.group(1)) : 0;
                }));
        }

        if (latestPatchFile.isEmpty()) {
            // A folder with no numbered files may still hold one unnumbered patch script.
            Path singlePatch = patchFolder.resolve("mt_" + dbProvider + "_patch.sql");
            if (Files.exists(singlePatch)) {
                return singlePatch;
            }
            System.out.println("Could not find latest patch file in: " + patchFolder);
            System.exit(1);
        }
        return latestPatchFile.get();
    }

    /**
     * Compares two version strings.
     * 
     * @param v1 The first version string.
     * @param v2 The second version string.
     * @return Comparison result.
     */
    private static int compareVersions(String v1, String v2) {
        // Names need at least two dot-separated integers, or an exception is thrown. Extra parts
        // are ignored, so "2.3.1" compares as 2.3.
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");

        int major1 = Integer.parseInt(parts1[0]);
        int minor1 = Integer.parseInt(parts1[1]);
        int major2 = Integer.parseInt(parts2[0]);
        int minor2 = Integer.parseInt(parts2[1]);

        if (major1 != major2) {
            return Integer.compare(major1, major2);
        } else {
            return Integer.compare(minor1, minor2);
        }
    }
}
