/*
 * Local view of the FTP profile bean; the ids it takes are the plugin data record ids that
 * createFtpProfile returns.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.Local;

import java.util.List;

import se.pelrabex.mt.web.beans.pojos.FtpProfile;

@Local
public interface MTProfilesLocal {

    long createFtpProfile(long repositoryId, FtpProfile profile);

    List<FtpProfile> getProfiles(long repositoryId);

    FtpProfile getProfile(long repoId, long id);

    void updateProfile(long id, FtpProfile updatedProfile);

    void deleteProfile(long id);
    
}
