/*
 * Adapts the Apache HttpClient SSLSocketFactory so that every socket it creates comes from a
 * caller-supplied SSLContext.
 */
package app.core;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {

    /**
     * The TLS context made here is replaced by the constructor's argument.
     */
    public SSLContext sslContext = SSLContext.getInstance("TLS");

    public TlsSocketFactory(SSLContext context) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException,UnrecoverableKeyException {
        super((KeyStore) null);
        sslContext = context;
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket for host and port; with autoClose, closing
        // the TLS socket also closes the one beneath it.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }
}
