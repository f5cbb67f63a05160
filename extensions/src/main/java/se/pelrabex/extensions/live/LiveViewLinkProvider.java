package se.pelrabex.extensions.live;

import java.util.List;
import java.util.UUID;

/**
 * An extension adding links to the models and objects of a Live publication.
 */
public interface LiveViewLinkProvider extends LiveViewExtension {

    /**
     * @return the ID of the field the links are shown in
     */
    UUID fieldProviderId();

    List<LiveViewLink> getModelLinks(LiveViewSnapshot snapshot, String modelUuid);

    List<LiveViewLink> getObjectLinks(LiveViewSnapshot snapshot, String modelUuid, String objectUuid);
}
