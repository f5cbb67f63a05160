package se.pelrabex.mt.backend.dto.live;

/**
 * The layout chosen for an object in the live view.
 */
public class MtbLiveSelectedLayoutDto {
}
