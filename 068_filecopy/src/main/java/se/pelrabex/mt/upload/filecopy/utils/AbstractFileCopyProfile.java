/*
 * Upload profile whose settings live in a Properties object, either read from a file or built from
 * constructor arguments, with the target directory cached beside it. upload creates the target,
 * marks existing top-level entries for removal, optionally zips the source in a temporary folder
 * and moves the zip into place, deletes the marked entries, and then moves or copies the source
 * contents in unless the profile is zip-only. Subclasses supply the upload service, save and
 * remove.
 */
package se.pelrabex.mt.upload.filecopy.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadException;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.upload.filecopy.Context;
import se.pelrabex.mt.upload.filecopy.PermissionRestorer;

public abstract class AbstractFileCopyProfile implements UploadProfile {

  public final static String REPOSITORY_NAME = "repositoryName";
  public final static String UUID = "uuid";
  private final static String TITLE = "title";
  private final static String DESCRIPTION = "description";
  private final static String PATH = "path";
  private final static String URL = "url";
  private static final String REPOSITORY_NAME_IN_PATH = "repositoryNameInPath";
  private static final String ZIPPED = "shouldZip";
  private static final String ZIPPED_ONLY = "zipOnly";
  private static final String ZIPPED_FILENAME = "zipFileName";
  private final Context ctx;

  private Properties prop = new Properties();
  private Path targetDirectory;
  /**
   * Relative path within the target directory, used by getURL only when no URL is stored.
   */
  private String relativeBrowsablePath;

  /**
   * Loads the profile from a properties file. If the repository title has changed and the path
   * held the old name, every occurrence is rewritten and the profile is saved. Example: a path of
   * /data/Old/out, a stored name of Old and a current title of New give /data/New/out.
   */
  public AbstractFileCopyProfile(File file, Context ctx) throws FileNotFoundException, IOException {
    this.ctx = ctx;

    try (FileInputStream in = new FileInputStream(file)) {
      prop.load(in);
    }
    String currentRepositoryName = ctx.getStore().getCurrentRepository().getTitle();
    // A file without the repositoryName key falls back to the current title, so no rewrite happens
    // for it.
    String repositoryName = getRepositoryName();

    boolean repositoryNameInPath = Boolean.parseBoolean(prop.getProperty(REPOSITORY_NAME_IN_PATH, "false"));

    String pathString = prop.getProperty(PATH);
    // Paths.get throws NullPointerException if the file has no path property.
    this.targetDirectory = fixPath(Paths.get(pathString));

    if (!repositoryName.equals(currentRepositoryName) && repositoryNameInPath) {
      pathString = this.targetDirectory.toAbsolutePath().toString().replace(repositoryName, currentRepositoryName);
      this.targetDirectory = fixPath(Paths.get(pathString));
      save();
    }

  }

  /**
   * Builds a new profile for the currently open repository. PATH keeps the absolute path as given,
   * while targetDirectory is the same path with '#' removed from its last name.
   */
  public AbstractFileCopyProfile(Context ctx, final String uuid, final String title, final String description, final File path) throws MalformedURLException {
    this.ctx = ctx;
    setUuid(uuid);
    prop.setProperty(TITLE, title);
    prop.setProperty(DESCRIPTION, description);
    this.targetDirectory = fixPath(path.toPath());
    prop.setProperty(PATH, path.getAbsolutePath());
    setRepositoryName(ctx.getStore().getCurrentRepository().getTitle());
  }

  public String getTitle() {
    return prop.getProperty(TITLE);
  }

  public void setTitle(String title) {
    prop.setProperty(TITLE, title);
  }

  public String getDescription() {
    return prop.getProperty(DESCRIPTION);
  }

  public void setDescription(String description) {
    prop.setProperty(DESCRIPTION, description);
  }

  private void setUuid(String uuid) {
    prop.setProperty(UUID, uuid);
  }

