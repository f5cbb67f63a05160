package se.pelrabex.extensions.live;

import java.util.Optional;

/**
 * An extension serving icons of its own, by name.
 */
public interface LiveViewIconProvider extends LiveViewExtension {

    /**
     * @param size the size in pixels asked for
     */
    Optional<LiveViewIcon> getIcon(String iconName, int size);
}
