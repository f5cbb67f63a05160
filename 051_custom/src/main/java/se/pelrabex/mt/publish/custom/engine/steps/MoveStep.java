/*
 * Moves a path inside the output directory to another path there, then copies the ACL of the
 * target's parent onto every directory and file of the moved tree. execute refuses an existing
 * target and calls move with a list of wait times. move retries on AccessDeniedException, using up
 * one wait per attempt. When none remain, traceUnmovableFiles tries to delete each file in the
 * source, logging those that resist, and the exception is rethrown. Permission copying runs after
 * the move and only logs when it goes wrong.
 */
package se.pelrabex.mt.publish.custom.engine.steps;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;
import se.pelrabex.extensions.publish.custom.step.ConfigStepMove;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.publish.custom.Babel;
import se.pelrabex.mt.publish.custom.config.ExportStep;
import se.pelrabex.mt.publish.custom.engine.Context;
import se.pelrabex.mt.publish.custom.engine.SummaryCache;

@ConfigStepElement(tagName = "move")
public class MoveStep implements ExportStep, PostStep {

    private ConfigStepMove config;
    private Context context;

    
    @Override
    public void init(MTStore store, Context context, ConfigStep config, WidgetFactory widgets) {
        this.config = (ConfigStepMove) config;
        this.context = context;
    }

    @Override
    public String getDescription() {
        // The localized text is a format pattern that receives the target path.
        String s = Babel.getInstance().getString("MoveStep.description");
        return String.format(s, config.getTarget());
    }

    @Override
    public boolean isIndeterminate() {
        return true;
    }

    
    @Override
    public void execute(SummaryCache cache, ProgressCallback progress) throws Exception {
        Path unpackDir = context.getOutputDirectory().toPath();
        // Both configured paths are resolved against the output directory; as with Path.resolve,
        // an absolute configured path is used as it is.
        Path source = unpackDir.resolve(config.getSource());
        Path target = unpackDir.resolve(config.getTarget());

        // The step refuses an existing target; the wait list is a mutable ArrayList because move
        // removes entries from it, which a bare Arrays.asList would reject.
        if (Files.exists(target)) {
            throw new IOException("Target already exists: " + target);
        } else {
            // Retry a few times, waiting the given number of seconds between attempts.
            move(source, target, new ArrayList<>(Arrays.asList(1, 10, 30)));
        }
    }

    private void move(Path source, Path target, List<Integer> retries) throws Exception {
        try {
            // Only AccessDeniedException triggers a retry; any other exception propagates at once.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (AccessDeniedException originalException) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Failed to rename tmp directory: " + originalException.getMessage());
            // With waits 1, 10 and 30 the move is tried up to four times, sleeping 41 seconds in
            // total before the last exception is thrown.
            if (retries.isEmpty()) {
                traceUnmovableFiles(source);
                throw originalException;
            } else {
                // Removing the head shortens the shared list, so each recursive call sees one wait
                // fewer.
                int waitTime = retries.remove(0);
                Logger.getLogger(getClass().getName()).log(Level.INFO, "Failed to rename tmp directory, trying again in {0} seconds...", waitTime);
                // Seconds are converted to milliseconds.
                Thread.sleep(waitTime * 1000);
                move(source, target, retries);
            }
        }
        // Apply the parent directory's permissions to the moved tree
        try {
            long time = System.currentTimeMillis();
            // The target's parent supplies the ACL; after moving out/tmp to out/site, the ACL of
            // out is applied to site and everything under it.
            copyPermissions(target.getParent(), target);
            time = System.currentTimeMillis() - time;
            Logger.getLogger(MoveStep.class.getName()).log(Level.INFO, "Changing permissions took " + time + " ms");
        } catch (Exception ex) {
            // Errors while copying permissions are only logged and do not stop the step.
            Logger.getLogger(MoveStep.class.getName()).log(Level.WARNING, "Failed to set permissions on published material", ex);
        } 
    } 
    
    /**
     * Deletes every file under source that it can, logging each one it cannot, then walks again
     * and logs each file still present; directories are left in place.
     */
    private void traceUnmovableFiles(Path source) throws Exception {
        Logger.getLogger(MoveStep.class.getName()).log(Level.SEVERE, "Failed to move directory, now trying to find locked file...");
        try (Stream<Path> paths = Files.walk(source)) {
            paths.forEach((path) -> {
                if (!Files.isDirectory(path)) {
                    try {
                        Files.delete(path);
                    } catch (Exception ex) {
                        Logger.getLogger(MoveStep.class.getName()).log(Level.SEVERE, "Found locked file (not removable): " + path + ": " + ex.getMessage());
                    }
                }
            });
        }
        try (Stream<Path> paths = Files.walk(source)) {
            paths.forEach((path) -> {
                if(!Files.isDirectory(path)) {
                    Logger.getLogger(MoveStep.class.getName()).log(Level.SEVERE, "Found locked file {0}", path);
                }
            });
        }
    }

    /**
     * Copy set of permissions to another directory structure.
     *
     * @param permissionSource the directory containing the permissions to clone.
     * @param targetDir the directory to apply permissions to.
     * @throws IOException in case access to resources fails.
     */
    private static void copyPermissions(final Path permissionSource, Path targetDir) throws IOException {
        // Null where the file system offers no ACL view; nothing is changed then.
        final AclFileAttributeView view = Files.getFileAttributeView(permissionSource, AclFileAttributeView.class);
        if (view == null) {
            Logger.getLogger(MoveStep.class.getName()).log(Level.WARNING, "Could not get File Attribute View for {0}", permissionSource);
            return;
        }
        // The source ACL is read once, and the same entry list is set on every path.
        final List<AclEntry> entries = new ArrayList<>(view.getAcl());
        Files.walkFileTree(targetDir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                grant(dir);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                grant(file);
                return FileVisitResult.CONTINUE;
            }

            private void grant(Path path) throws IOException {
                // Each path needs its own view; a path without one is logged and skipped while the
                // walk goes on.
                AclFileAttributeView view = Files.getFileAttributeView(path, AclFileAttributeView.class);
                if (view == null) {
                    Logger.getLogger(MoveStep.class.getName()).log(Level.WARNING, "Could not get File Attribute View for {0}", path);
                    return;
                }
                view.setAcl(entries);
            }
        });
    }
}
