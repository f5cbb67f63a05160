package se.pelrabex.extensions.uploadservice;

import java.util.List;

import javax.swing.Icon;

import se.pelrabex.extensions.uploadservice.editor.UploadProfileEditor;

/**
 * A kind of upload target, with the profiles that configure it.
 */
public interface UploadService {

    String getId();

    String getName();

    String getDescription();

    Icon getSmallIcon();

    Icon getSmallIconSelected();

    List<? extends UploadProfile> loadProfiles();

    default boolean isCreatable() {
        return true;
    }

    UploadProfile createProfile(String name, String description);

    UploadProfileEditor getProfileEditor(UploadProfile profile);

    /**
     * @param alwaysOverwrite true if the publication replaces the target without asking
     * @return a message to confirm before uploading to the profile, or null if none is needed
     */
    UploadValidationMessage getValidationMessage(boolean alwaysOverwrite, UploadProfile profile);

    boolean isCompatible(UploadProfile profile) throws UploadProfileException;
}
