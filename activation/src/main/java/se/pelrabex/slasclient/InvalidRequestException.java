package se.pelrabex.slasclient;

/**
 * The licence server refused a request and said why, for example an unknown licence key or a key
 * with no activations left.
 */
public class InvalidRequestException extends Exception {

    private final String explanation;

    public InvalidRequestException(String explanation) {
        super(explanation);
        this.explanation = explanation;
    }

    /**
     * @return the reason the server gave, meant to be shown to the user
     */
    public String getExplanation() {
        return explanation;
    }
}
