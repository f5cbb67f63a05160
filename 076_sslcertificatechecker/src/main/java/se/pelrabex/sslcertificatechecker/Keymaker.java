/*
 * Opens PKCS#12 key stores from disk, inspects their entries, checks their single key entry
 * against a fixed set of rules and against the system's trusted roots, and copies certificates or
 * key-and-chain pairs into JKS key stores. Every public method takes a path and a password and
 * loads the store again through loadKeyStore, so calls share no state and each call reads the file
 * anew. Trust checking goes from the single key alias to its leaf certificate and the non-root
 * members of its chain. These feed a PKIX path build anchored on the accepted issuers of the
 * system trust managers. Load failures of every kind are rethrown as KeyStoreException.
 */
package se.pelrabex.sslcertificatechecker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * A utility to check and manipulate keystores.
 */
public class Keymaker {
	/**
	 * Lists only the aliases of trusted-certificate entries, so key entries are skipped even
	 * though they carry certificates. An empty list means the store holds no such entries.
	 */
	public static List<String> getCertificateAliases(Path sourceKeyStoreFile, char[] sourceKeyStorePwd)
			throws KeyStoreException {
		KeyStore sourceKeyStore;
		try {
			sourceKeyStore = loadKeyStore(sourceKeyStoreFile, sourceKeyStorePwd, "PKCS12");
		} catch (Exception ex) {
			// A missing file, a wrong store password or a bad format all surface here as one
			// KeyStoreException, with the cause kept.
			throw new KeyStoreException("Failed to open source key store", ex);
		}

		List<String> aliases = new ArrayList<>();
		for (Enumeration<String> aliasEnumeration = sourceKeyStore.aliases(); aliasEnumeration.hasMoreElements();) {
			String alias = aliasEnumeration.nextElement();
			if (sourceKeyStore.isCertificateEntry(alias)) {
				aliases.add(alias);
			}
		}
		return aliases;
	}

	/**
	 * Walks the aliases the same way as getCertificateAliases but keeps key entries, which are the
	 * private keys with their chains.
	 */
	public static List<String> getKeyAliases(Path sourceKeyStoreFile, char[] sourceKeyStorePwd)
			throws KeyStoreException {
		KeyStore sourceKeyStore;
		try {
			sourceKeyStore = loadKeyStore(sourceKeyStoreFile, sourceKeyStorePwd, "PKCS12");
		} catch (Exception ex) {
			throw new KeyStoreException("Failed to open source key store", ex);
		}

		List<String> aliases = new ArrayList<>();
		for (Enumeration<String> aliasEnumeration = sourceKeyStore.aliases(); aliasEnumeration.hasMoreElements();) {
			String alias = aliasEnumeration.nextElement();
			if (sourceKeyStore.isKeyEntry(alias)) {
				aliases.add(alias);
			}
		}
		return aliases;
	}

	/**
	 * Each SAN entry is a two-element list of a type number and a value. Only values given as a
	 * String, such as DNS names and IP addresses, are kept, and byte-array forms are dropped.
	 * Collecting into a set removes duplicate names. A certificate with no SAN extension at all is
	 * rejected rather than returning an empty set.
	 */
	public static Set<String> getSAN(Path keyStore, String alias, char[] passwd)
			throws KeyStoreException, CertificateParsingException {
		X509Certificate cert = getCertificate(keyStore, alias, passwd);
		Collection<List<?>> sanCollection = cert.getSubjectAlternativeNames();
		if (sanCollection == null) {
			throw new KeyStoreException("Certificate is missing Subject Alternate Name (SAN)");
		}
		return sanCollection.stream()
				.map(list -> list.get(1))
				.filter(String.class::isInstance)
				.map(String.class::cast)
				.collect(Collectors.toSet());
	}

