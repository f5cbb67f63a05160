/*
 * A preference key; ApplicationProfile uses its code for XML element names and error messages.
 */
package se.pelrabex.config;

public interface Setting {

    String getCode();
}
