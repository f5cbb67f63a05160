package se.pelrabex.extensions.publish;

import java.util.List;

import se.pelrabex.extensions.store.MTCompleteModel;

/**
 * Adds extra fields to published models.
 */
public interface ModelFieldProvider extends FieldProvider {

    List<FieldContent> getContent(MTCompleteModel model);
}
