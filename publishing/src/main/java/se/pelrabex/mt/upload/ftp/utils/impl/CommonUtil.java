package se.pelrabex.mt.upload.ftp.utils.impl;

import se.pelrabex.mt.upload.ftp.FTPCopyProfile;
import se.pelrabex.mt.upload.ftp.utils.TransferUtil;

/**
 * Connection settings shared by the FTP and SFTP transfers. The password is held apart from the
 * profile, so a prompted password lives only as long as the transfer.
 */
public abstract class CommonUtil implements TransferUtil {

    private final String hostname;
    private final int port;
    private final String username;
    private final String path;
    private String password;

    /**
     * Takes host, port, user and target folder from the profile; the password is set separately.
     */
    public CommonUtil(FTPCopyProfile profile) {
        this.hostname = profile.getServer();
        this.port = profile.getPort();
        this.username = profile.getUsername();
        this.path = profile.getPath();
    }

    /**
     * For a connection without a profile, such as a connection test or a folder listing; the
     * target folder is the login folder.
     */
    public CommonUtil(String hostname, int port, String username, String password) {
        this.hostname = hostname;
        this.port = port;
        this.username = username;
        this.password = password;
        this.path = "";
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPath() {
        return path;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * An empty password counts as not set.
     */
    @Override
    public boolean isPasswordSet() {
        return password != null && !password.isEmpty();
    }
}
