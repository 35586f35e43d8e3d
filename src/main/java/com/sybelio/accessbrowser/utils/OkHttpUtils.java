/*
 * Builds and caches the OkHttp clients used by the app. Every client starts from
 * createClientBuilder, which sets timeouts and attaches a User-Agent interceptor. Before Android
 * 5.1 it also forces TLS 1.2 through a wrapping socket factory and an ordered list of connection
 * specs. getDefaultClient and getProxyClient each build one shared client on first use, using
 * double-checked locking on volatile fields, and the proxy client is also routed through
 * ProxySettings.
 */
package com.sybelio.accessbrowser.utils;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;

public class OkHttpUtils {

    /**
     * Replaces the User-Agent header on every outgoing request with a fixed string.
     */
    public static class UserAgentInterceptor implements Interceptor {


        public final String userAgent;

        public static volatile UserAgentInterceptor instance;

        public UserAgentInterceptor() {

            this(OkHttpUtils.getUserAgent());
        }

        public UserAgentInterceptor(String userAgent) {

            this.userAgent = userAgent;
        }

        /**
         * Creates one shared interceptor with the default agent on first use. The volatile field
         * and the second check inside the lock make concurrent first callers all receive the same
         * instance.
         */
        public static UserAgentInterceptor getInstance() {

            UserAgentInterceptor i = instance;

            if (i == null) {

                synchronized (UserAgentInterceptor.class) {

                    i = instance;

                    if (i == null) {

                        instance = i = new UserAgentInterceptor(OkHttpUtils.getUserAgent());
                    }
                }
            }

            return i;
        }

        @Override public Response intercept(Chain chain) throws IOException {

            Request.Builder requestBuilder = chain.request().newBuilder();
            // header() replaces rather than appends, so any User-Agent the caller set is
            // overwritten.
            requestBuilder.header("User-Agent", this.userAgent);
            Request request = requestBuilder.build();
            return chain.proceed(request);
        }
    }


    public static OkHttpClient getDefaultClient() {

        OkHttpClient c = defaultClient;

        if (c == null) {

            synchronized (OkHttpUtils.class) {

                c = defaultClient;

                if (c == null) {

                    // Read timeout is 15000 ms. Write and connect timeouts are both 10000 ms,
                    // because createClientBuilder uses writeTimeout for connecting too.
                    OkHttpClient.Builder builder = createClientBuilder(15_000, 10_000, UserAgentInterceptor.getInstance());

                    c = defaultClient = builder.build();
                }
            }
        }

        return c;
    }

    public static volatile OkHttpClient defaultClient;
    public static String getUserAgent() {
        return "accessbrowserAndroid-v14";
    }

    static {
        MediaType.parse("application/json; charset=utf-8");
    }

    /**
     * Only the first call's context and userAgent matter; once proxyClient is cached, later
     * arguments are ignored. An empty userAgent falls back to the shared default interceptor.
     */
    public static OkHttpClient getProxyClient(Context context, String userAgent) {

        OkHttpClient c = proxyClient;

        if (c == null) {

            synchronized (OkHttpUtils.class) {

                c = proxyClient;

                if (c == null) {

                    OkHttpClient.Builder builder = createClientBuilder(15_000, 10_000,
                            UtilsCommon.isTextEmpty(userAgent) ?
                                    UserAgentInterceptor.getInstance() : new UserAgentInterceptor(userAgent));

                    // If the proxy cannot be applied, applyProxy logs the error, and the client is
                    // still built and cached without a proxy.
                    ProxySettings.applyProxy(context, builder);

                    c = proxyClient = builder.build();
                }
            }
        }

        return c;
    }

    public static volatile OkHttpClient proxyClient;

    /**
     * Timeouts are in milliseconds. A null interceptor leaves requests with OkHttp's own
     * User-Agent.
     */
    public static OkHttpClient.Builder createClientBuilder(long readTimeout, long writeTimeout, UserAgentInterceptor userAgentInterceptor) {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
        builder.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS);
        builder.connectTimeout(writeTimeout, TimeUnit.MILLISECONDS);

        if (userAgentInterceptor != null) {
            builder.addInterceptor(userAgentInterceptor);
        }

        //Apply TLS1.2 support on older APIs
        if (!UtilsCommon.isAtLeastLollipopMr1()) {

            // If anything here throws, the catch only logs. The builder then keeps the timeouts
            // and interceptor already set but uses the platform's default TLS settings.
            try {

                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                // Null key managers, trust managers and random source make the context use the
                // system defaults.
                sslContext.init(null, null, null);
                builder.sslSocketFactory(new Tls12SocketFactory(sslContext.getSocketFactory()));

                ConnectionSpec.Builder modernSpecBuilder = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS);
                modernSpecBuilder.tlsVersions(TlsVersion.TLS_1_2);
                ConnectionSpec modernSpec = modernSpecBuilder.build();

                ConnectionSpec.Builder compatibleSpecBuilder = new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS);
                compatibleSpecBuilder.tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0);
                compatibleSpecBuilder.cipherSuites(
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA
                );
                ConnectionSpec compatibleSpec = compatibleSpecBuilder.build();

                // OkHttp tries these specs in order: TLS 1.2 with modern ciphers, then the
                // narrowed compatible spec, then the stock compatible spec, and plain HTTP last.
                List<ConnectionSpec> specs = new ArrayList<>(4);
                specs.add(modernSpec);
                specs.add(compatibleSpec);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);
                builder.connectionSpecs(specs);
            } catch (Exception exc) {

                Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", exc);
            }
        }

        return builder;
    }

    /**
     * Wraps a platform factory so that every socket it creates has only TLS 1.2 enabled. Cipher
     * suite queries pass straight through to the delegate.
     */
    public static class Tls12SocketFactory extends SSLSocketFactory {

        public static final String[] tlsProtocols = {"TLSv1.2"};

        public final SSLSocketFactory delegate;

        public Tls12SocketFactory(SSLSocketFactory base) {

            this.delegate = base;
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {

            return enableTls12(delegate.createSocket(s, host, port, autoClose));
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
        public Socket createSocket(String host, int port) throws IOException {

            return enableTls12(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {

            return enableTls12(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {

            return enableTls12(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {

            return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
        }

        /**
         * Non-SSL sockets pass through unchanged. On SSL sockets every protocol other than TLSv1.2
         * is disabled.
         */
        public final Socket enableTls12(Socket socket) {

            if (socket instanceof SSLSocket) {

                ((SSLSocket) socket).setEnabledProtocols(tlsProtocols);
            }

            return socket;
        }
    }
}
