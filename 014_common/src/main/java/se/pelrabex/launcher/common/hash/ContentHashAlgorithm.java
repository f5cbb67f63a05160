/*
 * Hashes a jar by the bytes of its entries rather than its raw file bytes, streaming each entry in
 * archive order through one digest. Entries under META-INF/maven/ are skipped. The manifest is
 * hashed in a rewritten form without five build attributes. Jars that differ only in those parts,
 * or in zip metadata such as timestamps, hash alike as long as the order and contents of the
 * remaining entries match. Equality and hashCode depend only on the algorithm name.
 */
package se.pelrabex.launcher.common.hash;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Objects;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ContentHashAlgorithm extends AbstractHashAlgorithm {

    public ContentHashAlgorithm(String algorithm) {
        super(algorithm);
        // Requests a digest up front, so an unknown algorithm name throws RuntimeException here
        // rather than at the first hash.
        createDigest(); // check algorithm existence
    }

    public ContentHash createHash(Path file) throws IOException {
        return new ContentHash(this, createJarHash(file));
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 71 * hash + Objects.hashCode(algorithm);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ContentHashAlgorithm other = (ContentHashAlgorithm) obj;
        if (!Objects.equals(algorithm, other.algorithm)) {
            return false;
        }
        return true;
    }

    @Override
    protected final MessageDigest createDigest() {
        return super.createDigest();
    }

    @Override
    public String toString() {
        return "ContentHashAlgorithm{" + getAlgorithm() + '}';
    }

    private String createJarHash(Path file) throws IOException {

        MessageDigest digest = createDigest();
        final byte[] buf = new byte[1025];

        try (ZipInputStream input = new ZipInputStream(new BufferedInputStream(Files.newInputStream(file)))) {

            ZipEntry entry;

            while ((entry = input.getNextEntry()) != null) {

                // Only entry bytes reach the digest, never entry names, so the name matters only
                // for the two checks below.
                String name = entry.getName();

                if (name.startsWith("META-INF/maven/")) {
                    continue;
                }

                if ("META-INF/MANIFEST.MF".equals(name)) {
                    // The manifest is parsed from the current entry and written back out, so the
                    // bytes hashed come from Manifest.write rather than from the stored file.
                    digest.update(rewriteManifest(input));
                    continue;
                }

                int read;
                // read returns -1 at the end of the current entry, not at the end of the whole
                // archive.
                while ((read = input.read(buf, 0, buf.length)) > -1) {
                    digest.update(buf, 0, read);
                }
                input.closeEntry();
            }

        }

        return toString(digest);
    }

    private static byte[] rewriteManifest(InputStream input) throws IOException {

        java.util.jar.Manifest manifest = new Manifest(input);

        // drop build-specific attributes so only the content is hashed
        manifest.getMainAttributes().remove(new Attributes.Name("Bnd-LastModified"));
        manifest.getMainAttributes().remove(new Attributes.Name("Tool"));
        manifest.getMainAttributes().remove(new Attributes.Name("Build-Jdk"));
        manifest.getMainAttributes().remove(new Attributes.Name("Created-By"));
        manifest.getMainAttributes().remove(new Attributes.Name("Built-By"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        manifest.write(out);
        return out.toByteArray();
    }

}
