package se.pelrabex.launcher.common.manifest;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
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
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class DocumentSigner {

    private PrivateKey privateKey = null;
    private X509Certificate cert = null;

    /**
     *
     * @param keyStoreStream the key store contents
     * @param storePwd the store password
     * @param privateKeyPwd pass as null when the private key is not needed (validation only)
     * @throws SignatureException
     * @throws IOException
     */
    public DocumentSigner(InputStream keyStoreStream, String storePwd, String privateKeyPwd) throws SignatureException, IOException {
        if (keyStoreStream == null) {
            throw new IllegalArgumentException("store is null");
        }
        if (storePwd == null) {
            throw new IllegalArgumentException("passwd is null");
        }
        try {
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(keyStoreStream, storePwd.toCharArray());

            cert = (X509Certificate) ks.getCertificate("mt-license");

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

    public void sign(Path file) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile());

        sign(doc);

        // Output the resulting document. 
        TransformerFactory.newInstance().newTransformer().transform(
                new DOMSource(doc),
                new StreamResult(file.toFile()));

    }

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

    public boolean validate(Document doc) throws SignatureException {
        try {
            return validate(doc, cert);
        } catch (MarshalException ex) {
            throw new SignatureException(ex);
        } catch (XMLSignatureException ex) {
            throw new SignatureException(ex);
        }

    }
    
    public boolean validate(Path file) throws SignatureException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = dbf.newDocumentBuilder().parse(file.toFile());
            return validate(doc);
            
        } catch ( Exception ex) {
            throw new SignatureException(ex);
        }
    }

    private static void sign(Document doc, PrivateKey privateKey, X509Certificate cert)
            throws InvalidAlgorithmParameterException,
            MarshalException,
            NoSuchAlgorithmException,
            XMLSignatureException {

        // Create a DOM XMLSignatureFactory that will be used to 
        // generate the enveloped signature. 
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

        // Create a Reference to the enveloped document (in this case, 
        // you are signing the whole document, so a URI of "" signifies 
        // that, and also specify the SHA1 digest algorithm and 
        // the ENVELOPED Transform. 
        Reference ref = fac.newReference
                ("", fac.newDigestMethod("http://www.w3.org/2000/09/xmldsig#sha1", null),
                        Collections.singletonList
                        (fac.newTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature",
                        (TransformParameterSpec) null)),
                        null, null);

        SignedInfo si = fac.newSignedInfo
                (fac.newCanonicalizationMethod("http://www.w3.org/TR/2001/REC-xml-c14n-20010315",
                (C14NMethodParameterSpec) null),
                fac.newSignatureMethod("http://www.w3.org/2000/09/xmldsig#rsa-sha1", null),
                Collections.singletonList(ref));

        // Create the XMLSignature (but don't sign it yet). 
        XMLSignature signature = fac.newXMLSignature(si, null);
        // Create a DOMSignContext and specify the RSA PrivateKey and 
        // location of the resulting XMLSignature's parent element. 
        DOMSignContext dsc = new DOMSignContext(privateKey, doc.getDocumentElement());
        // Marshal, generate, and sign the enveloped signature. 
        signature.sign(dsc);
    }

    private static boolean validate(Document doc, X509Certificate cert) throws MarshalException, XMLSignatureException {
        if (doc == null) {
            throw new IllegalArgumentException("document is null");
        }
        if (cert == null) {
            throw new IllegalArgumentException("cert is null");
        }
        // Create a DOM XMLSignatureFactory that will be used to 
        // unmarshal the enveloped signature. 
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

        // Find Signature element. 
        NodeList nl = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
        if (nl.getLength() == 0) {
            Logger.getLogger(DocumentSigner.class.getName()).log(Level.SEVERE, "Cannot find Signature element");
            return false;
        }

        // Create a DOMValidateContext and specify the public key 
        // and the Signature element. 
        DOMValidateContext valContext = new DOMValidateContext(cert.getPublicKey(), nl.item(0));

        valContext.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);

        // Unmarshal the XMLSignature. 
        XMLSignature signature = fac.unmarshalXMLSignature(valContext);

        // Validate the XMLSignature. 
        return signature.validate(valContext);
    }
}
