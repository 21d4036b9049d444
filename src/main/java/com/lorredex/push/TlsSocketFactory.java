/*
 * Builds its delegate from a default-initialized TLS SSLContext and routes every createSocket
 * variant through enableTls before returning the socket; cipher suite queries pass straight to the
 * delegate unchanged.
 */
package com.lorredex.push;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The platform's TLS socket factory with TLS 1.1 and later switched on for every socket; older
 * Android versions support them but leave them off.
 */
public class TlsSocketFactory extends SSLSocketFactory {
    /**
     * The only versions enableTls may turn on; a version in this list is used only if the socket
     * supports it.
     */
    private static final List<String> PROTOCOLS = Arrays.asList("TLSv1.1", "TLSv1.2", "TLSv1.3");
    private final SSLSocketFactory delegate;

    public TlsSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers, trust managers and random source make the context use the platform
        // defaults.
        context.init(null, null, null);
        delegate = context.getSocketFactory();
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
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; the protocol list is set here too, before
        // the caller can start a handshake.
        return enableTls(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Replaces the enabled list with the supported versions found in PROTOCOLS, so older ones are
     * switched off: supported TLSv1, TLSv1.1, TLSv1.2 yields enabled TLSv1.1, TLSv1.2.
     */
    private static Socket enableTls(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> enabled = new ArrayList<String>();
            for (String protocol : sslSocket.getSupportedProtocols())
                if (PROTOCOLS.contains(protocol))
                    enabled.add(protocol);
            // If none is supported, the socket keeps its own defaults instead of getting an empty
            // list that would leave it no protocol.
            if (!enabled.isEmpty())
                sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
        }
        return socket;
    }
}