	/**
	 * Get the singular alias of the key in a pkcs#12 store.
	 * 
	 * @param keyStore The xxx.pfx file
	 * @param passwd   the password to open it
	 * @return the alias
	 */
	public static String getSingleKeyAlias(Path keyStore, char[] passwd) throws KeyStoreException {
		// Only key entries count. A file holding one private key plus extra trusted-certificate
		// entries still passes, while zero keys or two keys fail.
		List<String> aliases = Keymaker.getKeyAliases(keyStore, passwd);
		if (aliases.isEmpty()) {
			throw new KeyStoreException("Certificate file does not contain any aliases");
		} else if (aliases.size() > 1) {
			throw new KeyStoreException("Certificate file contains more that one alias");
		}
		return aliases.get(0);
	}

	/**
	 * Trust is checked for the lone key entry only. Its leaf certificate and the non-root members
	 * of its chain go to the PKIX builder, which throws when no path reaches a system-trusted
	 * root.
	 */
	public static void verifyCertificateTrusted(Path keyStore, char[] passwd) throws GeneralSecurityException {
		String certificateAlias = getSingleKeyAlias(keyStore, passwd);

		X509Certificate cert = getCertificate(keyStore, certificateAlias, passwd);

		Certificate[] intermediateCertificates = Keymaker.getIntermediateCertificates(keyStore, certificateAlias,
				passwd);

		verifyCertificateTrusted(cert, intermediateCertificates);
	}

	/**
	 * The store password is passed again as the private-key password, which is how the rule that
	 * both passwords must match is enforced. The alias found is returned so callers can reuse it.
	 */
	public static String verifyCertificateFollowsRules(Path keyStore, char[] passwd) throws KeyStoreException {
		String certificateAlias = getSingleKeyAlias(keyStore, passwd);
		verifyCertificateFollowsRules(keyStore, passwd, certificateAlias, passwd);
		return certificateAlias;
	}

	/**
	 * Verify that a certificate follows the 2c8 rules.
	 */
	public static void verifyCertificateFollowsRules(Path sourceKeyStoreFile, char[] sourceKeyStorePwd,
			String sourceAlias, char[] sourcePrivateKeyPwd) throws KeyStoreException {
		KeyStore sourceKeyStore;
		try {
			sourceKeyStore = loadKeyStore(sourceKeyStoreFile, sourceKeyStorePwd, "PKCS12");
		} catch (Exception ex) {
			throw new KeyStoreException("Failed to open source key store", ex);
		}

		// The checks run in a fixed order and stop at the first failure, so the message names the
		// first broken rule: alias present, certificate present, chain non-empty, X.509 type,
		// valid now, private-key entry, SAN present, and key recoverable with the given password.
		if (!sourceKeyStore.containsAlias(sourceAlias)) {
			throw new KeyStoreException(String.format("Source keystore does not contain alias '%s'", sourceAlias));
		}
		if (sourceKeyStore.getCertificate(sourceAlias) == null) {
			throw new KeyStoreException(
					String.format("Source keystore does not contain a certificate for alias '%s'", sourceAlias));
		}

		Certificate[] certChain = sourceKeyStore.getCertificateChain(sourceAlias);
		if ((certChain == null) || (certChain.length == 0)) {
			throw new KeyStoreException(
					String.format("Source keystore does not contain a certificate chain for alias '%s'", sourceAlias));
		}

		// This check makes the cast below safe from ClassCastException.
		if (!(sourceKeyStore.getCertificate(sourceAlias) instanceof X509Certificate)) {
			throw new KeyStoreException(String.format(
					"Source keystore contains a certificate for alias '%s', but it is not a X509 certificate",
					sourceAlias));
		}

		X509Certificate cert = (X509Certificate) sourceKeyStore.getCertificate(sourceAlias);
		try {
			// The certificate is compared with the current clock, so the same file can pass today
			// and fail after its notAfter date.
			cert.checkValidity();
		} catch (CertificateExpiredException ex) {
			throw new KeyStoreException("Certificate has expired");
		} catch (CertificateNotYetValidException ex) {
			throw new KeyStoreException("Certificate is not yet valid");
		}

		if (!sourceKeyStore.entryInstanceOf(sourceAlias, KeyStore.PrivateKeyEntry.class)) {
			throw new KeyStoreException(
					String.format("Source keystore with alias '%s' does not contain a private key", sourceAlias));
		}

		try {
			// The KeyStoreException thrown here is not a CertificateParsingException, so it passes
			// the catch below unchanged. Only an undecodable SAN extension is reported as a parse
			// failure.
			if (cert.getSubjectAlternativeNames() == null) {
				throw new KeyStoreException("Certificate is missing Subject Alternate Name (SAN)");
			}
		} catch (CertificateParsingException ex) {
			throw new KeyStoreException("Failed to parse certificate", ex);
		}

		try {
			// The recovered key is discarded, because this call only proves that the password
			// opens it.
			sourceKeyStore.getKey(sourceAlias, sourcePrivateKeyPwd);
		} catch (UnrecoverableKeyException ex) {
			throw new KeyStoreException(
					"Invalid password for private key in source keystore, must be same as keystore's password");
		} catch (Exception ex) {
			throw new KeyStoreException("Failed to load private key in source keystore", ex);
		}

	}