  public String getUuid() {
    return prop.getProperty(UUID);
  }

  private void setRepositoryName(String repositoryName) {
    prop.setProperty(REPOSITORY_NAME, repositoryName);
  }

  /**
   * Falls back to the current repository title when the properties have no stored name.
   */
  public String getRepositoryName() {
    String currentRepositoryName = ctx.getStore().getCurrentRepository().getTitle();
    return prop.getProperty(REPOSITORY_NAME, currentRepositoryName);
  }

  /**
   * Rebuilds the cached directory from the PATH property only if it was never set. Both
   * constructors set it.
   */
  public File getPath() {
    if (this.targetDirectory == null) {
      this.targetDirectory = fixPath(Paths.get(prop.getProperty(PATH)));
    }
    return this.targetDirectory.toFile();
  }

  public void setPath(File path) {
    this.targetDirectory = fixPath(path.toPath());
    prop.setProperty(PATH, path.getAbsolutePath());
  }

  public void setURL(URL url) {
    if (url != null) {
      prop.setProperty(URL, url.toExternalForm());
    }
  }

  /**
   * Resolution order is: the stored URL, then the browsable path resolved under the target as a
   * file URL (for example, /srv/out plus index.html gives file:/srv/out/index.html), then null. A
   * malformed stored URL is logged and also gives null.
   */
  @Override
  public URL getURL() {
    try {
      String url = prop.getProperty(URL);
      if (prop.getProperty(URL) != null) {
        return new URL(url);
      } else if (this.relativeBrowsablePath == null) { /* We have no data on where to find the browsable url */
        return null;
      } else {
        return this.targetDirectory.resolve(this.relativeBrowsablePath).toUri().toURL();
      }
    } catch (MalformedURLException ex) {
      Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
    }
    return null;
  }

  /**
   * Unlike getURL, this looks only at the stored URL and returns null silently when that URL is
   * malformed.
   */
  public URL getStoredURL() {
    String url = prop.getProperty(URL);
    if (url != null) {
      try {
        return new URL(url);
      } catch (MalformedURLException ex) {
        return null;
      }
    }
    return null;
  }

  @Override
  public URL getBrowsableURL() throws MalformedURLException {
    return this.targetDirectory.toUri().toURL();
  }

  public void setBrowsablePath(String relativePath) {
    this.relativeBrowsablePath = relativePath;
  }

  @Override
  public abstract Class<? extends UploadService> getUploadService();

