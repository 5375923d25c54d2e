/*
 * Every SSLSocket method here is a no-op or returns a fixed value: no cipher suites or protocols,
 * a null session, client mode and session creation reported as on, and no client auth. Only the
 * three setters in the Conscrypt style store their arguments in public fields, which a test can
 * read after OkHttp has configured the socket.
 */
package com.google.android.gms.org.conscrypt;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * A test socket shaped like Play Services' Conscrypt socket, which OkHttp's AndroidSocketAdapter
 * finds by package and class name. It keeps what it is told and answers "h2" as the chosen protocol.
 */
public class OpenSSLSocketImpl extends SSLSocket {
    public boolean useSessionTickets;
    public String hostname;
    /**
     * Holds the ALPN list exactly as it was passed in, so a test can inspect the encoding the
     * caller built.
     */
    public byte[] alpnProtocols;

    public void setUseSessionTickets(boolean use) { useSessionTickets = use; }
    public void setHostname(String name) { hostname = name; }
    public void setAlpnProtocols(byte[] protocols) { alpnProtocols = protocols; }
    /**
     * The answer is the same whatever setAlpnProtocols received.
     */
    public byte[] getAlpnSelectedProtocol() { return "h2".getBytes(); }

    @Override public String[] getSupportedCipherSuites() { return new String[0]; }
    @Override public String[] getEnabledCipherSuites() { return new String[0]; }
    @Override public void setEnabledCipherSuites(String[] suites) {}
    @Override public String[] getSupportedProtocols() { return new String[0]; }
    @Override public String[] getEnabledProtocols() { return new String[0]; }
    @Override public void setEnabledProtocols(String[] protocols) {}
    @Override public SSLSession getSession() { return null; }
    @Override public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {}
    @Override public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {}
    @Override public void startHandshake() {}
    @Override public void setUseClientMode(boolean mode) {}
    @Override public boolean getUseClientMode() { return true; }
    @Override public void setNeedClientAuth(boolean need) {}
    @Override public boolean getNeedClientAuth() { return false; }
    @Override public void setWantClientAuth(boolean want) {}
    @Override public boolean getWantClientAuth() { return false; }
    @Override public void setEnableSessionCreation(boolean flag) {}
    @Override public boolean getEnableSessionCreation() { return true; }
}
