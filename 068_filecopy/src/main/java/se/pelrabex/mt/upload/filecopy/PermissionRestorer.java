/*
 * Gives copied files and folders the ACLs that the file system would assign to newly created
 * entries under a target root. newInstance samples those ACLs once, from a temporary file and a
 * temporary directory made in the root, and inheritPermissions then writes them onto a copied
 * path, recursing through directories. It relies on the file system offering an ACL attribute
 * view; otherwise no instance is made.
 */
package se.pelrabex.mt.upload.filecopy;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PermissionRestorer {

    private static final Logger LOG = Logger.getLogger(PermissionRestorer.class.getName());

    /**
     * ACL read from the sampled temporary file, written to every regular file.
     */
    private final List<AclEntry> regularFilePerm;
    /**
     * ACL read from the sampled temporary directory, written to every directory.
     */
    private final List<AclEntry> dirPerm;

    // Samples the ACLs that a new file and a new directory get under root
    public static PermissionRestorer newInstance(Path root) {
        // Returns null when an I/O error occurs or no ACL view exists, so callers must check for
        // null before use.
        try {
            List<AclEntry> regularFilePerm;
            Path tmpFile = Files.createTempFile(root, "check-permissions", ".tmp");
            try {
                AclFileAttributeView view = Files.getFileAttributeView(tmpFile, AclFileAttributeView.class);
                if (view == null) {
                    LOG.warning("Could not change permissions because ACL attributes could not be found for single file");
                    return null;
                } else {
                    regularFilePerm = view.getAcl();
                }
            } finally {
                // Deleting in finally keeps the probe file from lingering in the target even on
                // the early null return.
                Files.delete(tmpFile);
            }
            List<AclEntry> dirPerm;
            Path tmpDir = Files.createTempDirectory(root, "check-permissions");
            try {
                AclFileAttributeView view = Files.getFileAttributeView(tmpDir, AclFileAttributeView.class);
                if (view == null) {
                    LOG.warning("Could not change permissions because ACL attributes could not be found for directory");
                    return null;
                } else {
                    dirPerm = view.getAcl();
                }
            } finally {
                Files.delete(tmpDir);
            }
            return new PermissionRestorer(regularFilePerm, dirPerm);
        } catch (IOException ex) {
            return null;
        }
    }

    private PermissionRestorer(List<AclEntry> regularFilePerm, List<AclEntry> dirPerm) {
        this.regularFilePerm = regularFilePerm;
        this.dirPerm = dirPerm;
    }


    /**
     * Failures are logged and swallowed so a permission failure does not propagate to the caller.
     */
    public void inheritPermissions(Path parent, Path path) {
        try {
            applyPermissions(path);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to change permissions on " + path + ": " + ex.getMessage());
        }
    }

    private void applyPermissions(Path target) throws IOException {
        if (Files.isDirectory(target)) {
            // walkFileTree calls preVisitDirectory for the target itself as well as every
            // subdirectory, so each directory, root included, gets dirPerm and each file
            // regularFilePerm.
            Files.walkFileTree(target, new SimpleFileVisitor<Path>() {

                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    AclFileAttributeView view = Files.getFileAttributeView(dir, AclFileAttributeView.class);
                    view.setAcl(dirPerm);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    AclFileAttributeView view = Files.getFileAttributeView(file, AclFileAttributeView.class);
                    view.setAcl(regularFilePerm);
                    return FileVisitResult.CONTINUE;
                }
            });
        } else {
            AclFileAttributeView fileView = Files.getFileAttributeView(target, AclFileAttributeView.class);
            fileView.setAcl(regularFilePerm);
        }
    }
}
