/*
 * Immutable wrapper around one issuer string, shaped like AsIssuer but a separate type.
 */
package se.pelrabex.mt.web.injection;

public class IdpIssuer {
    private final String issuer;

    public IdpIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getIssuer() {
        return issuer;
    }
}
