/*
 * Presents one stored FTP server record as an upload profile, reading and writing almost every
 * property straight through to that record. upload gets a transfer helper from TransferFactory and
 * fills in the password, prompting the user when the logon type asks for it. It then sends a
 * temporary zip of the source tree, the tree itself, or both, depending on the zipped and zip-only
 * flags. save adds a record with ID 0 to the shared settings before saving them, and remove
 * deletes the record.
 */
package se.pelrabex.mt.upload.ftp;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadException;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.upload.ftp.editor.PasswordPanel;
import se.pelrabex.mt.upload.ftp.storage.FTPServer;
import se.pelrabex.mt.upload.ftp.utils.TransferFactory;
import se.pelrabex.mt.upload.ftp.utils.TransferUtil;

public class FTPCopyProfile implements UploadProfile {
    
    /**
     * Shared with the service and all sibling profiles. Its settings must be loaded before the
     * new-profile constructor runs, because that constructor calls createServer on them.
     */
    private Context ctx;
    private FTPServer server;
    
    /**
     * Stored in the server record by constant name; toString only supplies a localized label for
     * display.
     */
    public static enum LogonType {
        ANONYMOUS("LogonType.anonymous"),
        NORMAL("LogonType.normal"),
        ASK_FOR_PASSWORD("LogonType.ask_for_password");
        
        private String description;
        
        private LogonType(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return Babel.getInstance().getString(description);
        }
        
    }
    
    public static enum Protocol {
        FTP("Protocol.ftp",21), FTPS("Protocol.ftps",21), SFTP("Protocol.sftp",22);
        
        private String description;
        private int defaultPort;

        private Protocol(String description, int defaultPort) {
            this.description = description;
            this.defaultPort = defaultPort;
        }

        @Override
        public String toString() {
            return Babel.getInstance().getString(description);
        }

        public int getDefaultPort() {
            return defaultPort;
        }
        
        
        
    }
    
    
    /**
     * Is this configuration new.
     */
    private boolean isNew = false;
    private Babel babel = Babel.getInstance();
    
    /**
     * Instantiate FTPCopyProfile to existing server.
     * @param server 
     */
    public FTPCopyProfile(Context ctx, FTPServer server) {
        this.ctx = ctx;
        this.server = server;
    }

    /**
     * Instantiate new FTPCopyProfile
     * @param uuid
     * @param title
     * @param description 
     */
    public FTPCopyProfile(Context ctx, String uuid, String title, String description) {
        this.ctx = ctx;
        this.server = this.ctx.getSettings().createServer();
        this.server.setUUID(uuid);
        this.server.setTitle(title);
        this.server.setDescription(description);
        isNew = true;
    }

    @Override
    public String getTitle() {
        return server.getTitle();
    }

    @Override
    public String getDescription() {
        return server.getDescription();
    }

    public void setTitle(String title) {
        server.setTitle(title);;
    }

    public void setDescription(String description) {
        server.setDescription(description);
    }

    public String getServer() {
        return server.getHostName();
    }

    public void setServer(String hostName) {
        server.setHostName(hostName);
    }

    public int getPort() {
        return server.getPort();
    }

    public void setPort(int port) {
        server.setPort(port);
    }

    public String getUsername() {
        return server.getUsername();
    }

    public void setUsername(String username) {
        server.setUsername(username);
    }

    public String getPassword() {
        return server.getPassword();
    }

    public void setPassword(String password) {
        server.setPassword(password);
    }

    public String getUuid() {
        return server.getUuid();
    }

    public void setUuid(String uuid) {
        server.setUuid(uuid);
    }

    public String getPath() {
        return server.getPath();
    }

    public void setPath(String path) {
        server.setPath(path);
    }

    public LogonType getLogonType() {
        // Enum.valueOf needs the stored string to equal a constant name exactly, as setLogonType
        // writes it; any other value throws IllegalArgumentException.
        return LogonType.valueOf(server.getLogonType());
    }

    public void setLogonType(LogonType logonType) {
        server.setLogonType(logonType.name());
    }

    public Protocol getProtocol() {
        return Protocol.valueOf(server.getProtocol());
    }

    public void setProtocol(Protocol protocol) {
        server.setProtocol(protocol.name());
    }

    public boolean isZipped() {
        return server.isZipped();
    }

    public void setZipped(boolean zipped) {
        server.setZipped(zipped);
    }

