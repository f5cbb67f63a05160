/*
 * Builds small jars in a temporary directory and compares their file hashes and content hashes.
 * Two of the jars hold the same entry bytes but differ in a manifest attribute and in the entry
 * time. A third jar differs only in its entry bytes. Only the content hash is expected to ignore
 * the metadata differences while still changing with the entry bytes.
 */
package se.pelrabex.launcher.common.hash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A download is checked by file hash and, for jars, by content hash: two builds of the same content
 * differ in their file hash but share their content hash.
 */
class ContentHashAlgorithmTest {

    @TempDir
    Path dir;

    @Test
    void rebuiltJarKeepsItsContentHash() throws IOException {
        // The first and second jars differ only in the Built-By value and the entry timestamp. The
        // changed jar matches the first except for one extra character of content.
        Path first = jar("first.jar", "alice", 1_000_000_000_000L, "hello");
        Path second = jar("second.jar", "bob", 1_600_000_000_000L, "hello");
        Path changed = jar("changed.jar", "alice", 1_000_000_000_000L, "hello!");

        FileHashAlgorithm files = new FileHashAlgorithm("SHA-256");
        ContentHashAlgorithm contents = new ContentHashAlgorithm("SHA-256");

        // The file hash covers the archive bytes as a whole, so a different manifest attribute and
        // entry time already change it.
        assertNotEquals(files.createHash(first), files.createHash(second));
        assertEquals(contents.createHash(first), contents.createHash(second));
        assertNotEquals(contents.createHash(first), contents.createHash(changed));
        // validate must accept the hash string that this same algorithm produced.
        assertTrue(contents.validate(contents.createHash(first).getHash()));
    }

    /**
     * The manifest passed to the JarOutputStream constructor is written as the jar's manifest
     * entry. The entry time is set before putNextEntry so that it is recorded in the entry header.
     * getBytes uses the default charset, but all content here is ASCII, so the bytes do not depend
     * on the platform.
     */
    private Path jar(String name, String builtBy, long time, String content) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(new Attributes.Name("Built-By"), builtBy);
        Path file = dir.resolve(name);
        try (OutputStream out = Files.newOutputStream(file); JarOutputStream jar = new JarOutputStream(out, manifest)) {
            ZipEntry entry = new ZipEntry("data.txt");
            entry.setTime(time);
            jar.putNextEntry(entry);
            jar.write(content.getBytes());
            jar.closeEntry();
        }
        return file;
    }
}
