/*
 * Accepts a server chain either when its leaf certificate exactly matches one trusted at run time
 * or when the JVM's default trust store accepts it. OPMCertificateManager adds certificates
 * through the package-private trust method. checkServerTrusted consults that set first and
 * otherwise defers to a default trust manager built fresh on each call. The set lives only in
 * memory, so additions last as long as the JVM runs.
 */
package com.adventnet.me.opmanager.certificate;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that accepts what the JVM's default trust store accepts, and in addition the
 * server certificates trusted through {@link OPMCertificateManager#trustCertificateFromURL}.
 */
public final class OPMTrustManager implements X509TrustManager {

    private static final OPMTrustManager INSTANCE = new OPMTrustManager();

    /**
     * A concurrent set lets trust add certificates while handshakes on other threads read it.
     * Matching uses X509Certificate.equals, which compares the encoded certificates.
     */
    private final Set<X509Certificate> trusted = ConcurrentHashMap.newKeySet();

    private OPMTrustManager() {
    }

    public static OPMTrustManager getInstance() {
        return INSTANCE;
    }

    void trust(X509Certificate certificate) {
        trusted.add(certificate);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        defaultManager().checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // A matching leaf returns at once: the rest of the chain and the default trust store are
        // not consulted for it.
        if (chain != null && chain.length > 0 && trusted.contains(chain[0])) {
            return;
        }
        defaultManager().checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Lists only the certificates added through trust, not the default store's authorities.
        return trusted.toArray(new X509Certificate[0]);
    }

    /**
     * Initialising the factory with a null KeyStore selects the JVM's default trust store. Nothing
     * is cached, and factory failures are wrapped so callers see a CertificateException.
     */
    private static X509TrustManager defaultManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (Exception e) {
            throw new CertificateException("No default trust manager", e);
        }
        throw new CertificateException("No default trust manager");
    }
}
