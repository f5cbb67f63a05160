/*
 * Runs the server version bump on a temporary copy of the sample server tree, then reads the
 * results back with XPath and plain text search. The bump goes through ServerUpdate.run, which
 * gets a runner from VersionUpdaterRunner and passes it the tree root and a relative properties
 * path. A separate test writes an XML file that declares a non-UTF-8 encoding through XMLFile. It
 * checks that the changed attribute and the non-ASCII text in another attribute both read back
 * intact.
 */
package se.pelrabex.mt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.versionbumper.api.MissingPropertyException;
import se.pelrabex.versionbumper.api.VersionUpdaterLogger;
import se.pelrabex.versionbumper.api.VersionUpdaterRunner;
import se.pelrabex.versionbumper.api.file.XMLFile;

/**
 * The server's version bump on a copy of the sample server tree (versionbumper/samples/server):
 * the collection and its modules, a project that depends on a module, and StoreService.
 */
class UpdateVersionTest {

    /**
     * The path is relative to the working directory, so the test only finds the sample when it
     * runs from a module that sits beside versionbumper.
     */
    private static final Path SAMPLE = Path.of("../versionbumper/samples/server");

    @TempDir
    Path root;

    @Test
    void bumpWritesTheServerVersionIntoPomsAndStoreService() throws Exception {
        // The bump rewrites files in place, so it works on a copy in the per-test temporary
        // directory and the sample stays unchanged for later runs.
        copy(SAMPLE, root);

        ServerUpdate.run(root);

        // Root, module parents, MTServer's own version and the module dependencies all get the new
        // version. XPath evaluate yields "" when no node matches, so server-commons must still
        // have no version element of its own. db-tools keeps its own version while its dependency
        // on a module is bumped.
        assertEquals("2026.1-u3", xpath("pom.xml", "/project/version"));
        assertEquals("2026.1-u3", xpath("server-commons/pom.xml", "/project/parent/version"));
        assertEquals("", xpath("server-commons/pom.xml", "/project/version"));
        assertEquals("2026.1-u3", xpath("MTServer/pom.xml", "/project/parent/version"));
        assertEquals("2026.1-u3", xpath("MTServer/pom.xml", "/project/version"));
        assertEquals("2026.1-u3", xpath("MTServer/pom.xml", "/project/dependencies/dependency/version"));
        assertEquals("1.4.0", xpath("db-tools/pom.xml", "/project/version"));
        assertEquals("2026.1-u3", xpath("db-tools/pom.xml", "/project/dependencies/dependency/version"));

        // The constants are matched as literal substrings, so a change in spacing or in type
        // keywords in the rewritten source fails the check.
        String storeService = Files.readString(root.resolve("server-commons/src/main/java/se/pelrabex/mt/server/StoreService.java"));
        for (String constant : List.of("MAJOR_VERSION = 2026;", "MINOR_VERSION = 1;", "int UPDATE = 3;",
                "VERSION_UPDATE = \"update\";")) {
            assertTrue(storeService.contains(constant), constant);
        }
    }

    @Test
    void updatedXmlFileKeepsTheEncodingItDeclares() throws Exception {
        Path wxs = root.resolve("mt-server.wxs");
        // The bytes are encoded in windows-1252, so the non-ASCII letters are single high bytes
        // that do not decode correctly as UTF-8. The Manufacturer check fails unless writing
        // re-encodes the file in the encoding it declares.
        Files.write(wxs, ("<?xml version=\"1.0\" encoding=\"windows-1252\"?>\n"
                + "<Wix><Product Manufacturer=\"Åsa Öberg\" Version=\"25.4.0.0\"/></Wix>\n")
                .getBytes(Charset.forName("windows-1252")));
        XMLFile file = new XMLFile(wxs, null);
        file.getElement("/Wix/Product").setAttribute("Version", "26.1.3.0");
        file.write();

        assertEquals("26.1.3.0", xpath("mt-server.wxs", "/Wix/Product/@Version"));
        assertEquals("Åsa Öberg", xpath("mt-server.wxs", "/Wix/Product/@Manufacturer"));
    }

    /**
     * The DocumentBuilder reads the encoding declaration from the file, so the values do not
     * depend on the platform charset. Results are trimmed to drop surrounding whitespace from the
     * text content.
     */
    private String xpath(String pom, String expression) throws Exception {
        return XPathFactory.newInstance().newXPath().evaluate(expression,
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(root.resolve(pom).toFile())).trim();
    }

    /**
     * Files.walk lists each directory before its contents, so the target directory already exists
     * when its files are copied. Files.copy without options fails on an existing target, which the
     * fresh temporary directory rules out.
     */
    private static void copy(Path from, Path to) throws Exception {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : files.toList()) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
    }

    /**
     * The server's updater as the version runner creates it for the class that asks for a runner.
     */
    public static class ServerUpdate extends UpdateVersion {

        /**
         * Passes the properties and logger on to UpdateVersion, and lets any
         * MissingPropertyException from that constructor reach the runner.
         */
        public ServerUpdate(Properties properties, VersionUpdaterLogger log) throws MissingPropertyException {
            super(properties, log);
        }

        /**
         * createRunner takes no arguments, and the properties file is named relative to the tree
         * root that run also receives.
         */
        static void run(Path root) throws Exception {
            VersionUpdaterRunner.createRunner().run(root, Path.of("version.properties"));
        }
    }
}
