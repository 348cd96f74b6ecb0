/*
 * Replaces the web server's self-signed key pair by running the JDK's keytool against the key
 * store that CertificateUtil.KeyStoreInfo locates. It also adds the certificate another https
 * server presents to OPMTrustManager. Regeneration deletes the entry and re-creates it under the
 * same alias, so the server.xml settings still point to it. Trusting opens a connection whose own
 * trust manager accepts any chain, then hands the leaf certificate to OPMTrustManager.trust.
 */
package com.adventnet.me.opmanager.certificate;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Certificates of the web server: regenerates the self-signed ones and trusts the server
 * certificate of another https server.
 */
public final class OPMCertificateManager {

    private static final Logger LOGGER = Logger.getLogger(OPMCertificateManager.class.getName());
    private static final OPMCertificateManager INSTANCE = new OPMCertificateManager();

    private OPMCertificateManager() {
    }

    public static OPMCertificateManager getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces the web server's key with a new self-signed one (RSA 2048, ten years) for this
     * host's name, in the same key store and under the same alias, using the JDK's keytool.
     */
    public void generateSelfSignedCerts() throws Exception {
        CertificateUtil.KeyStoreInfo info = CertificateUtil.KeyStoreInfo.fromServerXml();
        // The alias is resolved before the delete because, when none is configured, alias(store)
        // falls back to the first key entry, and that entry must still exist to be found.
        String alias = info.alias(info.load());
        // Uses the keytool of the running JVM's java.home by absolute path, so no PATH lookup is
        // involved.
        String keytool = new File(System.getProperty("java.home"), "bin" + File.separator + "keytool").getAbsolutePath();
        String host = InetAddress.getLocalHost().getCanonicalHostName();
        // The delete must succeed first because keytool's genkeypair refuses an alias that already
        // exists; any non-zero exit throws, so a failed delete stops before anything is generated.
        keytool(keytool, "-delete", "-alias", alias, "-keystore", info.file.getAbsolutePath(), "-storepass", info.password, "-storetype", info.type);
        // The key password is set to the store password, the only password KeyStoreInfo holds. CN
        // and SAN both carry the canonical host name, and 3650 days is the ten-year validity.
        keytool(keytool, "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + host, "-ext", "SAN=dns:" + host,
                "-keystore", info.file.getAbsolutePath(), "-storepass", info.password, "-keypass", info.password, "-storetype", info.type);
        LOGGER.log(Level.INFO, "OPMCertificateManager.generateSelfSignedCerts() :: new self-signed certificate for {0} in {1}", new Object[]{host, info.file});
    }

    private static void keytool(String... command) throws Exception {
        // Standard error is merged into standard output and read to the end before waitFor, so the
        // child cannot block on a full pipe and its error text ends up in the exception.
        // command[1] is the subcommand, for example "-delete", since command[0] is the executable.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool " + command[1] + " failed: " + output.trim());
        }
    }

    /**
     * Connects to an https URL, takes the certificate the server presents and adds it to the
     * certificates {@link OPMTrustManager} trusts. skipHostVerification leaves the host name
     * unchecked on that connection.
     */
    public void trustCertificateFromURL(String url, boolean skipHostVerification) throws Exception {
        // A one-element array lets the anonymous trust manager hand the handshake's chain back to
        // this method.
        X509Certificate[][] seen = new X509Certificate[1][];
        X509TrustManager recorder = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
                // Accepts every chain without checking it and only records it, so the handshake
                // also completes for servers whose certificate no one trusts yet.
                seen[0] = chain;
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers and a null SecureRandom select the defaults; the context is used only
        // by this connection and does not change the JVM-wide default.
        context.init(null, new TrustManager[]{recorder}, null);
        HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
        conn.setSSLSocketFactory(context.getSocketFactory());
        if (skipHostVerification) {
            // Disables the host name check only on this one connection.
            conn.setHostnameVerifier((host, session) -> true);
        }
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        try {
            conn.connect();
            // After connect the connection reports the peer chain, with the leaf at index 0. The
            // chain recorded during the handshake is the fallback when the reported chain is empty
            // or not X.509.
            Certificate[] chain = conn.getServerCertificates();
            if (chain.length > 0 && chain[0] instanceof X509Certificate) {
                // Only the leaf is added, not its issuers, because OPMTrustManager matches on the
                // leaf alone.
                OPMTrustManager.getInstance().trust((X509Certificate) chain[0]);
            } else if (seen[0] != null && seen[0].length > 0) {
                OPMTrustManager.getInstance().trust(seen[0][0]);
            }
            LOGGER.log(Level.INFO, "OPMCertificateManager.trustCertificateFromURL() :: trusted the certificate of {0}", url);
        } finally {
            // Disconnects in finally, so the connection is released whether trusting succeeded or
            // threw.
            conn.disconnect();
        }
    }
}
