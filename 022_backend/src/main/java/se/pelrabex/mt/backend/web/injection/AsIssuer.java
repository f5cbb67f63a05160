/*
 * Immutable holder for one issuer string, fixed at construction and read through getIssuer.
 */
package se.pelrabex.mt.backend.web.injection;

public class AsIssuer {
    private final String issuer;

    public AsIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getIssuer() {
        return issuer;
    }
}
