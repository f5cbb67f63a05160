package se.pelrabex.extensions.documents;

/**
 * The outcome of a Validator: success, a warning (the value may still be stored) or an error (it
 * may not). Each outcome is an instance of the matching nested interface.
 */
public abstract class ValidationResult {

    private final String validationMessage;

    private ValidationResult(String validationMessage) {
        this.validationMessage = validationMessage;
    }

    public static ValidationResult success() {
        return new Success();
    }

    public static ValidationResult warning(String message) {
        return new Warning(message);
    }

    public static ValidationResult error(String message) {
        return new Error(message);
    }

    /**
     * @return the message shown for the outcome; empty for a success
     */
    public String getValidationMessage() {
        return validationMessage;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + validationMessage + "]";
    }

    public interface SuccessValidation {
        String getValidationMessage();
    }

    public interface WarningValidation {
        String getValidationMessage();
    }

    public interface ErrorValidation {
        String getValidationMessage();
    }

    private static final class Success extends ValidationResult implements SuccessValidation {
        private Success() {
            super("");
        }
    }

    private static final class Warning extends ValidationResult implements WarningValidation {
        private Warning(String message) {
            super(message);
        }
    }

    private static final class Error extends ValidationResult implements ErrorValidation {
        private Error(String message) {
            super(message);
        }
    }
}
