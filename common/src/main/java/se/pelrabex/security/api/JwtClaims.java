/*
 * An immutable holder for the issuer, subject, issued-at and expiry claims, made only through the
 * builder that withIssuer starts. The issuer is fixed when the builder is created; the other three
 * are optional and stay null unless set.
 */
package se.pelrabex.security.api;

import java.time.Instant;

/**
 * The registered claims of a JSON web token: issuer, subject, issued-at and expiry.
 */
public final class JwtClaims {

    private final String issuer;
    private final String subject;
    private final Instant issuedAt;
    private final Instant expiresAt;

    /**
     * Copies the builder's current values, so later builder changes do not affect a JwtClaims
     * already built, and build can be called again to get another instance.
     */
    private JwtClaims(Builder builder) {
        this.issuer = builder.issuer;
        this.subject = builder.subject;
        this.issuedAt = builder.issuedAt;
        this.expiresAt = builder.expiresAt;
    }

    public static Builder withIssuer(String issuer) {
        return new Builder(issuer);
    }

    public String getIssuer() {
        return issuer;
    }

    public String getSubject() {
        return subject;
    }

    public Instant getIssuedAt() {
        return issuedAt;
    }

    public Instant getExpiresAt() {
        return expiresAt;
    }

    /**
     * Each setter returns the same builder for chaining, and a second call to a setter overwrites
     * the first value.
     */
    public static final class Builder {

        private final String issuer;
        private String subject;
        private Instant issuedAt;
        private Instant expiresAt;

        private Builder(String issuer) {
            this.issuer = issuer;
        }

        public Builder subject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder issuedAt(Instant issuedAt) {
            this.issuedAt = issuedAt;
            return this;
        }

        public Builder expiresAt(Instant expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        public JwtClaims build() {
            return new JwtClaims(this);
        }
    }
}
