/*
 * Declares a public class with no fields, constructors or methods.
 */
package se.pelrabex.core.diagrams;

public class AngleEdgeRouter {

}
