/*
 * Uploads a local directory tree to an FTP or explicit-TLS FTPS server, replacing selected remote
 * entries first, and also tests logins and lists remote directories. Each public operation opens
 * its own session with connect, works on the one shared client, and closes it with disconnect in a
 * finally block. upload goes to the target path, creating it segment by segment when it is
 * missing, deletes the remote children the filter picks, then copies recursively while reporting
 * percentage progress. The totalSize and uploadedSize counters are shared between upload and copy.
 * Every recursive step checks the callback for a user abort, which ends in a private exception
 * that upload logs and swallows.
 */
package se.pelrabex.mt.upload.ftp.utils.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.upload.ftp.Babel;
import se.pelrabex.mt.upload.ftp.FTPCopyProfile;
import se.pelrabex.mt.upload.ftp.utils.TransferException;

public class FTPUtil extends CommonUtil {

	private static final String DIRECTORY_PATH_SEPARATOR = "/";
	private final Babel langBundle = Babel.getInstance();
	private FTPClient client;
	/**
	 * Byte count of the whole source tree, set once per upload and used as the percentage
	 * denominator.
	 */
	private long totalSize = 0;
	/**
	 * Bytes sent so far in the current upload; reset by upload because one instance can run
	 * several uploads.
	 */
	private long uploadedSize = 0;

	public FTPUtil(FTPCopyProfile profile) {
		super(profile);
		// Only the FTPS protocol value selects a TLS client; every other protocol gets plain FTP.
		init(profile.getProtocol() == FTPCopyProfile.Protocol.FTPS);
	}
	
	public FTPUtil(String hostname, int port, String username, String password, boolean ssl) {
		super(hostname, port, username, password);
		init(ssl);
	}

	private void init(boolean ssl) {
		if(ssl) {
			// The single-argument constructor gives explicit TLS on TLSv1.2, and endpoint checking
			// turns on hostname verification for the server certificate.
			FTPSClient sClient = new FTPSClient("TLSv1.2");
			sClient.setTrustManager(null);
			sClient.setEndpointCheckingEnabled(true);
			this.client = sClient;
		} else
			this.client = new FTPClient();
	}

	/**
	 * Works relative to the current working directory: a directory is entered, its children are
	 * deleted recursively, and then the method steps back to the parent and removes the now-empty
	 * directory, so the caller's directory is unchanged on success.
	 */
	private void delete(FTPFile file, ProgressCallback progress)
		throws IOException, TransferException, AbortException {

		if(progress.isUserAborting()) {
			progress.aborted();
			disconnect();
			throw new AbortException();
		}

		if(file.isDirectory()) {

			if(!client.changeWorkingDirectory(file.getName()))
				throw new TransferException("Error changeing directory.",
					langBundle.getString("FTPUtil.error.changeing_directory"));

			if(!file.isSymbolicLink()) {
				// A listing opens a data connection, so passive mode and FTPS protection are set
				// right before it.
				enterPassiveMode();
				for(FTPFile ftpFile : listChildren())
					if(!ftpFile.equals(file))
						delete(ftpFile, progress);
			}

			if(!client.changeToParentDirectory() || !client.removeDirectory(file.getName()))
				throw new TransferException("Error removing directory.",
					langBundle.getString("FTPUtil.error.removing_directory"));

		} else if(file.isFile() && !client.deleteFile(file.getName())) {
			throw new TransferException("Error deleting file.",
				langBundle.getString("FTPUtil.error.deleting_file"));
		}
	}

	/**
	 * Splits on '/', entering each segment from the current directory and creating it when missing, so a leading
	 * slash is ignored. An empty path returns true.
	 */
	private boolean createPath(String path, ProgressCallback progress) throws IOException, AbortException {
		boolean ret = true;
		Pattern regex = Pattern.compile("[^/]+");
		Matcher matcher = regex.matcher(path);
		String curDir;
		while(matcher.find() && ret) {
			if(progress.isUserAborting()) {
				progress.aborted();
				disconnect();
				throw new AbortException();
			}
			curDir = matcher.group();
			// Short-circuit order: an existing segment is only entered, and makeDirectory runs
			// only when entering fails; for a path like "a/b", a missing "b" is created inside "a"
			// and then entered.
			ret = client.changeWorkingDirectory(curDir)
				|| (client.makeDirectory(curDir) && client.changeWorkingDirectory(curDir));
		}
		return ret;
	}
	
