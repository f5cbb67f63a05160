/*
 * Declares the operations the factory's FTP and SFTP implementations provide: upload a local
 * directory, test the connection, list directory names under a root, and set or check the
 * password.
 */
package se.pelrabex.mt.upload.ftp.utils;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiFunction;

import se.pelrabex.extensions.ui.ProgressCallback;

public interface TransferUtil {

    /**
     * The filter receives a Path and a String and returns a Boolean.
     */
    public void upload(
            File localSourceDir,
            BiFunction<Path, String, Boolean> removeExistingFilter,
            ProgressCallback progressCallback)
                throws TransferException;    
    
    public boolean testConnection(); 

    public List<String> getDirectoryNames(String rootDir);

    public void setPassword(String password);

    public boolean isPasswordSet();

}
