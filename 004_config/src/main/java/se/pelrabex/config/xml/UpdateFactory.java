/*
 * Upgrades old data one version step at a time, through UpdateManager instances chosen by version.
 */
package se.pelrabex.config.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import se.pelrabex.mt.tools.Version;

public abstract class UpdateFactory {
    
    public byte[] update(Version version, InputStream in) {
        UpdateManager um = createUpdateManager(version);
        byte[] updatedData = null;
        // Example: a manager for version A returns B, one for B returns C, and none exists for C,
        // so two passes run and C's bytes are returned; with no manager for the first version the
        // result is null.
        while (um != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            version = um.execute(in, baos);
            updatedData = baos.toByteArray();
            in = new ByteArrayInputStream(updatedData);
            um = createUpdateManager(version);
        }
        return updatedData;
    }
    
    protected abstract UpdateManager createUpdateManager(Version version);

}
