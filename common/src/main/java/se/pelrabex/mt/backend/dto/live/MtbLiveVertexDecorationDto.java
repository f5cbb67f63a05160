package se.pelrabex.mt.backend.dto.live;

/**
 * A decoration drawn on a vertex.
 */
public class MtbLiveVertexDecorationDto {
}
