/*
 * Validates peer certificates by passing them to the first X509TrustManager of the JVM's default
 * TrustManagerFactory. A failed server check is rethrown with the peer's address in the message
 * and the original exception as its cause.
 */
package com.smile.security;

import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks the certificates of a peer with the JVM's default trust (the cacerts of the runtime,
 * or the store named by javax.net.ssl.trustStore).
 */
public class TrustManager implements X509TrustManager {
    private InetAddress address;
    private X509TrustManager trust;

    public TrustManager(InetAddress address) throws Exception {
        this.address = address;
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the default trust store.
        factory.init((KeyStore)null);
        javax.net.ssl.TrustManager[] managers = factory.getTrustManagers();
        for (int i = 0; i < managers.length; i++) {
            // Stops at the first X509TrustManager the factory returns, and uses it for all three
            // checks.
            if (managers[i] instanceof X509TrustManager) {
                trust = (X509TrustManager)managers[i];
                break;
            }
        }
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trust.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            trust.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            throw new CertificateException("Untrusted certificate of " + address + ": " + e.getMessage(), e);
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        return trust.getAcceptedIssuers();
    }
}
