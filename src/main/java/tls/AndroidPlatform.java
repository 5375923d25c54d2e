/*
 * OkHttp Platform for Android API 29 and above that hands TLS extension setup and
 * negotiated-protocol lookup to the first socket adapter matching a given SSLSocket. The
 * constructor builds candidate adapters in priority order (the Android 10 adapter, then deferred
 * Play-provider, Conscrypt and BouncyCastle adapters) and keeps those reporting support.
 * Certificate chain cleaning prefers the Android cleaner and otherwise falls back to the base
 * Platform's cleaner. Cleartext permission comes from the system NetworkSecurityPolicy, and
 * Companion.buildIfSupported creates an instance only when supported is true.
 */
package tls;

import kotlin.collections.CollectionsKt;

import okhttp3.internal.platform.android.AndroidCertificateChainCleaner;
import okhttp3.internal.platform.android.AndroidSocketAdapter;
import okhttp3.internal.platform.android.BouncyCastleSocketAdapter;
import okhttp3.internal.platform.android.ConscryptSocketAdapter;
import okhttp3.internal.platform.android.DeferredSocketAdapter;
import okhttp3.internal.platform.android.SocketAdapter;
import okhttp3.internal.platform.android.Android10SocketAdapter;

import okhttp3.internal.platform.Platform;
import okhttp3.internal.tls.CertificateChainCleaner;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.os.Build;
import android.security.NetworkSecurityPolicy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

public final class AndroidPlatform extends Platform {
   public static final Companion Companion = new Companion(null);
   /**
    * Evaluated once at class initialisation; true only on Android with SDK 29 or newer.
    */
   public static final boolean supported = Platform.Companion.isAndroid() && Build.VERSION.SDK_INT >= 29;
   public final List socketAdapters;

   public AndroidPlatform() {
      // listOfNotNull drops a null result from buildIfSupported, in which case the list starts
      // with the deferred adapters.
      List socketAdapters = CollectionsKt.listOfNotNull(new SocketAdapter[]{
            Android10SocketAdapter.Companion.buildIfSupported(),
            new DeferredSocketAdapter(AndroidSocketAdapter.Companion.getPlayProviderFactory()),
            new DeferredSocketAdapter(ConscryptSocketAdapter.Companion.getFactory()),
            new DeferredSocketAdapter(BouncyCastleSocketAdapter.Companion.getFactory())});
      List destination = new ArrayList();

      // Support is checked once here, so the adapter list is fixed for the platform's lifetime,
      // while matchesSocket is still checked on each call.
      for(Object element : socketAdapters) {
         if (((SocketAdapter)element).isSupported()) {
            destination.add(element);
         }
      }

      this.socketAdapters = destination;
   }

   public static final boolean getSupported() {
      return supported;
   }

   @Override
   public void configureTlsExtensions(SSLSocket sslSocket, String hostname, List protocols) {
      Intrinsics.checkNotNullParameter(sslSocket, "sslSocket");
      Intrinsics.checkNotNullParameter(protocols, "protocols");
      // Finds the first adapter whose matchesSocket accepts this socket. If none does, the loop
      // ends with null and no extensions are configured.
      Iterator iterator = this.socketAdapters.iterator();

      Object candidate;
      do {
         if (!iterator.hasNext()) {
            candidate = null;
            break;
         }

         candidate = iterator.next();
      } while(!((SocketAdapter)candidate).matchesSocket(sslSocket));

      SocketAdapter adapter = (SocketAdapter)candidate;
      if (adapter != null) {
         adapter.configureTlsExtensions(sslSocket, hostname, protocols);
      }

   }

   @Override
   public String getSelectedProtocol(SSLSocket sslSocket) {
      Intrinsics.checkNotNullParameter(sslSocket, "sslSocket");
      Iterator iterator = this.socketAdapters.iterator();

      Object candidate;
      do {
         if (!iterator.hasNext()) {
            candidate = null;
            break;
         }

         candidate = iterator.next();
      } while(!((SocketAdapter)candidate).matchesSocket(sslSocket));

      SocketAdapter adapter = (SocketAdapter)candidate;
      // Null when no adapter matches the socket.
      return adapter != null ? adapter.getSelectedProtocol(sslSocket) : null;
   }

   @Override
   public CertificateChainCleaner buildCertificateChainCleaner(X509TrustManager trustManager) {
      Intrinsics.checkNotNullParameter(trustManager, "trustManager");
      AndroidCertificateChainCleaner cleaner = AndroidCertificateChainCleaner.Companion.buildIfSupported(trustManager);
      // buildIfSupported can return null for this trust manager, in which case the base Platform's
      // cleaner is used.
      return cleaner != null ? cleaner : super.buildCertificateChainCleaner(trustManager);
   }

   @Override
   public boolean isCleartextTrafficPermitted(String hostname) {
      Intrinsics.checkNotNullParameter(hostname, "hostname");
      // The answer comes from the app's system network security policy for that host.
      return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(hostname);
   }

   public static final class Companion {
      public Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      /**
       * Returns null when supported is false, without constructing or filtering any adapters.
       */
      public final Platform buildIfSupported() {
         return this.isSupported() ? new AndroidPlatform() : null;
      }

      public final boolean isSupported() {
         return AndroidPlatform.getSupported();
      }
   }
}
