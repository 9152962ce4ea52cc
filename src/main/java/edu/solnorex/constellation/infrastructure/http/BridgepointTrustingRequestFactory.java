/*
 * Builds the app's single HTTP request factory, backed by an Apache HttpClient on a thread-safe
 * connection pool. HTTPS connections trust the platform's default certificates plus those in a BKS
 * keystore packaged as a raw resource. The constructor loads that keystore through
 * createAdditionalCertsSSLSocketFactory and then drops the Context. The inner socket factory
 * routes sockets through a TLS context whose trust manager checks server chains against each trust
 * source in turn.
 */
package edu.solnorex.constellation.infrastructure.http;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.solnorex.constellation.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.HostNameResolver;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

/**
 * As a Guice singleton, one connection pool and one loaded keystore are shared by every injected
 * user.
 */
@Singleton
public class BridgepointTrustingRequestFactory extends HttpComponentsClientHttpRequestFactory {
    /**
     * Fifteen seconds for reading a response, applied to the client through setReadTimeout.
     */
    private static final int DEFAULT_READ_TIMEOUT_MILLISECONDS = 15000;
    private Context context; //context is released after loading the certificates, not used otherwise

    @Inject
    public BridgepointTrustingRequestFactory(Context context) {
        this.context = context;

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // This call needs context, so it must run after the field is assigned above.
        registry.register(new Scheme("https", createAdditionalCertsSSLSocketFactory(), 443));

        HttpParams params = new BasicHttpParams();
        // A thread-safe manager lets concurrent requests share the one client this singleton
        // holds.
        ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(params, registry);
        HttpClient httpClient = new DefaultHttpClient(connManager, null);

        setHttpClient(httpClient);
        setReadTimeout(DEFAULT_READ_TIMEOUT_MILLISECONDS);
    }

    /**
     * context is set to null in the finally block, so this works only once per instance; a second
     * call fails on the null context and is rethrown as a RuntimeException.
     */
    public SSLSocketFactory createAdditionalCertsSSLSocketFactory() {
        try {
            // "BKS" is the Bouncy Castle keystore type that Android supports, so the packaged
            // resource must be in that format.
            final KeyStore ks = KeyStore.getInstance("BKS");

            final InputStream in = context.getResources().openRawResource(R.raw.bridgepoint_local_certs);
            try {
                ks.load( in, context.getString(R.string.keystore_password).toCharArray() );
            } finally {
                in.close();
                context = null;
            }
            return new AdditionalKeyStoresSSLSocketFactory(ks);
        } catch( Exception e ) {
            // Any keystore or SSL setup failure becomes unchecked, so constructing the factory
            // fails outright rather than leaving HTTPS unregistered.
            throw new RuntimeException(e);
        }
    }

    /* Allows you to trust certificates from additional KeyStores in addition to the default
     * built-in KeyStore */
    public class AdditionalKeyStoresSSLSocketFactory extends SSLSocketFactory {
        /**
         * The field initializer runs after the super call and before the constructor body, so the
         * context exists when init is called. Its NoSuchAlgorithmException is covered by the
         * constructor's throws clause.
         */
        protected SSLContext sslContext = SSLContext.getInstance("TLS");

        public AdditionalKeyStoresSSLSocketFactory(KeyStore keyStore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            // The superclass gets no keystores; every socket comes from sslContext through the two
            // createSocket overrides below.
            super(null, null, null, null, null, (HostNameResolver)null);
            // No key managers are given, so no client certificate is offered; only the trust side
            // is customized.
            sslContext.init(null, new TrustManager[]{ new AdditionalKeyStoresTrustManager(keyStore) }, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // Layers TLS over an existing connected socket through the custom context, and closes
            // that socket with the TLS one when autoClose is true.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }

        public class AdditionalKeyStoresTrustManager implements X509TrustManager {
            /**
             * Holds the default system managers first, then those of each extra keystore in
             * argument order; that order decides which one checks client chains.
             */
            protected ArrayList<X509TrustManager> x509TrustManagers = new ArrayList<X509TrustManager>();

            protected AdditionalKeyStoresTrustManager(KeyStore... additionalkeyStores) {
                final ArrayList<TrustManagerFactory> factories = new ArrayList<TrustManagerFactory>();

                try {
                    // The default Trustmanager with default keystore
                    final TrustManagerFactory original = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    // A null KeyStore makes the factory use the platform's default trusted
                    // certificates.
                    original.init((KeyStore)null);
                    factories.add(original);
                    for( KeyStore keyStore : additionalkeyStores ) {
                        final TrustManagerFactory additionalCerts = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        additionalCerts.init(keyStore);
                        factories.add(additionalCerts);
                    }

                } catch (Exception e) { throw new RuntimeException(e); }
                /* Iterate over the returned trustmanagers, and hold on
                 * to any that are X509TrustManagers */
                for (TrustManagerFactory tmf : factories) {
                    for (TrustManager tm : tmf.getTrustManagers()) {
                        if (tm instanceof X509TrustManager) {
                            x509TrustManagers.add((X509TrustManager)tm);
                        }
                    }
                }

                // Ensures the list is never empty, so the get(0) in checkClientTrusted always has
                // an entry.
                if(x509TrustManagers.size()==0) {
                    throw new RuntimeException("Couldn't find any X509TrustManagers");
                }
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // We use the first trustmanager to check the client certs
                x509TrustManagers.get(0).checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                /* We use all trusted certificates to verify the server cert, if it fails
                 * with all, we throw a CertificateException */

                for (X509TrustManager x509tm : x509TrustManagers) {
                    try {
                        // Success from any one manager accepts the chain. Each failure is
                        // swallowed, so the final exception carries no cause.
                        x509tm.checkServerTrusted(chain, authType);
                        return;
                    } catch (CertificateException e) {
                    }
                }
                throw new CertificateException();
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                /* Add all the acceptedissuers for every trustmanager */

                final List<X509Certificate> issuers = new ArrayList<X509Certificate>();
                for (X509TrustManager tm : x509TrustManagers) {
                    issuers.addAll(Arrays.asList(tm.getAcceptedIssuers()));
                }
                // Issuers from all managers are concatenated in list order; duplicates are kept.
                return issuers.toArray(new X509Certificate[issuers.size()]);
            }
        }
    }
}
