/*
 * Hostname check that passes each call to whatever verifier HttpsURLConnection holds as its
 * default at call time.
 */
package app.util2;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class TrustAllVerifier implements HostnameVerifier {
    // Uses the platform's default hostname check
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
