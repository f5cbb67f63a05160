package se.pelrabex.security.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.JwtParser;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import se.pelrabex.security.Salt;
import se.pelrabex.security.api.keys.AsymmetricKey;

/**
 * API keys are stored hashed (installer, backend) and checked when presented; servers sign the
 * tokens they show the identity provider with keys kept as text in their settings.
 */
class SecurityTest {

    @Test
    void storedApiKeyAcceptsOnlyItself() {
        HashedPassword stored = PasswordHandler.createNewHash(new UnhashedPassword("s3cret-key", 2)).orElseThrow();
        // Stored as text columns and read back, as the backend does.
        HashedPassword read = new HashedPassword(stored.hash(), Salt.fromBase64(stored.salt().toBase64()), 2);

        PasswordCheckResult right = PasswordHandler.checkPassword(new UnhashedPassword("s3cret-key", 2), read);
        assertTrue(right.ok());
        assertSame(read, right.hashedPassword());
        assertFalse(PasswordHandler.checkPassword(new UnhashedPassword("s3cret-kez", 2), read).ok());

        HashedPassword again = PasswordHandler.createNewHash(new UnhashedPassword("s3cret-key", 2)).orElseThrow();
        assertNotEquals(stored.hash(), again.hash());
        assertTrue(PasswordHandler.createNewHash(new UnhashedPassword("s3cret-key", 1)).isEmpty());
    }

    @Test
    void signedTokenVerifiesWithThePublicKeyAndNotOnceChanged() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String privatePem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(pair.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----";
        String publicText = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        AsymmetricKey key = AsymmetricKey.from(Security.getPrivateKey(privatePem), Security.getPublicKey(publicText));

        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        String token = Jwts.signRSA(JwtClaims.withIssuer("idp-user \"x\"").subject("idp-user")
                .issuedAt(now).expiresAt(now.plusSeconds(120)).build(), key);

        JwtParser parser = io.jsonwebtoken.Jwts.parserBuilder().requireIssuer("idp-user \"x\"")
                .setSigningKey(pair.getPublic()).build();
        Claims claims = parser.parseClaimsJws(token).getBody();
        assertEquals("idp-user", claims.getSubject());
        assertEquals(now.plusSeconds(120), claims.getExpiration().toInstant());

        String[] parts = token.split("\\.");
        String forged = parts[0] + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(
                "{\"iss\":\"idp-user \\\"x\\\"\",\"sub\":\"admin\"}".getBytes(StandardCharsets.UTF_8)) + "." + parts[2];
        assertThrows(JwtException.class, () -> parser.parseClaimsJws(forged));
        AsymmetricKey other = AsymmetricKey.create();
        assertThrows(JwtException.class, () -> io.jsonwebtoken.Jwts.parserBuilder()
                .setSigningKey(other.publicKey()).build().parseClaimsJws(token));
    }
}
