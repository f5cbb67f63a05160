package se.pelrabex.extensions.publish;

import java.util.List;

import se.pelrabex.extensions.store.MTCompleteVertex;

/**
 * Adds extra fields to the published objects of model vertices.
 */
public interface VertexFieldProvider extends FieldProvider {

    List<FieldContent> getContent(MTCompleteVertex vertex);
}
