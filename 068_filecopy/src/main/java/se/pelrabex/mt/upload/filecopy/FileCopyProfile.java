/*
 * Concrete profile for the file copy service: it binds profiles to FileCopyUploadService and
 * persists them as a properties file. One constructor restores a profile from a saved file, the
 * other builds a new one from values; save writes the inherited properties to the inherited
 * settings file with the UUID as header comment, and remove deletes that file.
 */
package se.pelrabex.mt.upload.filecopy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Properties;

import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.mt.upload.filecopy.utils.AbstractFileCopyProfile;

public class FileCopyProfile extends AbstractFileCopyProfile {

    public FileCopyProfile(File file, Context ctx) throws FileNotFoundException, IOException {
        super(file, ctx);
    }

    public FileCopyProfile(Context ctx, String uuid, String title, String description, File path)
            throws MalformedURLException {
        super(ctx, uuid, title, description, path);
    }

    @Override
    public Class<? extends UploadService> getUploadService() {
        return FileCopyUploadService.class;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void save() throws IOException {
        saveConfig();
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void remove() throws IOException  {
        removeConfig();
    }

    private void saveConfig() throws IOException {
        Properties p = getProperties();
        File f = getSettingsFile();
        if (!f.isFile()) {
            f.createNewFile();
        }
        // Opening the stream truncates the file, so each save replaces the earlier contents rather
        // than appending to them.
        try (FileOutputStream fos = new FileOutputStream(f)) {
            p.store(fos, getUuid());
        }
    }

    private void removeConfig() {
        File f = getSettingsFile();
        f.delete();
    }
}
