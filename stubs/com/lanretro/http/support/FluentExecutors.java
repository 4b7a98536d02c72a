// Framework library stand-in.
package com.lanretro.http.support;

import java.io.*;
import java.security.KeyStore;
import java.security.cert.*;

import javax.net.ssl.HostnameVerifier;

import org.apache.http.client.fluent.Executor;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.*;

public class FluentExecutors {

    public static Executor newInsecureExecutor() {
        try {
            return newExecutor(SSLContexts.custom().loadTrustMaterial(TrustAllStrategy.INSTANCE), NoopHostnameVerifier.INSTANCE);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Executor newExecutorTrustCertAtPath(String path, boolean verifyHostname) {
        try (InputStream in = new FileInputStream(path)) {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                trusted.setCertificateEntry("cert" + trusted.size(), certificate);
            }
            return newExecutor(SSLContexts.custom().loadTrustMaterial(trusted, null), verifyHostname ? null : NoopHostnameVerifier.INSTANCE);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot trust the certificate(s) at " + path + ": " + e.getMessage(), e);
        }
    }

    private static Executor newExecutor(SSLContextBuilder ssl, HostnameVerifier hostnameVerifier) throws Exception {
        return Executor.newInstance(HttpClients.custom().setSSLContext(ssl.build()).setSSLHostnameVerifier(hostnameVerifier).build());
    }
}
