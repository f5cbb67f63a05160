/*
 * Declares an empty class with no fields, settings or methods.
 */
package se.pelrabex.mt.exp;

public class ExportSettings {
}
