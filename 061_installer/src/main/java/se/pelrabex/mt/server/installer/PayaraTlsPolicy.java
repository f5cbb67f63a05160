/*
 * Builds dotted-name assignments, in the form path=value, for the protocol of http-listener-2 in
 * server-config, the listener PayaraPorts treats as HTTPS. They enable TLS 1.2 and 1.3 and
 * restrict the cipher suites to a fixed list of nine. The class cannot be instantiated.
 */
package se.pelrabex.mt.server.installer;

import java.util.List;
import java.util.stream.Collectors;

final class PayaraTlsPolicy
{
    static final String HTTPS_PROTOCOL_PATH =
            "configs.config.server-config.network-config.protocols.protocol.http-listener-2.ssl";

    private static final List<String> ALLOWED_CIPHER_SUITES = List.of(
            "TLS_AES_256_GCM_SHA384",
            "TLS_AES_128_GCM_SHA256",
            "TLS_CHACHA20_POLY1305_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256");

    private PayaraTlsPolicy()
    {
    }

    static List<String> allowedCipherSuites()
    {
        return ALLOWED_CIPHER_SUITES;
    }

    static String tls12Assignment()
    {
        return HTTPS_PROTOCOL_PATH + ".tls12-enabled=true";
    }

    static String tls13Assignment()
    {
        return HTTPS_PROTOCOL_PATH + ".tls13-enabled=true";
    }

    static String cipherSuitesAssignment()
    {
        // Each suite gets a leading plus and the suites are comma-joined, so the first two give
        // +TLS_AES_256_GCM_SHA384,+TLS_AES_128_GCM_SHA256.
        var allowlist = ALLOWED_CIPHER_SUITES.stream()
                .map(cipherSuite -> "+" + cipherSuite)
                .collect(Collectors.joining(","));
        return HTTPS_PROTOCOL_PATH + ".ssl3-tls-ciphers=" + allowlist;
    }
}
