package se.pelrabex.mt.tools.file;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * File, directory and zip helpers. Text is read as UTF-8. Streams passed in are left open unless a
 * method says otherwise.
 */
public final class FileUtil {

    private static final int BUFFER_SIZE = 8192;
    private static final List<File> DELETE_ON_EXIT = Collections.synchronizedList(new ArrayList<>());

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            synchronized (DELETE_ON_EXIT) {
                for (File file : DELETE_ON_EXIT) {
                    try {
                        deltree(file);
                    } catch (IOException ex) {
                        // Nothing more can be done while the JVM exits.
                    }
                }
            }
        }, "FileUtil.deltreeOnExit"));
    }

    private FileUtil() {
    }

    /**
     * Creates a new, empty directory in the system temp directory.
     */
    public static File createTempDir(String prefix) throws IOException {
        return Files.createTempDirectory(prefix).toFile();
    }

    /**
     * Deletes a file, or a directory with everything in it. A file that does not exist is ignored.
     */
    public static void deltree(File file) throws IOException {
        if (file == null || !exists(file)) {
            return;
        }
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deltree(child);
                }
            }
        }
        Files.deleteIfExists(file.toPath());
    }

    /**
     * Like {@link #deltree(File)}, but tries up to {@code attempts} times, waiting
     * {@code delayMillis} between attempts (files may still be held open for a moment).
     */
    public static void deltree(File file, int attempts, int delayMillis) throws IOException {
        IOException last = null;
        for (int i = 0; i < Math.max(1, attempts); i++) {
            try {
                deltree(file);
                return;
            } catch (IOException ex) {
                last = ex;
            }
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        throw last;
    }

    /**
     * Deletes the file or directory tree when the JVM exits.
     */
    public static void deltreeOnExit(File file) {
        DELETE_ON_EXIT.add(file);
    }

    private static boolean exists(File file) {
        return file.exists() || Files.isSymbolicLink(file.toPath());
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("No input stream");
        }
        return in.readAllBytes();
    }

    public static byte[] readBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public static String read(InputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    public static String read(File file) throws IOException {
        return new String(readBytes(file), StandardCharsets.UTF_8);
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Writes the rest of the stream to the file, replacing it. The stream is left open, so it may
     * be a zip entry.
     */
    public static void copy(InputStream in, File target) throws IOException {
        try (OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        }
    }

    public static void copy(Reader in, Writer out) throws IOException {
        char[] buffer = new char[BUFFER_SIZE];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        out.flush();
    }

    /**
     * Copies a file, replacing the target.
     */
    public static void copy(File source, File target) throws IOException {
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Copies the contents of a directory into the target directory, which is created when
     * missing. Existing files are kept.
     */
    public static void copyDirectory(File source, File target) throws IOException {
        copyDirectory(source, target, false);
    }

    /**
     * Copies the contents of a directory into the target directory, which is created when
     * missing. Existing files are replaced.
     */
    public static void copyOverwriteDirectory(File source, File target) throws IOException {
        copyDirectory(source, target, true);
    }

    private static void copyDirectory(File source, File target, boolean overwrite) throws IOException {
        if (!source.isDirectory()) {
            throw new IOException("Not a directory: " + source);
        }
        Files.createDirectories(target.toPath());
        File[] children = source.listFiles();
        if (children == null) {
            throw new IOException("Can not list " + source);
        }
        for (File child : children) {
            File dest = new File(target, child.getName());
            if (child.isDirectory()) {
                copyDirectory(child, dest, overwrite);
            } else if (overwrite || !dest.exists()) {
                copy(child, dest);
            }
        }
    }

    /**
     * Moves a directory. When a plain rename is not possible (another file system), the tree is
     * copied and the source deleted.
     */
    public static void moveFolder(File source, File target) throws IOException {
        try {
            Files.move(source.toPath(), target.toPath());
        } catch (IOException ex) {
            if (target.exists()) {
                throw ex;
            }
            copyDirectory(source, target, true);
            deltree(source);
        }
    }

    /**
     * @return the total size in bytes of the files in the directory tree
     */
    public static long getFolderSize(File dir) {
        if (dir.isFile()) {
            return dir.length();
        }
        long size = 0;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    /**
     * Replaces characters that are not allowed in file names on common file systems (control
     * characters and \ / : * ? " &lt; &gt; |) with "_", and trims spaces and trailing dots.
     */
    public static String getAllowedFileName(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 32 || "\\/:*?\"<>|".indexOf(c) >= 0) {
                sb.append('_');
            } else {
                sb.append(c);
            }
        }
        String result = sb.toString().trim();
        while (result.endsWith(".")) {
            result = result.substring(0, result.length() - 1);
        }
        return result.isEmpty() ? "_" : result;
    }

    /**
     * Unpacks a zip file into the target directory.
     */
    public static void unpack(File zipFile, File target) throws IOException {
        unpack(new ZipInputStream(new FileInputStream(zipFile)), target);
    }

    /**
     * Unpacks zip data into the target directory.
     */
    public static void unpack(byte[] zipData, File target) throws IOException {
        unpack(new ZipInputStream(new ByteArrayInputStream(zipData)), target);
    }

    /**
     * Unpacks every entry of the stream into the target directory and closes the stream. Entries
     * that would land outside the target are refused.
     */
    public static void unpack(ZipInputStream zis, File target) throws IOException {
        try (ZipInputStream in = zis) {
            Files.createDirectories(target.toPath());
            String root = target.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(target, entry.getName());
                if (!file.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Zip entry outside target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(file.toPath());
                } else {
                    Files.createDirectories(file.getParentFile().toPath());
                    copy(in, file);
                }
                in.closeEntry();
            }
        }
    }

    /**
     * Packs the contents of a directory (not the directory itself) into a zip file.
     */
    public static void pack(File dir, File zipFile) throws IOException {
        try (OutputStream out = new FileOutputStream(zipFile)) {
            pack(dir, out);
        }
    }

    /**
     * Packs the contents of a directory (not the directory itself) into zip data.
     */
    public static byte[] packToBytes(File dir) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pack(dir, out);
        return out.toByteArray();
    }

    private static void pack(File dir, OutputStream out) throws IOException {
        ZipOutputStream zos = new ZipOutputStream(out);
        File[] children = dir.listFiles();
        if (children == null) {
            throw new IOException("Not a directory: " + dir);
        }
        for (File child : children) {
            pack(child, child.getName(), zos);
        }
        zos.finish();
    }

    private static void pack(File file, String name, ZipOutputStream zos) throws IOException {
        if (file.isDirectory()) {
            zos.putNextEntry(new ZipEntry(name + "/"));
            zos.closeEntry();
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    pack(child, name + "/" + child.getName(), zos);
                }
            }
        } else {
            ZipEntry entry = new ZipEntry(name);
            entry.setTime(file.lastModified());
            zos.putNextEntry(entry);
            try (InputStream in = new FileInputStream(file)) {
                copy(in, zos);
            }
            zos.closeEntry();
        }
    }
}
