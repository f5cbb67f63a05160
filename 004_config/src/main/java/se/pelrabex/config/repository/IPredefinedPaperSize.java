/*
 * Paper size chosen by an identifier plus an orientation string.
 */
package se.pelrabex.config.repository;

public interface IPredefinedPaperSize extends IPaperSize {
    String getId();
    String getOrientation();
    
}
