/*
 * Chooses a TransferUtil implementation from a protocol. The profile and the explicit-settings
 * overloads use the same mapping: FTP and FTPS share FTPUtil, and SFTP gets SFTPUtil.
 */
package se.pelrabex.mt.upload.ftp.utils;

import se.pelrabex.mt.upload.ftp.FTPCopyProfile;
import se.pelrabex.mt.upload.ftp.utils.impl.FTPUtil;
import se.pelrabex.mt.upload.ftp.utils.impl.SFTPUtil;

public class TransferFactory {

    public static TransferUtil createFTPUtil(FTPCopyProfile profile) {
        switch (profile.getProtocol()) {
            case FTP:
            case FTPS:
                return new FTPUtil(profile);
            case SFTP:
                return new SFTPUtil(profile);
        }
        // Reached only for a protocol value that no case above covers.
        throw new IllegalArgumentException();
    }
    
    public static TransferUtil createFTPUtil(FTPCopyProfile.Protocol protocol, String hostname, int port, String username, String password) {
        switch (protocol) {
            case FTP:
            case FTPS:
                // FTPS differs from FTP only through this boolean passed to the shared FTPUtil.
                return new FTPUtil(hostname, port, username, password, protocol == FTPCopyProfile.Protocol.FTPS);
            case SFTP:
                return new SFTPUtil(hostname, port, username, password);
        }
        throw new IllegalArgumentException();
    }
    

}
