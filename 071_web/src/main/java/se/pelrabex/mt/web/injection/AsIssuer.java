/*
 * Immutable wrapper around a single issuer string, set once at construction.
 */
package se.pelrabex.mt.web.injection;

public class AsIssuer {
    private final String issuer;

    public AsIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getIssuer() {
        return issuer;
    }
}
