/*
 * Hostname checks go straight to the default verifier that HttpsURLConnection held when this class
 * was loaded, so results match the platform's own.
 */
package in.appear.client.backend.selfSigned;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class SelfSignedHostNameVerifier implements HostnameVerifier {

    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String host, SSLSession session) {
        return PLATFORM_VERIFIER.verify(host, session);
    }
}
