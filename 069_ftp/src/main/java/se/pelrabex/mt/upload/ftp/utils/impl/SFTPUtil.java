/*
 * Uploads a local directory tree to a remote directory over SFTP with JSch, using password login
 * and a known_hosts file; it can also list remote subdirectories and test a connection. upload
 * opens a session and channel and trims trailing slashes from the target path. It then either
 * deletes the filter-selected entries of an existing remote directory or creates the path segment
 * by segment, and finally copies the tree recursively while reporting percent progress. The
 * session and channel live in fields shared by every method, so the recursive helpers depend on
 * the channel's current directory, which they change with cd and restore with "..". A user abort
 * seen through the progress callback disconnects and unwinds through a private exception that
 * upload logs instead of rethrowing.
 */
package se.pelrabex.mt.upload.ftp.utils.impl;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.upload.ftp.Babel;
import se.pelrabex.mt.upload.ftp.FTPCopyProfile;
import se.pelrabex.mt.upload.ftp.utils.TransferException;

public class SFTPUtil extends CommonUtil {
    private static final char DIRECTORY_PATH_SEPARATOR = '/';
    /**
     * Loaded into JSch by every constructor, so host keys are checked against the entries in this
     * file under the user's home.
     */
    private static final String
            SSH_FOLDER = String.format("%s/.2conciliate/ssh/known_hosts", System.getProperty("user.home"));
    private Babel babel;
    /**
     * Byte counts behind the progress percentage; upload resets both at the start of every call.
     */
    private long totalSize;
    private long uploadedSize;
    private Babel langBundle;
    /**
     * Set by connect or upload; the private helpers assume it is connected and sitting in the
     * right remote directory.
     */
    private ChannelSftp sftpChannel;
    private Session session;
    private JSch jsch;

    public SFTPUtil(FTPCopyProfile profile) {
        super(profile);
        babel = Babel.getInstance();
        totalSize = 0;
        uploadedSize = 0;
        langBundle = Babel.getInstance();
        jsch = new JSch();
        loadKnownHosts();
    }

    public SFTPUtil(String hostname, int port, String username, String password) {
        super(hostname, port, username, password);
        babel = Babel.getInstance();
        totalSize = 0;
        uploadedSize = 0;
        langBundle = Babel.getInstance();
        jsch = new JSch();
        loadKnownHosts();
    }

    /**
     * A missing or unreadable known_hosts file is only logged, so construction still succeeds.
     */
    private void loadKnownHosts() {
        try {
            jsch.setKnownHosts(SSH_FOLDER);
        } catch (JSchException ex) {
            Logger.getLogger(SFTPUtil.class.getName()).log(Level.WARNING, null, ex);
        }
    }

    /**
     * Works relative to the channel's current directory, which must be the parent of path on
     * entry. Any SftpException at any depth becomes a TransferException with the
     * removing-directory message.
     */
    private void delete(String path, boolean isDir,  ProgressCallback progress)
            throws TransferException, AbortException {
        if (progress.isUserAborting()) {
            progress.aborted();
            disconnect();
            throw new AbortException();
        }

        try {
            if (isDir) {
                sftpChannel.cd(path);
                Vector<ChannelSftp.LsEntry> vector = sftpChannel.ls(".");
                for (ChannelSftp.LsEntry lsEntry : vector) {
                    if (!".".equals(lsEntry.getFilename()) && !"..".equals(lsEntry.getFilename())) {
                        delete(lsEntry.getFilename(), lsEntry.getAttrs().isDir(), progress);
                    }
                }

                // Goes back to the parent before rmdir, because path was given relative to that
                // parent.
                sftpChannel.cd("..");
                sftpChannel.rmdir(path);
            } else {
                sftpChannel.rm(path);
            }
        } catch (SftpException ex) {
            throw new TransferException(ex, langBundle.getString("SFTPUtil.error.removing_directory"));
        }
    }

    /**
     * Matches runs of characters other than '/', starting from the root. For "/srv//site/" it
     * visits "srv" and then "site", and leaves the channel inside the last one for copy to use.
     */
    private void createPath(String path, ProgressCallback progress) throws SftpException, AbortException {
        Pattern regex = Pattern.compile("[^" + DIRECTORY_PATH_SEPARATOR + "]+");
        Matcher matcher = regex.matcher(path);
        sftpChannel.cd(DIRECTORY_PATH_SEPARATOR + "");

        while (matcher.find()) {
            if (progress.isUserAborting()) {
                progress.aborted();
                disconnect();
                throw new AbortException();
            }
            String curDir = matcher.group();
            try {
                sftpChannel.cd(curDir);
            } catch (SftpException ex) {
                // Any cd failure is treated as a missing directory; if mkdir also fails, the
                // SftpException goes up to upload.
                sftpChannel.mkdir(curDir);
                sftpChannel.cd(curDir);
            }
        }
    }