  @Override
  public void upload(File source, BiFunction<Path, String, Boolean> removeExistingFilter, ProgressCallback progress) throws UploadException, IOException {
    try {
      // Creates missing parent directories as well; any failure is reported as an UploadException.
      if (!Files.exists(targetDirectory)) {
        Files.createDirectories(targetDirectory);
      }
    } catch (IOException ex) {
      throw new UploadException(targetDirectory + " does not exist", ex);
    }

    // The restorer is checked for null before each use below.
    PermissionRestorer permissionRestorer = PermissionRestorer.newInstance(targetDirectory);

    // In zip-only mode the filter never matches, so existing entries are kept and zips accumulate.
    // Otherwise the caller's filter gets the source path and each entry's file name.
    BiFunction<Path, String, Boolean> removeFilter = isZipped() && isZipOnly()
        ? (path, name) -> false : removeExistingFilter;
    List<Path> removeFiles;
    // Files.list looks only at direct children of the target. The try block closes the directory
    // stream.
    try (Stream<Path> listing = Files.list(targetDirectory)) {
      removeFiles = listing
          .filter(p -> removeFilter.apply(source.toPath(), p.getFileName().toString()))
          .collect(Collectors.toList());
    }

    if (isZipped()) {
      Path fromPath = source.toPath();

      Path targetZip;
      // An explicit name gets .zip appended if missing and is then sanitized; for example, report
      // becomes report.zip. It is dropped from the removal list so the deletion loop cannot delete
      // the zip that is about to be written.
      if (getZipFileName() != null && !getZipFileName().isEmpty()) {
        String name = getZipFileName();
        if (!name.endsWith(".zip")) {
          name = name + ".zip";
        }
        name = FileUtil.getAllowedFileName(name);
        targetZip = targetDirectory.resolve(name);
        removeFiles.remove(targetZip);

      } else {
        // With no explicit name, the profile tries <repository>-<timestamp>.zip, then the same
        // name with " (2)", then " (3)", and so on, until it finds a name that does not exist.
        String copySuffix = "";
        int copyNum = 2;
        while (Files.exists(getZipFilePath(targetDirectory, getRepositoryName(), copySuffix))) {
          copySuffix = " (" + copyNum + ")";
          copyNum++;
        }

        targetZip = getZipFilePath(targetDirectory, getRepositoryName(), copySuffix);
        removeFiles.remove(targetZip);
      }

      // The temporary zip already has the final file name, so a successful rename puts it in place
      // directly.
      Path sourceZip = createZipFileInEmptyFolder(fromPath, targetZip);
      try {
        // renameTo can fail, for example across file systems; the fallback is to copy the zip and
        // delete the temporary file.
        if (!sourceZip.toFile().renameTo(targetZip.toFile())) {
          FileUtil.copy(sourceZip.toFile(), targetZip.toFile());
          Files.delete(sourceZip);
        }
      } catch (IOException ex) {
        throw new UploadException(ex);
      } finally {
        // This runs whether or not the move worked. deleteIfExists tolerates a zip that has
        // already been moved away, and the parent is the temporary folder made only for this zip.
        Files.deleteIfExists(sourceZip);
        Files.deleteIfExists(sourceZip.getParent());
      }

    }

    try {
      // Plain files are deleted and directories are removed as whole trees; symbolic links are
      // checked through their targets by both tests.
      for (Path p : removeFiles) {
        if (Files.isRegularFile(p)) {
          Files.delete(p);
        }
        if (Files.isDirectory(p)) {
          FileUtil.deltree(p.toFile());
        }
      }

      /* skip if zipped only */
      if (!isZipped() || !isZipOnly()) {

        // First tries to move the whole source directory onto the target in one rename. On
        // success, the target's permissions are made to inherit from its parent.
        if (source.renameTo(targetDirectory.toFile())) {
          if (permissionRestorer != null) {
            permissionRestorer.inheritPermissions(targetDirectory.getParent(), targetDirectory);
          }
        } else { /* rename failed, copy the content */

          // Per-child fallback: each child is renamed if possible and otherwise copied,
          // overwriting directories. The emptied or partly copied source is then deleted.
          for (File child : source.listFiles()) {
            File target = targetDirectory.resolve(child.getName()).toFile();

            if (child.renameTo(target)) {
              if (permissionRestorer != null) {
                permissionRestorer.inheritPermissions(targetDirectory.getParent(), target.toPath());
              }
            } else {
              if (child.isDirectory()) {
                FileUtil.copyOverwriteDirectory(child, target);
              } else {
                FileUtil.copy(child, target);
              }
            }
          }
          FileUtil.deltree(source);
        }
      }

    } catch (IOException ex) {
      throw new UploadException(ex);
    }

  }

