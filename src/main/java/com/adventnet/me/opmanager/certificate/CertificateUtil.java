/*
 * Finds the web server's key store from the https connector settings in the home's
 * conf/server.xml, loads it, and decides whether the certificate under the configured alias (or
 * the first key entry) is self-signed. KeyStoreInfo.fromServerXml gathers the file, password,
 * alias and type. load opens the store with them, and alias(store) picks the entry. isSelfSigned
 * and OPMCertificateManager both follow this order: fromServerXml, then load, then alias, because
 * alias may need the loaded store to search for a key entry.
 */
package com.adventnet.me.opmanager.certificate;

import com.adventnet.me.opmanager.server.util.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The web server's certificate: the key store named by the https connector of
 * &lt;home&gt;/conf/server.xml (keystoreFile/keystorePass/keyAlias/keystoreType, or the
 * certificateKeystore* attributes of its Certificate element).
 */
public final class CertificateUtil {

    /**
     * Created eagerly and holds no state, so every caller shares the same instance.
     */
    private static final CertificateUtil INSTANCE = new CertificateUtil();

    private CertificateUtil() {
    }

    public static CertificateUtil getInstance() {
        return INSTANCE;
    }

    /** Whether the web server's certificate is self-signed (its subject is its issuer). */
    public boolean isSelfSigned() throws Exception {
        KeyStoreInfo info = KeyStoreInfo.fromServerXml();
        KeyStore store = info.load();
        // alias(store) throws when no alias is configured and the store has no key entry;
        // getCertificate returns null when the alias has no entry, hence the null check below.
        X509Certificate cert = (X509Certificate) store.getCertificate(info.alias(store));
        if (cert == null) {
            throw new IllegalStateException("No certificate in " + info.file);
        }
        // Comparing names is only a cheap first rejection; the certificate counts as self-signed
        // only when its own public key also verifies its signature.
        if (!cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
            return false;
        }
        try {
            cert.verify(cert.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Location and password of the web server's key store. */
    static final class KeyStoreInfo {
        final File file;
        final String password;
        final String alias;
        final String type;

        private KeyStoreInfo(File file, String password, String alias, String type) {
            this.file = file;
            this.password = password;
            this.alias = alias;
            this.type = type;
        }

        static KeyStoreInfo fromServerXml() throws Exception {
            // The home is the server.home property, falling back to the working directory; a
            // relative key store path is later resolved against this same home.
            String home = System.getProperty("server.home", System.getProperty("user.dir"));
            Document doc = XmlUtil.parseXML(new File(home, "conf" + File.separator + "server.xml"));
            NodeList connectors = doc.getElementsByTagName("Connector");
            for (int i = 0; i < connectors.getLength(); i++) {
                Element c = (Element) connectors.item(i);
                // A connector qualifies when SSLEnabled is true or its scheme is https, both
                // compared without case; getAttribute returns an empty string for an absent
                // attribute, so no null checks are needed.
                if (!"true".equalsIgnoreCase(c.getAttribute("SSLEnabled")) && !"https".equalsIgnoreCase(c.getAttribute("scheme"))) {
                    continue;
                }
                String file = c.getAttribute("keystoreFile");
                String pass = c.getAttribute("keystorePass");
                String alias = c.getAttribute("keyAlias");
                String type = c.getAttribute("keystoreType");
                NodeList certs = c.getElementsByTagName("Certificate");
                // The connector's own keystoreFile wins. Only when it is empty are the first
                // Certificate child's attributes used, and then all four values come from that
                // element, replacing even non-empty connector values.
                if (file.isEmpty() && certs.getLength() > 0) {
                    Element cert = (Element) certs.item(0);
                    file = cert.getAttribute("certificateKeystoreFile");
                    pass = cert.getAttribute("certificateKeystorePassword");
                    alias = cert.getAttribute("certificateKeyAlias");
                    type = cert.getAttribute("certificateKeystoreType");
                }
                // A qualifying connector with no key store file is skipped, and the first one with
                // a file wins. Example: "conf/keystore" becomes <home>/conf/keystore, an empty
                // password becomes a fixed default, an empty alias becomes null so alias(store)
                // searches, and an empty type becomes KeyStore.getDefaultType().
                if (!file.isEmpty()) {
                    File f = new File(file);
                    return new KeyStoreInfo(f.isAbsolute() ? f : new File(home, file), pass.isEmpty() ? "changeit" : pass,
                            alias.isEmpty() ? null : alias, type.isEmpty() ? KeyStore.getDefaultType() : type);
                }
            }
            throw new IllegalStateException("No https connector with a key store in the home's conf/server.xml");
        }

        KeyStore load() throws Exception {
            KeyStore store = KeyStore.getInstance(type);
            try (InputStream in = new FileInputStream(file)) {
                // The store password checks the store's integrity here; a wrong password makes
                // load throw.
                store.load(in, password.toCharArray());
            }
            return store;
        }

        /** The configured alias, else the first key entry. */
        String alias(KeyStore store) throws Exception {
            if (alias != null) {
                return alias;
            }
            // Aliases are tried in the store's enumeration order. Trusted-certificate entries are
            // skipped because only a key entry pairs the server's certificate with its private
            // key.
            for (Enumeration<String> e = store.aliases(); e.hasMoreElements(); ) {
                String a = e.nextElement();
                if (store.isKeyEntry(a)) {
                    return a;
                }
            }
            throw new IllegalStateException("No key entry in " + file);
        }
    }
}
