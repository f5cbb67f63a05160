/*
 * Base type for paper sizes; its only contract is a public clone.
 */
package se.pelrabex.config.repository;

public interface IPaperSize extends Cloneable {
 
    IPaperSize clone();
    
}