	/**
	 * Read the server certificate from a PFX file and write it to a certificate
	 * store. It is added to the target keystore, using the target alias.
	 */
	public static void copyCertificate(Path sourceKeyStoreFile, char[] sourceKeyStorePwd, String sourceAlias,
			Path targetKeyStoreFile, char[] targetKeystorePwd, String targetAlias) throws KeyStoreException {

		KeyStore sourceKeyStore;
		try {
			sourceKeyStore = loadKeyStore(sourceKeyStoreFile, sourceKeyStorePwd, "PKCS12");
		} catch (Exception ex) {
			throw new KeyStoreException("Failed to open source key store", ex);
		}

		if (!sourceKeyStore.containsAlias(sourceAlias)) {
			throw new KeyStoreException(String.format("Source keystore does not contain alias '%s'", sourceAlias));
		}

		// If the alias is a key entry, getCertificate yields the first certificate of its chain.
		// The target then receives it as a trusted-certificate entry.
		X509Certificate cert = (X509Certificate) sourceKeyStore.getCertificate(sourceAlias);

		copyCertificate(cert, targetKeyStoreFile, targetKeystorePwd, targetAlias);
	}

	private static X509Certificate getCertificate(Path keyStore, String alias, char[] passwd)
			throws KeyStoreException {
		KeyStore sourceKeyStore;
		try {
			sourceKeyStore = loadKeyStore(keyStore, passwd, "PKCS12");
		} catch (Exception ex) {
			throw new KeyStoreException("Failed to open source key store", ex);
		}
		// Returns null when the alias is absent.
		return (X509Certificate) sourceKeyStore.getCertificate(alias);
	}

	public static Certificate[] getIntermediateCertificates(Path keyStore, String alias, char[] passwd)
			throws KeyStoreException {
		// List.of needs a non-null array, so the alias must name a key entry that carries a chain.
		List<Certificate> certificateChain = List.of(getCertificateChain(keyStore, alias, passwd));
		List<Certificate> intermediateCertificates = new ArrayList<>();
		if (certificateChain.size() > 1) {
			// Index 0 is the leaf and is skipped, and self-signed roots are dropped because the
			// trust anchors come from the system. For a chain of leaf, intermediate and root, the
			// result holds just the intermediate.
			for (int i = 1; i < certificateChain.size(); i++) {
				if (!isRootCACertificate((X509Certificate) certificateChain.get(i))) {
					intermediateCertificates.add(certificateChain.get(i));
				}

			}
		}
		return intermediateCertificates.toArray(new Certificate[0]);
	}

	private static Certificate[] getCertificateChain(Path keyStore, String alias, char[] passwd)
			throws KeyStoreException {
		KeyStore sourceKeyStore;
		try {
			sourceKeyStore = loadKeyStore(keyStore, passwd, "PKCS12");
		} catch (Exception ex) {
			throw new KeyStoreException("Failed to open source key store", ex);
		}
		return sourceKeyStore.getCertificateChain(alias);
	}

