/*
 * Builds TLS sockets whose peer certificate chains are checked by the platform's default
 * X509TrustManager, and prints each checked chain to standard output. The constructor runs init,
 * which creates the SSLContext and the inner factory that every createSocket overload delegates
 * to. If init fails, its exception is only printed and factory stays null. Each new socket then
 * passes through configCipherSuites, which enables the listed suites that the inner factory
 * enables by default and drops any the socket rejects. getCipherSuites rereads the inner factory's
 * defaults on each call, so the result follows the platform.
 */
package com.velveria.tdlink.glucorx_hct.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** SSL socket factory limited to the listed cipher suites that the platform enables by default and the created socket accepts. */
public class MySSLSocketFactory2  extends SSLSocketFactory {

    /**
     * Protocol name handed to SSLContext.getInstance; it is set only in init.
     */
    String type;
    /**
     * Inner factory taken from context. Every createSocket overload and getCipherSuites call
     * through it, so it must be set before any of them runs.
     */
    SSLSocketFactory factory;
    SSLContext context;

    /**
     * Catches init's two checked exceptions and prints them, so construction succeeds even when
     * init failed part way. A KeyStoreException arrives wrapped as KeyManagementException and is
     * caught here too.
     */
    public MySSLSocketFactory2() {
        try {
            init();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: the trust manager must be found and context.init called before
     * getSocketFactory, because SSLContext refuses to hand out a factory from an uninitialized
     * context.
     */
    void init() throws KeyManagementException, NoSuchAlgorithmException {
        type = "SSL";
        context = SSLContext.getInstance(type);

        // Certificates are still validated against the platform's default trust store
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        try {
            trustManagerFactory.init((KeyStore) null);
        } catch (KeyStoreException e) {
            // Wrapping keeps init's throws clause to the two types the constructor catches.
            throw new KeyManagementException(e);
        }
        X509TrustManager systemTrustManager = null;
        // The first X509TrustManager the factory returns is used. If there is none, init fails
        // rather than leave the context without one.
        for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                systemTrustManager = (X509TrustManager) trustManager;
                break;
            }
        }
        if (systemTrustManager == null) {
            throw new KeyManagementException("No X509TrustManager available");
        }
        // A final copy is needed because systemTrustManager is reassigned above, and the anonymous
        // class below can only capture an effectively final variable.
        final X509TrustManager defaultTrustManager = systemTrustManager;

        // No key managers are passed, so no client certificate is presented; the anonymous manager
        // alone decides trust.
        context.init(null, new TrustManager[] {new X509TrustManager() {

            @Override
            public void checkClientTrusted(X509Certificate[] chain,
                                           String authType) throws CertificateException {
                // Each check logs the chain and then delegates. A CertificateException from the
                // delegate propagates and rejects the chain.
                System.out.printf("[CLIENT] chain = %s, authType = %s%n",
                        Arrays.toString(chain), authType);
                defaultTrustManager.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain,
                                           String authType) throws CertificateException {
                System.out.printf("[SERVER] chain = %s, authType = %s%n",
                        Arrays.toString(chain), authType);
                defaultTrustManager.checkServerTrusted(chain, authType);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, new SecureRandom());

        factory = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // The default and supported lists are the same filtered list, rebuilt on every call.
        return toArray(getCipherSuites());
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return toArray(getCipherSuites());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the existing socket s. Like every overload, the result goes through
        // configCipherSuites before it is returned.
        return configCipherSuites(factory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host,
                               int port) throws IOException, UnknownHostException {
        return configCipherSuites(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host,
                               int port,
                               InetAddress localHost,
                               int localPort) throws IOException, UnknownHostException {
        return configCipherSuites(factory.createSocket(host, port, localHost,
                localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return configCipherSuites(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port,
                               InetAddress localAddress, int localPort) throws IOException {
        return configCipherSuites(factory.createSocket(address, port,
                localAddress, localPort));
    }

    /**
     * Keeps, in list order, only the 93 candidate names that the inner factory enables by default,
     * so the result depends on the platform and can be empty.
     */
    List<String> getCipherSuites() {
        List<String> result = new ArrayList<String>();
        result.add("SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA");
        result.add("SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA");
        result.add("SSL_DHE_DSS_WITH_DES_CBC_SHA");
        result.add("SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA");
        result.add("SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA");
        result.add("SSL_DHE_RSA_WITH_DES_CBC_SHA");
        result.add("SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA");
        result.add("SSL_DH_anon_EXPORT_WITH_RC4_40_MD5");
        result.add("SSL_DH_anon_WITH_3DES_EDE_CBC_SHA");
        result.add("SSL_DH_anon_WITH_DES_CBC_SHA");
        result.add("SSL_DH_anon_WITH_RC4_128_MD5");
        result.add("SSL_RSA_EXPORT_WITH_DES40_CBC_SHA");
        result.add("SSL_RSA_EXPORT_WITH_RC4_40_MD5");
        result.add("SSL_RSA_WITH_3DES_EDE_CBC_SHA");
        result.add("SSL_RSA_WITH_DES_CBC_SHA");
        result.add("SSL_RSA_WITH_NULL_MD5");
        result.add("SSL_RSA_WITH_NULL_SHA");
        result.add("SSL_RSA_WITH_RC4_128_MD5");
        result.add("SSL_RSA_WITH_RC4_128_SHA");
        result.add("TLS_DHE_DSS_WITH_AES_128_CBC_SHA");
        result.add("TLS_DHE_DSS_WITH_AES_128_CBC_SHA256");
        result.add("TLS_DHE_DSS_WITH_AES_128_GCM_SHA256");
        result.add("TLS_DHE_DSS_WITH_AES_256_CBC_SHA");
        result.add("TLS_DHE_DSS_WITH_AES_256_CBC_SHA256");
        result.add("TLS_DHE_DSS_WITH_AES_256_GCM_SHA384");
        result.add("TLS_DHE_RSA_WITH_AES_128_CBC_SHA");
        result.add("TLS_DHE_RSA_WITH_AES_128_CBC_SHA256");
        result.add("TLS_DHE_RSA_WITH_AES_128_GCM_SHA256");
        result.add("TLS_DHE_RSA_WITH_AES_256_CBC_SHA");
        result.add("TLS_DHE_RSA_WITH_AES_256_CBC_SHA256");
        result.add("TLS_DHE_RSA_WITH_AES_256_GCM_SHA384");
        result.add("TLS_DH_anon_WITH_AES_128_CBC_SHA");
        result.add("TLS_DH_anon_WITH_AES_128_CBC_SHA256");
        result.add("TLS_DH_anon_WITH_AES_128_GCM_SHA256");
        result.add("TLS_DH_anon_WITH_AES_256_CBC_SHA");
        result.add("TLS_DH_anon_WITH_AES_256_CBC_SHA256");
        result.add("TLS_DH_anon_WITH_AES_256_GCM_SHA384");
        result.add("TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA");
        result.add("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA");
        result.add("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256");
        result.add("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256");
        result.add("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA");
        result.add("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384");
        result.add("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384");
        result.add("TLS_ECDHE_ECDSA_WITH_NULL_SHA");
        result.add("TLS_ECDHE_ECDSA_WITH_RC4_128_SHA");
        result.add("TLS_ECDHE_PSK_WITH_AES_128_CBC_SHA");
        result.add("TLS_ECDHE_PSK_WITH_AES_256_CBC_SHA");
        result.add("TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA");
        result.add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA");
        result.add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256");
        result.add("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
        result.add("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA");
        result.add("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384");
        result.add("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384");
        result.add("TLS_ECDHE_RSA_WITH_NULL_SHA");
        result.add("TLS_ECDHE_RSA_WITH_RC4_128_SHA");
        result.add("TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA");
        result.add("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA");
        result.add("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256");
        result.add("TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256");
        result.add("TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA");
        result.add("TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384");
        result.add("TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384");
        result.add("TLS_ECDH_ECDSA_WITH_NULL_SHA");
        result.add("TLS_ECDH_ECDSA_WITH_RC4_128_SHA");
        result.add("TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA");
        result.add("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA");
        result.add("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256");
        result.add("TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256");
        result.add("TLS_ECDH_RSA_WITH_AES_256_CBC_SHA");
        result.add("TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384");
        result.add("TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384");
        result.add("TLS_ECDH_RSA_WITH_NULL_SHA");
        result.add("TLS_ECDH_RSA_WITH_RC4_128_SHA");
        result.add("TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA");
        result.add("TLS_ECDH_anon_WITH_AES_128_CBC_SHA");
        result.add("TLS_ECDH_anon_WITH_AES_256_CBC_SHA");
        result.add("TLS_ECDH_anon_WITH_NULL_SHA");
        result.add("TLS_ECDH_anon_WITH_RC4_128_SHA");
        result.add("TLS_EMPTY_RENEGOTIATION_INFO_SCSV");
        result.add("TLS_FALLBACK_SCSV");
        result.add("TLS_PSK_WITH_3DES_EDE_CBC_SHA");
        result.add("TLS_PSK_WITH_AES_128_CBC_SHA");
        result.add("TLS_PSK_WITH_AES_256_CBC_SHA");
        result.add("TLS_PSK_WITH_RC4_128_SHA");
        result.add("TLS_RSA_WITH_AES_128_CBC_SHA");
        result.add("TLS_RSA_WITH_AES_128_CBC_SHA256");
        result.add("TLS_RSA_WITH_AES_128_GCM_SHA256");
        result.add("TLS_RSA_WITH_AES_256_CBC_SHA");
        result.add("TLS_RSA_WITH_AES_256_CBC_SHA256");
        result.add("TLS_RSA_WITH_AES_256_GCM_SHA384");
        result.add("TLS_RSA_WITH_NULL_SHA256");

        List<String> rResult = new ArrayList<String>();
        List<String> defaults = Arrays.asList(factory.getDefaultCipherSuites());

        for (int i = 0; i < result.size(); i++) {
            if (defaults.contains(result.get(i))) {
                rResult.add(result.get(i));
            }
        }

        return rResult;
    }

    /**
     * The array is presized, so toArray fills it rather than allocating a new one.
     */
    String[] toArray(List<String> result) {
        String[] rResult = new String[result.size()];
        rResult = result.toArray(rResult);
        return rResult;
    }

    /**
     * A HashSet drops duplicates and list order, so the array handed to setEnabledCipherSuites is
     * in hash order.
     */
    Set<String> toSet(List<String> result) {
        Set<String> rResult = new HashSet<String>();
        rResult.addAll(result);
        return rResult;
    }

    /**
     * Sockets that aren't SSLSocket are returned untouched.
     */
    Socket configCipherSuites(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslsocket = (SSLSocket) socket;
            // Recomputed for each socket from the inner factory's current defaults.
            Set<String> suites = toSet(getCipherSuites());
            // Drop each suite the socket rejects until the remaining set is accepted
            while (suites.size() > 0) {
                try {
                    // setEnabledCipherSuites throws IllegalArgumentException when a name is
                    // unsupported, which leads to the catch below.
                    sslsocket.setEnabledCipherSuites(suites.toArray(new String[suites.size()]));
                    break;
                } catch (Throwable e) {
                    String message = e.getMessage();
                    // Removes the first suite whose name appears in the error message, ignoring
                    // case, so the next pass retries without it. If the set empties, the loop ends
                    // and the socket keeps its own suites.
                    for (String cipher : suites) {
                        if (message.toLowerCase().contains(cipher.toLowerCase())) {
                            suites.remove(cipher);
                            System.out.printf("Cipher suite %s has been removed.%n",
                                    cipher);
                            // Leaving the for-each right after the remove keeps its iterator from
                            // running on a modified HashSet, which would throw
                            // ConcurrentModificationException.
                            break;
                        }
                    }
                }
            }
        }
        // Returns the same socket object, with its enabled suites changed once a set was accepted.
        return socket;
    }
}
