package tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.security.NetworkSecurityPolicy;

import com.google.android.gms.org.conscrypt.OpenSSLSocketImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509TrustManager;

import okhttp3.Protocol;
import okhttp3.internal.platform.Platform;
import okhttp3.internal.tls.BasicCertificateChainCleaner;

@RunWith(RobolectricTestRunner.class)
public class AndroidPlatformTest {
    /** Same methods, but not in Play Services' package: no adapter takes it. */
    static class OtherSocket extends OpenSSLSocketImpl {}

    @Test
    public void firstMatchingAdapterConfiguresTheSocketAndUnmatchedIsLeftAlone() {
        AndroidPlatform platform = new AndroidPlatform();
        OpenSSLSocketImpl socket = new OpenSSLSocketImpl();
        platform.configureTlsExtensions(socket, "example.com", Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1));
        assertTrue(socket.useSessionTickets);
        assertEquals("example.com", socket.hostname);
        assertEquals("\u0002h2\u0008http/1.1", new String(socket.alpnProtocols));
        assertEquals("h2", platform.getSelectedProtocol(socket));

        OtherSocket other = new OtherSocket();
        platform.configureTlsExtensions(other, "example.com", Arrays.asList(Protocol.HTTP_2));
        assertFalse(other.useSessionTickets);
        assertNull(other.hostname);
        assertNull(platform.getSelectedProtocol(other));
    }

    @Test
    public void cleartextFollowsTheNetworkSecurityPolicy() {
        AndroidPlatform platform = new AndroidPlatform();
        NetworkSecurityPolicy.getInstance().setCleartextTrafficPermitted(false);
        try {
            assertFalse(platform.isCleartextTrafficPermitted("example.com"));
        } finally {
            NetworkSecurityPolicy.getInstance().setCleartextTrafficPermitted(true);
        }
        assertTrue(platform.isCleartextTrafficPermitted("example.com"));
    }

    @Test
    public void chainCleanerFallsBackToThePlatformOne() {
        X509TrustManager trustManager = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        assertTrue(new AndroidPlatform().buildCertificateChainCleaner(trustManager) instanceof BasicCertificateChainCleaner);
    }

    @Test
    public void notBuiltOffAnAndroidRuntime() {
        // Robolectric reports SDK 35 but runs on a JVM that is not Dalvik, which OkHttp reads as "not Android".
        assertEquals(35, Build.VERSION.SDK_INT);
        assertFalse(Platform.Companion.isAndroid());
        assertNull(AndroidPlatform.Companion.buildIfSupported());
    }

    @Test
    public void nullArgumentsAreRefusedAsKotlinDoes() {
        AndroidPlatform platform = new AndroidPlatform();
        NullPointerException e = assertThrows(NullPointerException.class, () -> platform.getSelectedProtocol(null));
        assertEquals("Parameter specified as non-null is null: method tls.AndroidPlatform.getSelectedProtocol, parameter sslSocket",
                e.getMessage());
        assertThrows(NullPointerException.class, () -> platform.configureTlsExtensions(new OpenSSLSocketImpl(), "a", null));
        assertThrows(NullPointerException.class, () -> platform.buildCertificateChainCleaner(null));
        assertThrows(NullPointerException.class, () -> platform.isCleartextTrafficPermitted(null));
    }
}
