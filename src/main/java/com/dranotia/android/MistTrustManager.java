/*
 * Validates server certificate chains with a platform X509 trust manager built from an optional
 * key store, then records the first non-null certificate of each accepted chain and its subject DN
 * for callers to read. The store given to setTrustStore is used from the next server check on,
 * because the factory is initialized again on every check. With no store, the factory is
 * initialized with null, which the standard JSSE factory treats as the platform's default trust
 * anchors.
 */
package com.dranotia.android;

import com.dranotia.android.logging.MistLog;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class MistTrustManager implements X509TrustManager {
   /**
    * Passed to the factory on every server check, so replacing it affects later handshakes only.
    */
   private KeyStore keystore; // Default is NULL
   /**
    * Holds the subject DN string of the last accepted certificate; null until a server check
    * succeeds.
    */
   private String serverDNInformation; // Stores the organization, city, state, country of the server
   private Certificate serverCertificate;
   String tmfAlgorithm;
   /**
    * Left null if the default algorithm was unavailable; getPlatformTrustManager then requests a
    * factory itself.
    */
   TrustManagerFactory tmf;

   public MistTrustManager() {
      tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
      try {
         tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
      } catch (NoSuchAlgorithmException e) {
         if (MSTCentralManager.ERROR) {
            MistLog.e(MSTCentralManager.tag, "NoSuchAlgorithmException in Trust Manager construction");
         }
      }
   }

   protected void setTrustStore (KeyStore truststore) {
      this.keystore = truststore;
   }

   @Override
   public void checkClientTrusted (X509Certificate[] chain, String authType) throws CertificateException {
      for (X509Certificate cert : chain) {
         if (cert != null) {
            return;
         }
      }
   }

   @Override
   public void checkServerTrusted (X509Certificate[] chain, String authType) throws CertificateException {
      // Runs before anything is recorded, so a rejected chain throws here and the two fields keep
      // the values from the last accepted chain.
      getPlatformTrustManager().checkServerTrusted(chain, authType);
      for (X509Certificate cert : chain) {
         if (cert != null) {
            // TLS sends the leaf certificate first, so this is normally the server's own
            // certificate.
            serverDNInformation = cert.getSubjectDN().toString();
            serverCertificate = cert;
            return;
         }
      }
   }

   private X509TrustManager getPlatformTrustManager() throws CertificateException {
      try {
         TrustManagerFactory factory = (tmf != null) ? tmf
               : TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         // The factory is initialized again on every call, so the current key store is always the
         // one used.
         factory.init(keystore);
         for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
               return (X509TrustManager) tm;
            }
         }
      } catch (GeneralSecurityException e) {
         // Wrapping keeps the method's contract of throwing only CertificateException to the TLS
         // stack.
         throw new CertificateException(e);
      }
      throw new CertificateException("No X509TrustManager available");
   }

   @Override
   public X509Certificate[] getAcceptedIssuers() {
      return null;
   }

   protected Certificate getServerCertificate() {
      return serverCertificate;
   }

   protected String getServerDNInformation() {
      return serverDNInformation;
   }

   protected KeyStore getKeyStore() {
      return this.keystore;
   }
}
