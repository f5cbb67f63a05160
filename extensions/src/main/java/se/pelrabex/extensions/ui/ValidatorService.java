package se.pelrabex.extensions.ui;

/**
 * Plug-in service that opens the model validator.
 */
public interface ValidatorService {

    void showValidator();
}