	/**
	 * Uploads the children of source into the current remote directory. existingDir says whether
	 * that directory existed before, which makes same-named remote files get deleted before each
	 * upload.
	 */
	private void copy(File source, ProgressCallback progress, boolean existingDir)
		throws IOException, TransferException, AbortException {

		for (File file : source.listFiles()) {
			
			if(progress.isUserAborting()) {
				progress.aborted();
				disconnect();
				throw new AbortException();
			}

			if(file.isDirectory()) {
				// makeDirectory fails when the directory already exists, so its result tells the
				// recursive call whether old files may be there; the changeWorkingDirectory call
				// that follows is the real existence check.
				boolean createdDir = client.makeDirectory(file.getName());
				if(!client.changeWorkingDirectory(file.getName()))
					throw new TransferException("Error creating directory.",
                            langBundle.getString("FTPUtil.error.creating_directory"));
				copy(file, progress, !createdDir);
				client.changeToParentDirectory();
			} else if(file.isFile()) {
                if(existingDir)
                    client.deleteFile(file.getName());
                FileInputStream fis = new FileInputStream(file);
                OutputStream storeFileStream = null;
                try {
                client.setFileType(FTP.BINARY_FILE_TYPE);
                enterPassiveMode();
                storeFileStream = client.storeFileStream(file.getName());
                // storeFileStream only opens the data connection, so a 1xx preliminary reply is
                // what counts as success here.
                int replyCode = client.getReplyCode();
                if(!FTPReply.isPositivePreliminary(replyCode)) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, "STOR command failed, replycode: "+replyCode);
                    throw new TransferException("Error uploading file.",
                            langBundle.getString("FTPUtil.error.uploading_file"));
                }
                byte[] buffer = new byte[1024*1024];
                int len = fis.read(buffer);
                while (len != -1) {
                    uploadedSize += len;
                    storeFileStream.write(buffer, 0, len);
                    // Float division keeps the fraction instead of truncating it; for example 50
                    // MB sent of 200 MB gives 0.25 × 100 = 25.
                    progress.stepProgress((int)(uploadedSize/(float)totalSize*100));
                    len = fis.read(buffer);
                }
                storeFileStream.flush();
                } finally {
                    // The nested finally closes the store stream even when closing the local file
                    // throws.
                    try {
                        fis.close();
                    } finally {
                        if(storeFileStream != null)
                            storeFileStream.close();
                    }
                }
                // The server sends the final transfer reply only after the data stream is closed,
                // so this call must come after the finally block.
                if(!client.completePendingCommand()) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error uploading file!");
                    throw new TransferException("Error uploading file.",
                            langBundle.getString("FTPUtil.error.uploading_file"));
                }
			}
		}
	}

	@Override
	public void upload(File sourceDir, BiFunction<Path, String, Boolean> removeExistingFilter, ProgressCallback progress)
		throws TransferException {

		try {
			Logger.getLogger(getClass().getName()).log(Level.INFO,
				String.format("Uploading '%s' to '%s'", sourceDir.getCanonicalPath(), getPath()));
			// The size is taken from the local tree before connecting, so progress depends on it
			// staying unchanged during the upload.
			totalSize = FileUtil.getFolderSize(sourceDir);
			uploadedSize = 0;

			if (!connect())
				throw new TransferException("Error logging in.",
					langBundle.getString("FTPUtil.error.logging_in"));

			if(progress.isUserAborting()) {
				progress.aborted();
				disconnect();
				// An abort at this point returns normally without throwing.
				return;
			}

			String path = getPath();

			// First try to change to the directory, to see if it exists
			if (!client.changeWorkingDirectory(path)) {
				if(!createPath(path, progress))
					throw new TransferException("Could not create directory.",
						langBundle.getString("FTPUtil.error.creating_directory"));
			} else {
				String workingDirectory = client.printWorkingDirectory();
				// printWorkingDirectory gives null when the server's reply cannot be read as a
				// path.
				if(workingDirectory == null)
					throw new TransferException(String.format(
						langBundle.getString("FTPUtil.error.unknown"), 1));

				enterPassiveMode();
				for (FTPFile ftpFile : listChildren())
					if(removeExistingFilter.apply(sourceDir.toPath(), ftpFile.getName()))
						delete(ftpFile, progress);
			}
			
			// Passes true because the target directory may already hold files that the filter
			// kept, so same-named ones are replaced.
			copy(sourceDir, progress, true);

			Logger.getLogger(getClass().getName()).log(Level.INFO, "Upload completed!");
		} catch (AbortException ex) {
			// An abort has already been reported to the callback and ends the upload quietly.
			Logger.getLogger(FTPUtil.class.getName()).log(Level.INFO, null, ex);
		} catch (SocketException ex) {
			throw new TransferException(ex, langBundle.getString("FTPUtil.error.connecting"));
		} catch (IOException ex) {
			throw new TransferException(ex);
		} finally {
			try {
				disconnect();
			} catch (IOException ex) {}
		}
	}

	private List<FTPFile> listChildren() throws IOException {
		return Arrays.asList(client.listFiles()).stream()
			.filter(f -> f!=null && ! f.getName().equals(".") && ! f.getName().equals(".."))
			.collect(Collectors.toList());
	}

	private boolean connect() throws IOException {
		Logger.getLogger(getClass().getName()).log(Level.INFO,
			String.format("Connecting to '%s:%d'...", getHostname(), getPort()));
		// Timeouts are in milliseconds: 10 s for sockets opened by connect and 20 s to establish
		// the connection. The keep-alive value is in seconds.
		client.setDefaultTimeout(10000);
		client.setConnectTimeout(20000);
		client.setControlKeepAliveTimeout(60);
		client.setBufferSize(1024 * 1024);
		client.connect(getHostname(), getPort());

		client.setAutodetectUTF8(true);

		boolean success = client.login(getUsername(), getPassword());
		if(success) {
			Logger.getLogger(getClass().getName()).log(Level.INFO, "Connected successfully");

			// Replaces the default timeout on the control socket that is already open, giving 20 s
			// per read.
			client.setSoTimeout(20 * 1000);

			if(client instanceof FTPSClient) {
				FTPSClient sClient = ((FTPSClient)client);

				// Setup secure connection
				sClient.execPBSZ(0); // RFC 2228 command to use with TLS security
				sClient.execPROT("P"); // RFC 2228 command -- data channel protection level
			}

		} else {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not connect!");
		}
	    
	    return success;
	}

	private void disconnect() throws IOException	{
		Logger.getLogger(getClass().getName()).log(Level.INFO, "Logging out...");
		// A failed logout throws after the socket is closed.
		try {
			if(!client.logout())
				throw new TransferException("Error logging out.",
					langBundle.getString("FTPUtil.error.logging_out"));
		} finally {
			client.disconnect();
		}
		Logger.getLogger(getClass().getName()).log(Level.INFO, "Logged out");
	}

	@Override
	public boolean testConnection() throws TransferException {
		try {
			if(!isPasswordSet()) {
				// Without a password the test fails at once, with no network contact.
				return false;
			}
			Logger.getLogger(getClass().getName()).log(Level.INFO, "Testing connection...");
			boolean result = connect();
			disconnect();
			if(result) {
				Logger.getLogger(getClass().getName()).log(Level.INFO, "Tested successfully");
			} else {
				Logger.getLogger(getClass().getName()).log(Level.WARNING, "Test unsuccessful!");
			}
			return result;
		} catch (IOException ex) {
			Logger.getLogger(FTPUtil.class.getName()).log(Level.WARNING, null, ex);
			try {
				// Closes the socket directly, without a logout, after a failed connect or logout.
				client.disconnect();
			} catch (IOException ex1) {}
		}
		return false;
	}
	
	@Override
	public List<String> getDirectoryNames(String parent) {
		try {
			 Logger.getLogger(getClass().getName()).log(Level.INFO, String.format("Listing directories in folder '%s'", parent));
			 connect();
			 enterPassiveMode();
			FTPFile[] dirs = client.listDirectories(parent);
			List<String> result = new ArrayList<>();
			for(FTPFile dir : dirs)
				result.add(dir.getName());
			 Logger.getLogger(getClass().getName()).log(Level.INFO, "Directory listing completed");
			return result;
		} catch (IOException ex) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
		} finally {
			try {
				disconnect();
			} catch (IOException ex1) {}
		}
		return new ArrayList<>();
	}
	
	/**
	 * Called before every listing or store so that passive mode and data-channel protection hold
	 * for the transfer that follows.
	 */
	private void enterPassiveMode() throws IOException {
		if(client instanceof FTPSClient) {
			FTPSClient sClient = ((FTPSClient)client);
			sClient.execPBSZ(0); // RFC 2228 command to use with TLS security
			sClient.execPROT("P"); // RFC 2228 command -- data channel protection level
		}
		client.enterLocalPassiveMode();
	}

	@SuppressWarnings("serial")
	private class AbortException extends Exception {}
}
