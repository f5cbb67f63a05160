/*
 * Lets an object expose the EntityFactory that loads entities beneath it.
 */
package se.pelrabex.mt.pluginutils;

public interface EntityRoot {
    public EntityFactory entityFactory();
}
