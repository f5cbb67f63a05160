/*
 * Paper size given by explicit float width and height values.
 */
package se.pelrabex.config.repository;

public interface ICustomPaperSize extends IPaperSize{
    float getWidth();
    float getHeigth();
}