	private static void copyCertificate(Certificate certificate, Path targetKeyStoreFile, char[] targetKeyStorePassword,
			String targetAlias) throws KeyStoreException {
		KeyStore targetKeyStore;
		try {
			// The target is read as JKS and must already exist, because loadKeyStore opens the
			// file. The whole store is then rewritten with the same password.
			targetKeyStore = loadKeyStore(targetKeyStoreFile, targetKeyStorePassword, "JKS");
		} catch (Exception ex) {
			throw new KeyStoreException("Failed to open source key store", ex);
		}

		// Deleting first lets any existing entry under the alias, of either kind, be replaced.
		if (targetKeyStore.containsAlias(targetAlias)) {
			targetKeyStore.deleteEntry(targetAlias);
		}

		targetKeyStore.setCertificateEntry(targetAlias, certificate);

		try (OutputStream out = Files.newOutputStream(targetKeyStoreFile)) {
			targetKeyStore.store(out, targetKeyStorePassword);
		} catch (Exception ex) {
			throw new KeyStoreException("Failed to write to target keystore", ex);
		}
	}

	/**
	 * Copy a private key and certificate from one keystore into another. Using the
	 * target passwords and target alias. The source keystore must be PKCS#12
	 * format (i.e. pfx), the target keystore JKS.
	 *
	 */
	public static Date copyPrivateKeyAndCertChain(Path sourceKeyStoreFile, char[] sourceKeyStorePwd,
			String sourceAlias, char[] sourcePrivateKeyPwd, Path targetKeyStoreFile, char[] targetKeyStorePwd,
			String targetAlias) throws Exception {
		// Returns the notAfter date of the leaf certificate, so callers can report when the copied
		// key stops being valid.
		KeyStore sourceKeyStore;
		try {
			sourceKeyStore = loadKeyStore(sourceKeyStoreFile, sourceKeyStorePwd, "PKCS12");
		} catch (Exception ex) {
			throw new KeyStoreException("Failed to open source key store", ex);
		}

		if (!sourceKeyStore.containsAlias(sourceAlias)) {
			throw new KeyStoreException(String.format("Source keystore does not contain alias '%s'", sourceAlias));
		}

		Certificate[] certChain = sourceKeyStore.getCertificateChain(sourceAlias);
		if ((certChain == null) || (certChain.length == 0)) {
			throw new KeyStoreException(
					String.format("Source keystore does not contain a certificate chain for alias '%s'", sourceAlias));
		}

		X509Certificate cert = (X509Certificate) sourceKeyStore.getCertificate(sourceAlias);

		if (!sourceKeyStore.entryInstanceOf(sourceAlias, KeyStore.PrivateKeyEntry.class)) {
			throw new KeyStoreException(
					String.format("Source keystore with alias '%s' does not contain a private key", sourceAlias));
		}

		Key privateKey;
		try {
			privateKey = sourceKeyStore.getKey(sourceAlias, sourcePrivateKeyPwd);
		} catch (UnrecoverableKeyException ex) {
			throw new KeyStoreException("Invalid password for private key in source keystore");
		} catch (Exception ex) {
			throw new KeyStoreException("Failed to load private key in source keystore", ex);
		}

		KeyStore targetKeyStore;
		try {
			targetKeyStore = loadKeyStore(targetKeyStoreFile, targetKeyStorePwd, "JKS");
		} catch (Exception ex) {
			throw new KeyStoreException("Failed to open target key store", ex);
		}

		if (targetKeyStore.containsAlias(targetAlias)) {
			targetKeyStore.deleteEntry(targetAlias);
		}

		// The private key is protected with the target key store's password.
		char[] targetPrivateKeyPwd = targetKeyStorePwd;

		// The source chain is stored with the key unchanged. setKeyEntry needs a chain whenever
		// the key is private.
		targetKeyStore.setKeyEntry(targetAlias, privateKey, targetPrivateKeyPwd, certChain);

		// The target file is overwritten in full with the updated store.
		try (OutputStream out = Files.newOutputStream(targetKeyStoreFile)) {
			targetKeyStore.store(out, targetKeyStorePwd);
		} catch (Exception ex) {
			throw new KeyStoreException("Failed to write to target keystore", ex);
		}

		return cert.getNotAfter();
	}