    /**
     * Mirrors the children of source into the channel's current directory, recursing into
     * subdirectories and returning with "..".
     */
    private void copy(File source, ProgressCallback progress)  throws IOException, TransferException, AbortException {
        for (File file : source.listFiles()) {
            if (progress.isUserAborting()) {
                progress.aborted();
                disconnect();
                throw new AbortException();
            }
            
            if (file.isDirectory()) {
                try {
                    // A failed mkdir is ignored so an existing remote directory is reused; if the
                    // directory really is absent, the following cd fails and reports the
                    // creating-directory error.
                    sftpChannel.mkdir(file.getName());
                } catch (SftpException ex) {}
                try {
                    sftpChannel.cd(file.getName());
                    copy(file, progress);
                    sftpChannel.cd("..");
                } catch (SftpException ex) {
                    throw new TransferException(ex, langBundle.getString("SFTPUtil.error.creating_directory"));
                }

            } else if (file.isFile()) {
                FileInputStream fis = new FileInputStream(file);
                try {
                    // OVERWRITE replaces any remote file with the same name.
                    sftpChannel.put(fis, file.getName(), ChannelSftp.OVERWRITE);
                } catch (SftpException ex) {
                    // Closes the local stream before leaving with the exception.
                    fis.close();
                    throw new TransferException(ex, langBundle.getString("SFTPUtil.error.uploading_file"));
                }
                fis.close();
                uploadedSize += file.length();
                // Cumulative percent, e.g. 250 of 1000 bytes gives 25; if both sizes are 0, the
                // float 0/0 is NaN and the int cast yields 0.
                progress.stepProgress((int) (((float)uploadedSize/totalSize)*100));
            }
        }

    }

    @Override
    public void upload(File sourceDir, BiFunction<Path,String, Boolean> removeExistingFilter, ProgressCallback progress)
            throws TransferException {
        try {
            totalSize = FileUtil.getFolderSize(sourceDir);
            uploadedSize = 0;
            session = jsch.getSession(getUsername(), getHostname(), getPort());
            session.setPassword(getPassword());
            session.connect();

            sftpChannel = (ChannelSftp) session.openChannel("sftp");
            sftpChannel.connect();
            String path = getPath();
            
            // Strips trailing slashes but keeps a lone "/", e.g. "/var/www//" becomes "/var/www".
            while (path.length() > 1 && path.charAt(path.length() - 1) == DIRECTORY_PATH_SEPARATOR) {
                // Remove DIRECTORY separator from end of string
                path = path.substring(0, path.length() - 1);
            }
            
            // An abort here returns normally before the remote tree is touched.
            if (progress.isUserAborting()) {
                progress.aborted();
                disconnect();
                return;
            }
            
            //Recursively delete filtered contents of path if path exists on remote server
            try {
                // lstat throws SftpException when the path is absent, and the outer catch then
                // creates it; an SftpException from the ls below also lands in that catch.
                SftpATTRS lstat = sftpChannel.lstat(path);
                if (lstat != null && lstat.isDir()) {
                    try {
                        sftpChannel.cd(path);
                    } catch (SftpException ex) {
                        throw new TransferException(ex, langBundle.getString("SFTPUtil.error.changing_directory"));
                    }
                    Vector<ChannelSftp.LsEntry> vector = sftpChannel.ls(".");
                    for (ChannelSftp.LsEntry lsEntry : vector) {
                        if (!".".equals(lsEntry.getFilename())
                                && !"..".equals(lsEntry.getFilename())
                                && removeExistingFilter.apply(sourceDir.toPath(), lsEntry.getFilename())) {
                            delete(lsEntry.getFilename(), lsEntry.getAttrs().isDir(), progress);                }
                    }
                } else {
                    // A non-directory already at the target path stops the upload.
                    throw new TransferException(langBundle.getString("SFTPUtil.error.file_on_path"));
                }
            } catch (SftpException ex) { //If directory doesn't exist create path
                try {
                    createPath(path, progress);
                } catch (SftpException ex1) {
                    throw new TransferException(ex1, langBundle.getString("SFTPUtil.error.creating_directory"));
                }
            }

            // Both branches leave the channel inside path, so the tree's contents go directly
            // there.
            copy(sourceDir, progress);
            disconnect();

        } catch (AbortException ex) {
            Logger.getLogger(SFTPUtil.class.getName()).log(Level.INFO, null, ex);
        } catch (JSchException ex) {
            throw new TransferException(ex);
        } catch (IOException ex) {
            throw new TransferException(ex);
        } finally {
            disconnect();
        }
    }

    /**
     * Opens a fresh session and channel into the shared fields; a JSchException is logged and
     * reported as false.
     */
    private boolean connect() {
        try {
            session = jsch.getSession(getUsername(), getHostname(), getPort());

            session.setPassword(getPassword());
            session.connect();
            sftpChannel = (ChannelSftp) session.openChannel("sftp");
            sftpChannel.connect();
            return true;
        } catch (JSchException ex) {
            Logger.getLogger(SFTPUtil.class.getName()).log(Level.WARNING, null, ex);
            return false;
        }
    }

    private void disconnect() {
        // The null checks let this run before any connection has been made.
        if (sftpChannel != null) {
            sftpChannel.exit();
        }
        if (session != null) {
            session.disconnect();
        }
    }

    @Override
    public boolean testConnection() throws TransferException {
        // With no password set, no connection is attempted and the result is false.
        if (getPassword() == null) {
            return false;
        }
        boolean result = connect();
        disconnect();
        return result;
    }
    
    /**
     * Opens its own connection per call and keeps only entries whose attributes mark a directory;
     * a failed connect or listing returns an empty list.
     */
    @Override
    public List<String> getDirectoryNames(String parent) {
        try {
            if (!connect()) {
                disconnect();
                return new ArrayList<>();
            }
            List<String> result = new ArrayList<>();
            for (Object o : sftpChannel.ls(parent)) {
                ChannelSftp.LsEntry lsEntry = (ChannelSftp.LsEntry) o;
                if (lsEntry.getAttrs().isDir()) {
                    result.add(lsEntry.getFilename());
                }
            }
            disconnect();
            return result;
        } catch (SftpException ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
            disconnect();
            return new ArrayList<>();
        }
    }
    
    /**
     * Carries no data; it is thrown after progress.aborted() and disconnect to unwind out of the
     * recursive helpers.
     */
    private class AbortException extends Exception {    
    }
}
