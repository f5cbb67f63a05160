/*
 * Signs XML documents and checks their signatures with XML Digital Signature, using an RSA key
 * pair stored in a JKS keystore under the alias mt-license. The constructor loads the certificate
 * and, when given a key password, the private key as well. sign adds an enveloped signature over
 * the whole document as a child of its root element. validate looks for that Signature element and
 * checks it against the certificate's public key. Instances from newInstance load the keystore
 * bundled on the classpath and pass no key password, so they hold no private key and only validate
 * has the key it needs.
 */
package se.pelrabex.mt.activation.impl;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class DocumentSigner {

    private PrivateKey privateKey = null;
    private X509Certificate cert = null;

    public static DocumentSigner newInstance() {
        try {
            // The keystore is read as a classpath resource; any failure while loading it surfaces
            // as an unchecked RuntimeException.
            return new DocumentSigner(DocumentSigner.class.getResourceAsStream("/client-keystore.jks"), "<keystore-password>", null);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Loading failures of the keystore, certificate or key are turned into SignatureException,
     * while I/O errors while reading the stream propagate as IOException.
     */
    public DocumentSigner(InputStream keyStoreStream, String storePwd, String privateKeyPwd) throws SignatureException, IOException {
        try {
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(keyStoreStream, storePwd.toCharArray());

            // get license certificate
            cert = (X509Certificate) ks.getCertificate("mt-license");

            // Without a key password the private key stays null, and sign then has no key to sign
            // with.
            if (privateKeyPwd != null) {
                privateKey = (PrivateKey) ks.getKey("mt-license", privateKeyPwd.toCharArray());
            }
        } catch (CertificateException ex) {
            throw new SignatureException(ex);
        } catch (KeyStoreException ex) {
            throw new SignatureException(ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new SignatureException(ex);
        } catch (UnrecoverableKeyException ex) {
            throw new SignatureException(ex);
        }

    }

    /**
     * Uses the key and certificate loaded by the constructor and turns the four signing API
     * exceptions into SignatureException.
     */
    public void sign(Document doc) throws SignatureException {
        try {
            sign(doc, privateKey, cert);
        } catch (InvalidAlgorithmParameterException ex) {
            throw new SignatureException(ex);
        } catch (MarshalException ex) {
            throw new SignatureException(ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new SignatureException(ex);
        } catch (XMLSignatureException ex) {
            throw new SignatureException(ex);
        }
    }

    /**
     * Checks the document against the certificate held by this instance.
     */
    public boolean validate(Document doc) {
        return validate(doc, cert);
    }

    /**
     * Builds a signature that covers the whole document, using a SHA-1 digest, RSA-SHA1 and
     * inclusive canonicalization. The enveloped transform drops the Signature element itself from
     * the digest, so adding it under the root does not invalidate it.
     */
    private static void sign(Document doc, PrivateKey privateKey, X509Certificate cert) throws InvalidAlgorithmParameterException, MarshalException, NoSuchAlgorithmException, XMLSignatureException {
        // Create a DOM XMLSignatureFactory that will be used to
        // generate the enveloped signature.
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

        // Create a Reference to the enveloped document (in this case we are
        // signing the whole document, so a URI of "" signifies the document
        // containing the Signature)
        Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA1, null),
                Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
                null, null);

        // Create the SignedInfo.
        SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null),
                Collections.singletonList(ref));


        // Create a new XML Signature
        XMLSignature signature = fac.newXMLSignature(si, null);

        // Create a DOMSignContext and specify the RSA PrivateKey and
        // location of the resulting XMLSignature's parent element.
        DOMSignContext dsc = new DOMSignContext(privateKey, doc.getDocumentElement());


        // Marshal, generate, and sign the enveloped signature.
        signature.sign(dsc);
    }

    /**
     * Returns true only when a Signature element exists and both its signature value and its
     * reference digest check out; every other outcome returns false, not an exception.
     */
    private static boolean validate(Document doc, X509Certificate cert) {
        // Create a DOM XMLSignatureFactory that will be used to
        // unmarshal the enveloped signature.
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

        // Find Signature element.
        NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        // A document without a signature counts as invalid.
        if (nl.getLength() == 0) {
            return false;
        }

        // Create a DOMValidateContext with the certificate's public key
        // and the Signature element.
        DOMValidateContext valContext = new DOMValidateContext(cert.getPublicKey(), nl.item(0));

        // unmarshal the XMLSignature
        try {
            XMLSignature signature = fac.unmarshalXMLSignature(valContext);
            // Validate the XMLSignature.
            return signature.validate(valContext);
        } catch (MarshalException ex) {
            // Signature structures that cannot be read are logged and reported as invalid.
            Logger.getLogger(DocumentSigner.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        } catch (XMLSignatureException ex) {
            Logger.getLogger(DocumentSigner.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }
}
