package se.pelrabex.validator.errors;

import java.awt.Font;

/**
 * Implemented by validation errors that concern a font.
 */
public interface FontValidationError {

    /**
     * Returns the label font of the symbol or relation that the error refers to.
     */
    Font getFont();

}
