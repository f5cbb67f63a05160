package se.pelrabex.extensions.live;

import java.util.List;

/**
 * An extension adding icons to the vertices of a Live publication.
 */
public interface LiveViewVertexDecoratorProvider extends LiveViewExtension {

    List<Decorator> getDecorators(LiveViewSnapshot snapshot, LiveViewVertex vertex);

    /**
     * An icon at a corner of a vertex.
     *
     * @param iconName the name of an icon of the provider
     * @param placement where the icon goes; TOP_RIGHT when null
     */
    record Decorator(String iconName, Placement placement) {
    }

    enum Placement {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }
}
