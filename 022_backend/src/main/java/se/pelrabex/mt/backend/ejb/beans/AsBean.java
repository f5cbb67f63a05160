/*
 * Fetches product tickets from an authentication server, first authenticating against an identity
 * provider. getProductTicket obtains an access bearer from the identity provider's token endpoint
 * using a cached session bearer. That session bearer comes from a two-step login answered with a
 * JWT signed by the server's RSA key pair. The login name and keys are read lazily from server
 * settings and kept in fields. Failures give null results with logged warnings.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.Lock;
import jakarta.ejb.LockType;
import jakarta.ejb.Singleton;
import jakarta.ejb.Startup;
import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.time.Duration;
import java.time.Instant;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.mt.backend.web.db.entities.ServerSettingEntity;
import se.pelrabex.mt.backend.web.injection.AsHost;
import se.pelrabex.mt.backend.web.injection.IdpHost;
import se.pelrabex.security.api.JwtClaims;
import se.pelrabex.security.api.Jwts;
import se.pelrabex.security.api.Security;
import se.pelrabex.security.api.keys.AsymmetricKey;

@Singleton
@Startup
public class AsBean extends ApiConsumer {

    private static final Duration SESSION_TTL = Duration.ofDays(10);

    private String idpUser;
    private PrivateKey idpUserPrivateKey;
    private PublicKey idpUserPublicKey;
    private String cachedBearer;
    private Instant cachedBearerTimeout;

    @Inject
    private Logger LOG;
    @PersistenceContext(unitName = "mt-backend")
    private EntityManager em;
    @Inject
    private AsHost asHost;
    @Inject
    private IdpHost idpHost;

    /**
     * Gets a product ticket from the AuthenticationServer.
     * @param product The product to get a ticket for.
     * @return The product ticket, or null if there is no product ticket or an error occurred.
     */
    public String getProductTicket(String product) {
        return getProductTicket(product, true);
    }

    /**
     * Gets a product ticket from the AuthenticationServer.
     * @param product The product to get a ticket for.
     * @param log404 Whether a 404 response from the AuthenticationServer is logged.
     * @return The product ticket, or null if there is no product ticket or an error occurred.
     * Failures are logged.
     */
    public String getProductTicket(String product, boolean log404) {
        // Any exception, including a missing "ticket" field, is logged and becomes null.
        try {
            String accessToken = getIdpAccessToken();
            if (accessToken == null) {
                return null;
            }
            // Product "x" gives <as host>/as-web/ws/api/v1/users/me/products/x/1.0/ticket; the
            // product is inserted without URL encoding.
            String url = asHost.url() + "/as-web/ws/api/v1/users/me/products/" + product + "/1.0/ticket";
            JsonObject result = getObject(url, accessToken, log404);
            return result == null ? null : result.getString("ticket");
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to get product ticket: " + product, ex);
            return null;
        }
    }

    @Lock(LockType.WRITE)
    private String getIdpAccessToken() throws Exception {
        // If the token call fails with a cached bearer, the cache is cleared and the method
        // recurses once. That call logs in anew with usedCachedBearer false, so it returns null
        // rather than recursing again. A null login result sends the token call without an
        // Authorization header, and the next call logs in again.
        boolean usedCachedBearer = true;
        if (cachedBearer == null || Instant.now().isAfter(cachedBearerTimeout)) {
            usedCachedBearer = false;
            // The ten days count from before the login request.
            cachedBearerTimeout = Instant.now().plus(SESSION_TTL);
            cachedBearer = getIdpSessionToken();
        }
        JsonObject response = getObject(idpHost.url() + "/idp-web/ws/api/v1/token", cachedBearer);
        if (response != null) {
            return response.getString("bearer");
        }
        if (usedCachedBearer) {
            cachedBearer = null;
            return getIdpAccessToken();
        }
        return null;
    }

    private String getIdpSessionToken() throws Exception {
        String idpUrl = idpHost.url() + "/idp-web/ws/api/v1";
        JsonObject loginName = Json.createObjectBuilder()
                .add("login-name", getIdpUser())
                .build();
        // Step one posts the login name without a token; the reply gives the challenge type, the
        // answer path and a bearer for step two.
        JsonObject response = post(idpUrl + "/login", null, loginName);
        if (response != null) {
            String challengeType = response.getString("challenge-type");
            if (!"PUBLIC_KEY".equals(challengeType)) {
                LOG.log(Level.WARNING, "Unrecognized challenge-type: " + challengeType);
                return null;
            }
            String path = response.getString("path");
            String bearer = response.getString("bearer");
            JsonObject challenge = Json.createObjectBuilder()
                    .add("challenge", createSignedJwt())
                    .add("challenge-type", challengeType)
                    .build();
            // Step two answers at that path with the signed JWT; only an AUTHENTICATED reply
            // yields the session bearer.
            response = post(idpUrl + path, bearer, challenge);
            challengeType = response == null ? null : response.getString("challenge-type");
            if ("AUTHENTICATED".equals(challengeType)) {
                return response.getString("bearer");
            }
            LOG.log(Level.WARNING, "Not authenticated with public key, challenge is: " + challengeType);
        }
        return null;
    }

    /**
     * A missing setting leaves the field null, so the query repeats on the next call.
     */
    private String getIdpUser() {
        if (idpUser == null) {
            idpUser = getSetting("auth.server-id");
        }
        return idpUser;
    }

    private PrivateKey getIdpUserPrivateKey() {
        if (idpUserPrivateKey == null) {
            idpUserPrivateKey = Security.getPrivateKey(getSetting("idp-user.private-key"));
        }
        return idpUserPrivateKey;
    }

    private PublicKey getIdpUserPublicKey() {
        if (idpUserPublicKey == null) {
            idpUserPublicKey = Security.getPublicKey(getSetting("idp-user.public-key"));
        }
        return idpUserPublicKey;
    }

    /**
     * Issuer and subject are both the server-id setting; a token issued at t expires at t + 120
     * seconds.
     */
    private String createSignedJwt() throws Exception {
        AsymmetricKey keyPair = AsymmetricKey.from(getIdpUserPrivateKey(), getIdpUserPublicKey());
        Instant now = Instant.now();
        JwtClaims claims = JwtClaims.withIssuer(getIdpUser())
                .subject(getIdpUser())
                .issuedAt(now)
                .expiresAt(now.plus(Duration.ofMinutes(2)))
                .build();
        return Jwts.signRSA(claims, keyPair);
    }

    /**
     * Null when no row has the key.
     */
    private String getSetting(String key) {
        try {
            return em.createNamedQuery("plugins.settings-value", ServerSettingEntity.class)
                    .setParameter("key", key)
                    .getSingleResult()
                    .getValue();
        } catch (NoResultException ex) {
            return null;
        }
    }

}