	/**
	 * The type string picks the format, which is PKCS12 or JKS in this class. The input stream is
	 * opened inside the try, so a missing or unreadable file, a format problem or a wrong password
	 * all arrive as IOException. Each is rethrown as KeyStoreException with the original message
	 * appended.
	 */
	private static KeyStore loadKeyStore(Path keystore, char[] password, String type)
			throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
		KeyStore ks = KeyStore.getInstance(type);
		try (InputStream input = Files.newInputStream(keystore)) {
			ks.load(input, password);
		} catch (IOException ex) {
			throw new KeyStoreException("Invalid PKCS#12 file. (" + ex.getMessage() + ")");
		}
		return ks;
	}

	/**
	 * Fetch trusted root CA certificates from all trust managers installed on the
	 * system.
	 */
	private static Set<X509Certificate> getAcceptedIssuers() throws NoSuchAlgorithmException, KeyStoreException {
		Set<X509Certificate> result = new HashSet<>();
		// With a null KeyStore the factory reads the JVM default trust store, whose type the UI
		// sets to the Windows root store before any check runs.
		TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX");
		factory.init((KeyStore) null); // uses the default keystore for the system

		TrustManager[] trustManagers = factory.getTrustManagers();

		for (TrustManager trustManager : trustManagers) {
			if (trustManager instanceof X509TrustManager x509TrustManager) {
				X509Certificate[] issuers = x509TrustManager.getAcceptedIssuers();
				// Null arrays are skipped, and the set merges issuers that more than one trust
				// manager returns.
				if (issuers != null) {
					for (X509Certificate cert : issuers) {
						result.add(cert);
					}
				}
			}
		}
		return result;
	}

	private static PKIXCertPathBuilderResult verifyCertificateTrusted(X509Certificate cert,
			Certificate[] intermediateCerts) throws GeneralSecurityException {
		// Every accepted issuer becomes a trust anchor without name constraints. The selector pins
		// the end of the path to exactly this certificate.
		Set<X509Certificate> trustedRootCerts = getAcceptedIssuers();
		X509CertSelector selector = new X509CertSelector();
		selector.setCertificate(cert);

		Set<TrustAnchor> trustAnchors = new HashSet<>();
		for (X509Certificate trustedRootCert : trustedRootCerts) {
			trustAnchors.add(new TrustAnchor(trustedRootCert, null));
		}

		PKIXBuilderParameters pkixParams = new PKIXBuilderParameters(trustAnchors, selector);
		// No CRL or OCSP lookups take place, so a revoked certificate can still build a path.
		pkixParams.setRevocationEnabled(false);

		// The intermediates are offered through a collection store, and the builder uses them only
		// where they link the leaf to an anchor. An empty array is allowed, and then the leaf must
		// chain to an anchor directly or through issuers the builder finds elsewhere.
		CertStore intermediateCertStore = CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(Arrays.asList(intermediateCerts)));
		pkixParams.addCertStore(intermediateCertStore);

		CertPathBuilder builder = CertPathBuilder.getInstance("PKIX");
		// build throws CertPathBuilderException when no path exists. That exception is what the
		// public trust check passes on to its caller.
		return (PKIXCertPathBuilderResult) builder.build(pkixParams);
	}

	private static boolean isRootCACertificate(X509Certificate cert) {
		try {
			X500Principal idn = cert.getIssuerX500Principal();
			X500Principal sdn = cert.getSubjectX500Principal();

			// verify throws when the signature does not check against the certificate's own key,
			// and the catch turns that into false. Only a certificate that is self-signed and
			// whose issuer and subject names match counts as a root.
			cert.verify(cert.getPublicKey());
			return idn.equals(sdn);
		} catch (Exception e) {
			return false;
		}
	}

}
