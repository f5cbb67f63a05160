/*
 * Declares a publication made from a repository: its profile, snapshot, base URL, publish date and
 * notification models, with remove and save that may throw MTAccessException.
 */
package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * A publication made from a repository, with its notifications.
 */
public interface MTPublication {

    Collection<MTNotificationModel> findNotificationModels();

    String getBaseUrl();

    Long getId();

    String getProfileId();

    Date getPublishDate();

    Long getSnapshotId();

    void processNotifications(List<Long> modelIds);

    void remove() throws MTAccessException;

    void save() throws MTAccessException;
}
