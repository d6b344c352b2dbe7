/*
 * Builds one process-wide TLS setup. The constructor loads the platform's default trust store,
 * takes its X509 trust manager, wraps it in a TLS SSLContext and reads the default host name
 * verifier. getInstance creates the object once under a lock, and the three getters hand out the
 * same pieces each time.
 */
package com.dorvimex.riji.Util;

import android.content.Context;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS settings for the app's OkHttp client (MyApplication.setokhttpclient): the platform's
 * default trust store and the platform's default host name check, so which servers are trusted
 * is decided by the system (or the JVM settings in a test run), not by the code.
 */
public class SSLSocketFactoryUtils {

    private static final String TAG = "SSLSocketFactoryUtils";

    private static SSLSocketFactoryUtils instance;

    private final X509TrustManager mTrustManager;
    private final SSLSocketFactory mSslSocketFactory;
    private final HostnameVerifier mHostnameVerifier;

    private SSLSocketFactoryUtils() throws KeyManagementException, NoSuchAlgorithmException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        try {
            // A null KeyStore tells TrustManagerFactory to use the system's default certificate
            // store.
            tmf.init((KeyStore) null);
        } catch (KeyStoreException e) {
            throw new KeyManagementException("default trust store unavailable", e);
        }
        X509TrustManager x509 = null;
        // The first X509TrustManager found both goes into the SSLContext and is returned by
        // getmTrustManager, so the socket factory and trust manager the client gets always match.
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                x509 = (X509TrustManager) tm;
                break;
            }
        }
        if (x509 == null) {
            throw new KeyManagementException("no X509TrustManager in the default trust managers");
        }
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered, and a null SecureRandom leaves
        // the choice to the platform default.
        sslContext.init(null, new TrustManager[]{x509}, null);

        mTrustManager = x509;
        mSslSocketFactory = sslContext.getSocketFactory();
        mHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    }

    /**
     * synchronized keeps two threads from both building an instance on first use. If construction
     * throws, instance stays null and the next call tries again.
     */
    public static synchronized SSLSocketFactoryUtils getInstance(Context context)
            throws KeyManagementException, NoSuchAlgorithmException {
        if (instance == null) {
            MyLog.i(TAG, "getInstance");
            instance = new SSLSocketFactoryUtils();
        }
        return instance;
    }

    public HostnameVerifier getHostnameVerifier() {
        return mHostnameVerifier;
    }

    public SSLSocketFactory getmSslSocketFactory() {
        return mSslSocketFactory;
    }

    public X509TrustManager getmTrustManager() {
        return mTrustManager;
    }
}
