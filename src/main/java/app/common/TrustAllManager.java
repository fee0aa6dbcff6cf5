/*
 * Trust manager that delegates every check, and its issuer list, to the platform's default X509
 * trust manager, looked up once per instance. The socket and engine overloads pass their extra
 * argument on when the platform manager supports it, and otherwise fall back to the plain check. A
 * rejected chain leaves as the platform's own CertificateException, even though the overriding
 * signatures declare no checked exception.
 */
package app.common;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

public final class TrustAllManager extends X509ExtendedTrustManager {

    private final X509TrustManager platform = platformTrustManager();

    /**
     * Initializing the factory with a null KeyStore loads the system's default trust anchors, and
     * the first X509TrustManager it returns is used. Construction fails with IllegalStateException
     * if none exists or the factory cannot be set up.
     */
    private static X509TrustManager platformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    /**
     * Erasure makes the cast to T a no-op, so the checked exception is thrown unchanged while the
     * signature only shows T, here RuntimeException.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable t) throws T {
        throw (T) t;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        try {
            platform.checkClientTrusted(chain, authType);
        } catch (CertificateException e) {
            // The override drops the checked throws clause, so rethrow lets the original
            // CertificateException reach the caller without being wrapped.
            TrustAllManager.<RuntimeException>rethrow(e);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        try {
            platform.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            TrustAllManager.<RuntimeException>rethrow(e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
        try {
            // Only an X509ExtendedTrustManager can take the socket into account; a plain manager
            // gets the two-argument call.
            if (platform instanceof X509ExtendedTrustManager) {
                ((X509ExtendedTrustManager) platform).checkClientTrusted(chain, authType, socket);
            } else {
                platform.checkClientTrusted(chain, authType);
            }
        } catch (CertificateException e) {
            TrustAllManager.<RuntimeException>rethrow(e);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
        try {
            if (platform instanceof X509ExtendedTrustManager) {
                ((X509ExtendedTrustManager) platform).checkServerTrusted(chain, authType, socket);
            } else {
                platform.checkServerTrusted(chain, authType);
            }
        } catch (CertificateException e) {
            TrustAllManager.<RuntimeException>rethrow(e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        try {
            if (platform instanceof X509ExtendedTrustManager) {
                ((X509ExtendedTrustManager) platform).checkClientTrusted(chain, authType, engine);
            } else {
                platform.checkClientTrusted(chain, authType);
            }
        } catch (CertificateException e) {
            TrustAllManager.<RuntimeException>rethrow(e);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        try {
            if (platform instanceof X509ExtendedTrustManager) {
                ((X509ExtendedTrustManager) platform).checkServerTrusted(chain, authType, engine);
            } else {
                platform.checkServerTrusted(chain, authType);
            }
        } catch (CertificateException e) {
            TrustAllManager.<RuntimeException>rethrow(e);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Reports the same issuers the platform manager accepts.
        return platform.getAcceptedIssuers();
    }
}
