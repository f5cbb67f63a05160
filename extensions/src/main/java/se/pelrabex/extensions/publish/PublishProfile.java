package se.pelrabex.extensions.publish;

import java.io.IOException;

/**
 * A stored publish profile: its type names the publish service that can use it, and its data is
 * the zipped profile content that the service reads.
 */
public interface PublishProfile {

    long getID();

    String getType();

    String getTitle();

    String getDescription();

    byte[] getProfileData() throws IOException;
}
