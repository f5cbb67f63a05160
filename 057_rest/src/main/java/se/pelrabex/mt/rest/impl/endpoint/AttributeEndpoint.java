/*
 * Declares the reads of one attribute of a model by id and of all its attributes.
 */
package se.pelrabex.mt.rest.impl.endpoint;

public interface AttributeEndpoint {
    JsonData getAttribute(long modelId, long attributeId);

    JsonData getAttributes(long modelId);
}