    public boolean isZipOnly() {
        return server.isZipOnly();
    }

    public void setZipOnly(boolean zipOnly) {
        server.setZipOnly(zipOnly);
    }

    public String getZipFileName() {
        return server.getZipFileName();
    }

    public void setZipFileName(String name) {
        server.setZipFileName(name);
    }
    
    public boolean isNotifySubscribers() {
        return server.isNotifySubscribers();
    }
    public void setNotifySubscribers(boolean notifySubscribers) {
        server.setNotifySubscribers(notifySubscribers);
    }

    @Override
    public boolean isNew() {
        return isNew;
    }

    @Override
    public void setPublishLocation(URL location) {
        server.setPublishLocation(location);
    }

    @Override
    public void finalizeUpload() {
        // Clearing a prompted password makes initPassword ask again on the next upload or
        // connection test.
        if (getLogonType() == LogonType.ASK_FOR_PASSWORD) {
            setPassword(null);
        }
    }
    

    @Override
    public URL getURL() {
        return server.getPublishLocation();
    }
    
    

    @Override
    public URL getBrowsableURL() throws MalformedURLException {
        throw new UnsupportedOperationException("Not supported");
    }
    
    

    @Override
    public void upload(File source, BiFunction<Path, String, Boolean> removeExistingFilter, ProgressCallback progress)
            throws UploadException, IOException {
        TransferUtil ftpUtil = TransferFactory.createFTPUtil(this);
        initPassword(ftpUtil);
        BiFunction<Path, String, Boolean> removeFilter;
        // In zip-only mode the caller's filter is replaced by one that answers false for every
        // entry.
        if (isZipped() && isZipOnly()) {
            removeFilter = (path, name) -> false;
        } else {
            removeFilter = removeExistingFilter;
        }
        if (isZipped()) {
            // The zip is created alone in a fresh temporary folder, so uploading that folder sends
            // only the zip.
            Path zipFile = createZipFileInEmptyFolder(source.toPath());
            Path zipDir = zipFile.getParent();
            File zipFileTree = zipDir.toFile();
            try {
                // The combined filter checks the caller's filter against the original source path
                // rather than the temporary folder, and also answers true for the zip's own file
                // name.
                ftpUtil.upload(zipFileTree, (path, name) -> {
                    return removeFilter.apply(source.toPath(), name) || name.equals(zipFile.getFileName().toString());
                }, progress);
            } finally {
                // The zip is deleted before its folder because Files.deleteIfExists fails on a
                // non-empty directory. The finally block runs this cleanup even when the upload
                // throws.
                Files.deleteIfExists(zipFile);
                Files.deleteIfExists(zipDir);
            }
        }
        
        // Flag cases: not zipped sends only the source tree; zipped without zip-only sends the zip
        // and then the tree; zipped and zip-only sends just the zip.
        if (!isZipped() || !isZipOnly()) {
            ftpUtil.upload(source, removeFilter, progress);
        }
    }

    @Override
    public boolean testConnection() {
        TransferUtil ftpUtil = TransferFactory.createFTPUtil(this);
        // A null helper from the factory is reported as a failed test rather than an exception.
        if (ftpUtil == null) {
            return false;
        }
        initPassword(ftpUtil);
        
        return ftpUtil.testConnection();
    }

    @Override
    public Class<? extends UploadService> getUploadService() {
        return FTPUploadService.class;
    }
    
    

