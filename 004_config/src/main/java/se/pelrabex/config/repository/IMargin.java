/*
 * Four float page margins that can be copied through a public clone.
 */
package se.pelrabex.config.repository;

public interface IMargin extends Cloneable {
    float getTop();
    float getBottom();
    float getLeft();
    float getRight();
    
    IMargin clone();
}
