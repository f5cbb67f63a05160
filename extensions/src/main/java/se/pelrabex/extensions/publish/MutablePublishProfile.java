package se.pelrabex.extensions.publish;

import java.io.IOException;

/**
 * A publish profile that can be changed, saved and removed.
 */
public interface MutablePublishProfile extends PublishProfile {

    void setTitle(String title);

    void setDescription(String description);

    void setProfileData(byte[] data) throws IOException;

    void save() throws IOException;

    void remove() throws IOException;
}