    @Override
    public String getID() {
        return server.getDataUUID();
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public boolean isWebbable() {
        return !(getURL().toExternalForm().equals("http://no.url")); 
    }

    @Override
    public boolean isBrowsable() {
        return false;
    }

    @Override
    public void save() throws IOException {
        try {
            // ID 0 marks a record not yet added to the settings, so it is added exactly once. The
            // whole settings object is then saved.
            if (server.getID()==0) 
                ctx.getSettings().addServer(server);
            server.setEdited(true);
            ctx.getSettings().save();
        } catch (MTRemoteChangeException ex) {
            Logger.getLogger(FTPCopyProfile.class.getName()).log(Level.SEVERE, null, ex);
            // Remote change conflicts surface as IOException. In that case isNew stays true,
            // because the reset below is skipped.
            throw new IOException(ex);
        }
        isNew = false;
    }

    @Override
    public void remove() throws IOException {
        try {
            server.remove();
        } catch (MTRemoteChangeException ex) {
            Logger.getLogger(FTPCopyProfile.class.getName()).log(Level.SEVERE, null, ex);
            throw new IOException(ex);
        }
    }
    

    @Override
    public String toString() {
        return String.format("<b>%s</b> <br><i>(%s://%s:%d%s)</i>", getTitle(), getProtocol().name().toLowerCase(), getServer(), getPort(), getPath());
    }
    
    
    
    /**
     * Runs a connection test off the event dispatch thread and logs any Throwable, reporting it as
     * false. The helper's password is cleared only after testConnection returns normally.
     */
    public static class TestConnectionWorker extends SwingWorker<Boolean, Object> {
        private final TransferUtil ftpUtil;

        public TestConnectionWorker(TransferUtil ftpUtil) {
            this.ftpUtil = ftpUtil;
        }


        @Override
        protected Boolean doInBackground() throws Exception {
            boolean success;
            try {
                success = ftpUtil.testConnection();
                ftpUtil.setPassword(null);
            } catch (Throwable t) {
                Logger.getLogger(FTPCopyProfile.class.getName()).log(Level.SEVERE, null, t);
                success = false;
            }
            return success;
        }
    }
    
    private void initPassword(TransferUtil ftpUtil) {
        if (getPassword() == null || getPassword().isEmpty()) {
            if (getLogonType() == LogonType.ASK_FOR_PASSWORD) {
                try {
                    // invokeAndWait blocks the calling thread until the dialog closes, and throws
                    // an Error if called on the event dispatch thread. So in this case upload and
                    // testConnection must run off that thread.
                    SwingUtilities.invokeAndWait(() -> {
                        PasswordPanel passwordPanel = new PasswordPanel();
                        String[] options = new String[]{babel.getString("okButton.text"), babel.getString("cancelButton.text")};
                        int option = JOptionPane.showOptionDialog(null, passwordPanel, babel.getString("PasswordPanel.title"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
                        // Index 0 is the OK button, the first entry of options. Cancel, or closing
                        // the dialog (which returns -1), leaves the password unset.
                        if (option == 0) {
                            setPassword(passwordPanel.getPassword());
                        }
                    });
                } catch (InterruptedException | InvocationTargetException e) {
                    e.printStackTrace();
                }
                getPassword();
            }
        }
        // A password already held by the helper is kept; otherwise the profile's password,
        // possibly still null or empty, is passed on.
        if (!ftpUtil.isPasswordSet()) {
            ftpUtil.setPassword(getPassword());
        }
    }
    
    private Path createZipFileInEmptyFolder(Path fromPath) throws IOException {
        Path dir = Files.createTempDirectory("ftp-zipped-content");
        
        String fileName;
        // Without a configured name, the zip name is built from the current repository title
        // passed through FileUtil.getAllowedFileName, then "-", the time in pattern yyyy-MM-dd
        // HH.mm, and ".zip". This needs a store with a current repository.
        if (getZipFileName() == null || getZipFileName().isEmpty()) {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH.mm");
            fileName = String.format("%s-%s.zip", FileUtil.getAllowedFileName(ctx.getStore().getCurrentRepository().getTitle()), df.format(new Date()));
        } else {
            fileName = getZipFileName();
            // A configured name gets ".zip" appended if missing, so backup becomes backup.zip, and
            // the result is then passed through FileUtil.getAllowedFileName.
            if (!fileName.endsWith(".zip")) {
                fileName = fileName + ".zip";
            }
            fileName = FileUtil.getAllowedFileName(fileName);
        }
        
        
        Path zipPath = dir.resolve(fileName);

        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zipPath))) {
            // Links are followed to unlimited depth. Only visitFile adds entries, so directories
            // get no entries of their own and empty ones are absent from the zip.
            Files.walkFileTree(fromPath, EnumSet.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    String name = fromPath.relativize(file).toString().replace(File.separatorChar, '/'); // preserve folder structure inside the zip
                    zos.putNextEntry(new ZipEntry(name));
                    Files.copy(file, zos);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ex) {
            // try-with-resources has already closed the stream when this catch runs. The partial
            // zip and then its folder are removed before the exception is rethrown.
            Files.deleteIfExists(zipPath);
            Files.deleteIfExists(dir);
            throw ex;
        }
        
        return zipPath;
    }
    
}
