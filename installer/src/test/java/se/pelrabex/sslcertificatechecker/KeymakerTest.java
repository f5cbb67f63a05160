/*
 * Makes real PKCS#12 key stores by running the keytool of the JDK that runs the tests, then hands
 * each file and password to Keymaker.verifyCertificateFollowsRules. A store with a subject
 * alternative name is expected to pass and return its alias. A store without one is expected to
 * fail with a set message, and a wrong password is expected to fail as a KeyStoreException too.
 */
package se.pelrabex.sslcertificatechecker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The checker's rules on PKCS#12 files made with the JDK's keytool.
 */
class KeymakerTest {

    /**
     * Used both as keytool's -storepass and as the password given to the checker, so each store
     * opens only with this value.
     */
    private static final char[] PASSWORD = "secret123".toCharArray();

    @TempDir
    Path dir;

    @Test
    void certificateWithSubjectAlternativeNamePassesTheRules() throws Exception {
        Path file = keytool("server.p12", "SAN=dns:localhost");
        // keytool stores the key pair under the alias server, and the checker is expected to
        // return that alias on success.
        assertEquals("server", Keymaker.verifyCertificateFollowsRules(file, PASSWORD));
    }

    @Test
    void certificateWithoutSubjectAlternativeNameFails() throws Exception {
        Path file = keytool("nosan.p12", null);
        KeyStoreException ex = assertThrows(KeyStoreException.class,
                () -> Keymaker.verifyCertificateFollowsRules(file, PASSWORD));
        assertEquals("Certificate is missing Subject Alternate Name (SAN)", ex.getMessage());
    }

    @Test
    void wrongPasswordDoesNotOpenTheFile() throws Exception {
        Path file = keytool("server.p12", "SAN=dns:localhost");
        assertThrows(KeyStoreException.class, () -> Keymaker.verifyCertificateFollowsRules(file, "wrong-one".toCharArray()));
    }

    /**
     * Returns the path of a new store holding one self-signed RSA 2048 key pair for CN=localhost,
     * valid for 30 days. A non-null extension is passed as -ext, while null makes a store with no
     * SAN.
     */
    private Path keytool(String name, String extension) throws Exception {
        Path file = dir.resolve(name);
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-validity", "30", "-storetype", "PKCS12",
                "-keystore", file.toString(), "-storepass", new String(PASSWORD)));
        if (extension != null) {
            command.add("-ext");
            command.add(extension);
        }
        // Standard error is merged into standard output and read to the end before waitFor, so the
        // child cannot block on a full pipe. When the exit code is not 0, keytool's messages
        // become the assertion message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
        return file;
    }
}