  /**
   * Zips every regular file under fromPath into a new temporary folder, following links with no
   * depth limit. Entry names are relative and use '/', so /tmp/s/a/b.txt becomes a/b.txt. Empty
   * directories get no entry.
   */
  private Path createZipFileInEmptyFolder(Path fromPath, Path toPath) throws IOException {
    Path zipPath = Files.createTempDirectory("ftp-zipped-content").resolve(toPath.getFileName());

    try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zipPath))) {
      Files.walkFileTree(fromPath, EnumSet.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, new SimpleFileVisitor<Path>() {
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
          String name = fromPath.relativize(file).toString().replace(File.separatorChar, '/');
          zos.putNextEntry(new ZipEntry(name));
          Files.copy(file, zos);
          return FileVisitResult.CONTINUE;
        }

      });

    } catch (IOException ex) {
      // On failure, the partial zip and its temporary folder are removed before the exception is
      // passed on.
      Files.deleteIfExists(zipPath);
      Files.deleteIfExists(zipPath.getParent());
      throw ex;
    }

    return zipPath;
  }

  private static Path getZipFilePath(Path parent, String repositoryName, String suffix) {

    // The time part is built to minute precision, so two calls within the same minute give the
    // same base name, and upload's suffix loop then tells them apart.
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH.mm");
    String fileName = String.format("%s-%s",
        FileUtil.getAllowedFileName(repositoryName),
        df.format(new Date()));

    return parent.resolve(String.format("%s%s.zip", fileName, suffix));
  }

  @Override
  public String getID() {
    // The ID is a name-based UUID from the UTF-8 bytes of the title. The same title always gives
    // the same ID, and renaming the profile changes it.
    return java.util.UUID.nameUUIDFromBytes(getTitle().getBytes(StandardCharsets.UTF_8)).toString();
  }

  @Override
  public boolean isEditable() {
    return true;
  }

  @Override
  public boolean isBrowsable() {
    return true;
  }

  @Override
  public boolean isWebbable() {
    // True only when the source contents are copied (not zip-only) and a URL can be formed from a
    // stored URL or a browsable path.
    return (!isZipped() || !isZipOnly()) && (getURL() != null || this.relativeBrowsablePath != null);
  }

  @Override
  public abstract void save() throws IOException;

  @Override
  public abstract void remove() throws IOException;

  @Override
  public String toString() {
    return String.format("<b>%s</b> <br><i>(%s)</i>", getTitle(), getPath());
  }

  @Override
  public boolean isNew() {
    // A profile counts as new until its <uuid>.properties file exists in the settings folder.
    return !getSettingsFile().isFile();
  }

  /**
   * Removes every '#' from the last path element only; for example, /out/#a#b becomes /out/ab. A
   * path with no parent, such as a single name, is returned unchanged.
   */
  private Path fixPath(Path path) {
    Path parent = path.getParent();
    return parent != null
        ? parent.resolve(path.getFileName().toString().replace("#", ""))
        : path;
  }

  public File getSettingsFile() {
    return new File(ctx.getSettingsFolder(), String.format("%s.properties", getUuid()));
  }

  public void setZipped(boolean selected) {
    prop.setProperty(ZIPPED, Boolean.toString(selected));
  }

  public boolean isZipped() {
    // Absent or unparseable values read as false, as in isZipOnly.
    return Boolean.parseBoolean(prop.getProperty(ZIPPED));
  }

  public void setZipOnly(boolean zipOnly) {
    prop.setProperty(ZIPPED_ONLY, Boolean.toString(zipOnly));
  }

  public boolean isZipOnly() {
    return Boolean.parseBoolean(prop.getProperty(ZIPPED_ONLY));
  }

  public String getZipFileName() {
    return prop.getProperty(ZIPPED_FILENAME);
  }

  public void setZipFileName(String zipFileName) {
    // A null name is ignored, so this cannot clear a stored name. An empty string is stored, and
    // upload treats it as no name.
    if (zipFileName == null) {
      return;
    }
    prop.setProperty(ZIPPED_FILENAME, zipFileName);
  }

  public Context getContext() {
    return ctx;
  }

  public Properties getProperties() {
    // Recomputes the flag on every call by a substring test against the current repository title.
    // The file constructor reads this flag to decide whether to rewrite the path.
    if (getPath().getPath().contains(ctx.getStore().getCurrentRepository().getTitle())) {
      prop.setProperty(REPOSITORY_NAME_IN_PATH, "true");
    } else {
      prop.setProperty(REPOSITORY_NAME_IN_PATH, "false");
    }
    return prop;
  }

}
