/*
 * Contract for a profile section: load reads its settings from the profile and default documents,
 * and save writes them back.
 */
package se.pelrabex.mt.publish.html.profile;

import org.w3c.dom.Document;

import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;

public interface ProfilePart {

    void load(PublishProfile mtProfile, Document profile, Document defaultProfile);

    void save(MutablePublishProfile mtProfile, Document emptyDoc);
}
