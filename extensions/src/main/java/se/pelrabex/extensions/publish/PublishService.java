package se.pelrabex.extensions.publish;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadProfile;

/**
 * A kind of publication, such as a web site or a report, with the profiles that configure it.
 * <p>
 * The publish, validation and editor methods come in a short form and a long form that carries
 * more of the caller's state; each defaults to the other, so a service implements the one it
 * needs.
 */
public interface PublishService {

    /**
     * Where in a profile editor a validation problem is; passed back to
     * {@link #editProfile(Window, MutablePublishProfile, ProfileEditorKey, Runnable)} so that the
     * editor can open at that place.
     */
    interface ProfileEditorKey {
    }

    /**
     * Collects the reason why a profile can not be published.
     */
    interface InvalidMessage {

        void setTitle(String title);

        void setDescription(String description);

        /**
         * Marks the problem as one in the profile that the user can fix in the profile editor.
         */
        void setErrorInProfile(String title, String message, ProfileEditorKey key);
    }

    String getName();

    String getDescription();

    Icon getSmallIcon();

    Icon getSmallIconSelected();

    /**
     * @return the profile type that this service creates and handles
     */
    String getProfileType();

    boolean isCompatible(PublishProfile profile);

    boolean isCreatable();

    MutablePublishProfile createProfile(String name);

    PublishProfile importProfile(File zipFile);

    boolean isEditable();

    void editProfile(Window parent, MutablePublishProfile profile, Runnable editedCallBack);

    /**
     * Opens the profile editor at the place that the key names.
     */
    default void editProfile(Window parent, MutablePublishProfile profile, ProfileEditorKey key, Runnable editedCallBack) {
        editProfile(parent, profile, editedCallBack);
    }

    /**
     * @return true if every upload of the publication replaces the target without asking
     */
    boolean isAlwaysOverwrite(PublishProfile profile);

    /**
     * @return true if the profile can be published; otherwise the reason is put in msg
     */
    default boolean validateBeforePublish(PublishProfile profile, InvalidMessage msg) {
        return validateBeforePublish(profile, msg, new HashMap<>());
    }

    default boolean validateBeforePublish(PublishProfile profile, InvalidMessage msg, Map<String, Object> session) {
        return validateBeforePublish(profile, msg);
    }

    /**
     * Publishes with the target's subscriber setting and a new session.
     */
    default void publish(PublishProfile profile, UploadProfile target, ProgressCallback progress, Map<String, Object> props)
            throws PublishException, IOException {
        publish(profile, target, progress, props, target.isNotifySubscribers(), new HashMap<>());
    }

    /**
     * @param props settings of this run, such as the language
     * @param notifySubscribers whether subscribers of the published content are told about it
     * @param session state shared by the publications of one run
     */
    default void publish(PublishProfile profile, UploadProfile target, ProgressCallback progress, Map<String, Object> props,
            boolean notifySubscribers, Map<String, Object> session) throws PublishException, IOException {
        publish(profile, target, progress, props);
    }
}
