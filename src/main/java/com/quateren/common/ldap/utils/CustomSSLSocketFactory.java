package com.quateren.common.ldap.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * The SSL socket factory JNDI loads through java.naming.ldap.factory.socket. JNDI calls the static
 * getDefault() for each connection, so the trust and key material is process-wide: every root
 * certificate given to addServerCertAndReload is trusted from then on, and the key store of the
 * last 2WAY call is presented to servers asking for a client certificate.
 */
public class CustomSSLSocketFactory extends SSLSocketFactory {

    private static final Logger log = LogManager.getLogger(CustomSSLSocketFactory.class);

    private static final Map<String, byte[]> rootCerts = new HashMap<String, byte[]>();
    private static KeyManagerFactory keyManagers;
    private static SSLSocketFactory current = (SSLSocketFactory) SSLSocketFactory.getDefault();

    private final SSLSocketFactory delegate;

    private CustomSSLSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    public static synchronized SocketFactory getDefault() {
        return new CustomSSLSocketFactory(current);
    }

    /**
     * Trusts rootCert (DER or PEM) for the server, named by key or else by url, together with the
     * certificates added before; a non-null keyStore (PKCS12 or JKS) replaces the client key.
     * sslContextAlgorithm defaults to TLS. Bad material raises IllegalArgumentException.
     */
    public static synchronized void addServerCertAndReload(String url, String key, byte[] rootCert, byte[] keyStore,
            char[] keyStorePassword, String sslContextAlgorithm) {
        try {
            if (rootCert != null) {
                rootCerts.put(key != null ? key : url, rootCert);
            }
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (Map.Entry<String, byte[]> e : rootCerts.entrySet()) {
                trustStore.setCertificateEntry(e.getKey(), cf.generateCertificate(new ByteArrayInputStream(e.getValue())));
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            if (keyStore != null) {
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                ks.load(new ByteArrayInputStream(keyStore), keyStorePassword);
                keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(ks, keyStorePassword);
            }
            SSLContext ctx = SSLContext.getInstance(sslContextAlgorithm != null ? sslContextAlgorithm : "TLS");
            ctx.init(keyManagers != null ? keyManagers.getKeyManagers() : null, tmf.getTrustManagers(), null);
            current = ctx.getSocketFactory();
            log.debug("SSL context reloaded for " + url + " with " + rootCerts.size() + " root certificate(s)");
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalArgumentException("Cannot load the SSL material for " + url, e);
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
