package com.nortetix.io;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import java.io.IOException;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

/**
 * HTTP connection helpers.
 */
public class HttpClientUtils {

    /**
     * Lets an https connection accept certificates that do not validate (such as a self-signed one), and host
     * names that do not match the certificate.
     */
    public static void trustInvalidCertificates(URLConnection connection, boolean trustCertificates, boolean trustHostNames) throws IOException {
        if (!(connection instanceof HttpsURLConnection)) return;
        final HttpsURLConnection https = (HttpsURLConnection) connection;
        if (trustCertificates) {
            try {
                final SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }}, null);
                https.setSSLSocketFactory(context.getSocketFactory());
            } catch (GeneralSecurityException e) {
                throw new IOException("Could not set up the trust manager", e);
            }
        }
        if (trustHostNames) {
            https.setHostnameVerifier((hostname, session) -> true);
        }
    }
}
