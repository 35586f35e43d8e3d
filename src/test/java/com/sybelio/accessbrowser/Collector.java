/*
 * Starts a MockWebServer over TLS with a newly generated self-signed certificate and points the
 * shared OkHttp client at it, so every request the app sends to the collector host lands on this
 * server. The redirect works only by assigning the static OkHttpUtils.defaultClient field, so
 * start() must run before the app code that reads that field.
 */
package com.sybelio.accessbrowser;

import com.sybelio.accessbrowser.utils.OkHttpUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A local HTTPS server in place of the analytics collector: the app's default client is replaced by
 * one whose Dns and sockets lead log.analytics.example:443 to it, so the URL the app builds stays.
 * It answers every request with 200.
 */
public class Collector {

    /**
     * Each call makes a new key pair and assigns the default client again, so traffic goes to the
     * server from the most recent call.
     */
    public static MockWebServer start() throws Exception {
        MockWebServer collector = new MockWebServer();
        // The nanoTime suffix gives each call its own temporary keystore file.
        File keyStoreFile = new File(System.getProperty("java.io.tmpdir"), "collector-" + System.nanoTime() + ".p12");
        // keytool from the running JDK makes an RSA key and a self-signed certificate whose CN and
        // SAN both name the collector host, so hostname checks for that name pass even though the
        // connection ends on loopback.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "collector", "-keyalg", "RSA", "-dname", "CN=log.analytics.example",
                "-ext", "SAN=dns:log.analytics.example", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keyStoreFile.getPath(), "-storepass", "secret", "-keypass", "secret")
                .redirectErrorStream(true).start();
        // The output is drained before waitFor so that the process cannot block on a full pipe.
        // The exit status is not read, so a keytool failure only shows up when the file is loaded
        // below.
        keytool.getInputStream().readAllBytes();
        keytool.waitFor();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, "secret".toCharArray());
        }
        // The keystore is already loaded into memory, so the file can be removed right away.
        keyStoreFile.delete();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore serves as the trust store, so the client trusts this self-signed
        // certificate.
        trust.init(keyStore);
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(keys.getKeyManagers(), null, null);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trust.getTrustManagers(), null);
        // With false, the server speaks TLS directly instead of acting as a CONNECT tunnel proxy.
        collector.useHttps(server.getSocketFactory(), false);
        // Every request, whatever its path, gets a default empty 200 response, so nothing has to
        // be queued per call and the queue cannot run out.
        collector.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse();
            }
        });
        collector.start();

        // OkHttp calls createSocket() and then connect on the new socket, so only that path is
        // supported. connect ignores the resolved address and dials the server's loopback port,
        // which is how port 443 in the URL reaches the server's random port.
        SocketFactory toThisServer = new SocketFactory() {
            @Override public Socket createSocket() {
                return new Socket() {
                    @Override public void connect(SocketAddress address, int timeout) throws java.io.IOException {
                        super.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), collector.getPort()), timeout);
                    }
                };
            }
            @Override public Socket createSocket(String host, int port) { throw new UnsupportedOperationException(); }
            @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) { throw new UnsupportedOperationException(); }
            @Override public Socket createSocket(InetAddress host, int port) { throw new UnsupportedOperationException(); }
            @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) { throw new UnsupportedOperationException(); }
        };
        // DNS returns loopback for every host. The X509TrustManager passed here comes from the
        // same factory that initialised the client SSLContext, so both check against the same
        // certificate.
        OkHttpUtils.defaultClient = new OkHttpClient.Builder()
                .dns(host -> Collections.singletonList(InetAddress.getLoopbackAddress()))
                .socketFactory(toThisServer)
                .sslSocketFactory(client.getSocketFactory(), (X509TrustManager) trust.getTrustManagers()[0])
                .build();
        return collector;
    }
}
