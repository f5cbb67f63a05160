/*
 * Gives the client message for a failed check, and an empty string otherwise.
 */
package se.pelrabex.jpaqueryframework.ejb;

/**
 * Turns validation results into messages for clients.
 */
public final class QueryValidator {

    private QueryValidator() {
    }

    public static String failedValidationToMessage(QueryValidationResult result) {
        // A null result is treated like a success.
        if (result == null || result.isSuccess()) {
            return "";
        }
        return result.getMessage();
    }
}
