/*
 * An empty public class with no fields or methods.
 */
package se.pelrabex.config.repository.xml;

public class ModelRulesHandler {
}
