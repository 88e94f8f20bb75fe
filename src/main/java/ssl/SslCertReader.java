/*
 * Reads a server's TLS certificate chain and turns it into a text report. fetchCertificates opens
 * a plain socket with a timeout, layers TLS on top with a trust manager that accepts any chain,
 * sets SNI if asked, completes the handshake and returns the peer chain. The result then goes to
 * formatCertificates, which writes one block per certificate and uses fingerprint for the SHA-256
 * line. No state is shared between calls except the one trust manager instance.
 */
package ssl;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class SslCertReader
  {
    // Accepts every chain: the viewer sends nothing, and it could not show a self-signed, expired
    // or mismatched chain that the handshake refused.
    private static final TrustManager ACCEPT_ALL = new X509TrustManager()
      {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {}

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {}

        @Override
        public X509Certificate[] getAcceptedIssuers()
          {
            return new X509Certificate[0];
          }
      };

    // serverName is sent as the SNI name, the host's when null.
    public static X509Certificate[] fetchCertificates(String host, int port, int timeoutMs, String serverName) throws Exception
      {
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers, so no client certificate is offered; the null random source selects the
        // default.
        context.init(null, new TrustManager[] { ACCEPT_ALL }, null);
        try (Socket socket = new Socket())
          {
            // The timeout bounds the TCP connect; 0 waits without limit and a negative value makes
            // connect throw IllegalArgumentException.
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            // The same value bounds each read during the handshake, so a silent server fails with
            // a timeout instead of hanging.
            socket.setSoTimeout(timeoutMs);
            // The true flag closes the underlying socket together with the TLS socket, and host
            // and port name the peer for the TLS layer.
            try (SSLSocket sslSocket = (SSLSocket) context.getSocketFactory().createSocket(socket, host, port, true))
              {
                // SNIHostName rejects an empty or malformed name with IllegalArgumentException,
                // which reaches the caller.
                if (serverName != null)
                  {
                    SSLParameters parameters = sslSocket.getSSLParameters();
                    parameters.setServerNames(Collections.singletonList(new SNIHostName(serverName)));
                    sslSocket.setSSLParameters(parameters);
                  }
                sslSocket.startHandshake();
                // Only works after startHandshake has completed; the server's own certificate
                // comes first and its issuers follow.
                Certificate[] chain = sslSocket.getSession().getPeerCertificates();
                // Copies into a typed array; a certificate that is not X.509 would raise
                // ArrayStoreException here.
                return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
              }
          }
      }

    public static String formatCertificates(String host, int port, X509Certificate[] chain) throws Exception
      {
        StringBuilder text = new StringBuilder();
        // Header example: host "example.com", port 443 and two certificates give "example.com:443
        // - 2 certificate(s)".
        text.append(host).append(':').append(port).append(" - ").append(chain.length).append(" certificate(s)\n");
        for (int i = 0; i < chain.length; i++)
          {
            X509Certificate cert = chain[i];
            // Certificates are numbered from 1, and the serial number is printed as upper-case
            // hex, so 255 appears as "FF".
            text.append("\nCertificate ").append(i + 1).append('\n')
                .append("Subject: ").append(cert.getSubjectX500Principal().getName()).append('\n')
                .append("Issuer: ").append(cert.getIssuerX500Principal().getName()).append('\n')
                .append("Serial number: ").append(cert.getSerialNumber().toString(16).toUpperCase()).append('\n')
                .append("Valid from: ").append(cert.getNotBefore()).append('\n')
                .append("Valid until: ").append(cert.getNotAfter()).append('\n')
                .append("Signature algorithm: ").append(cert.getSigAlgName()).append('\n')
                .append("SHA-256: ").append(fingerprint(cert)).append('\n');
            // Returns null when the certificate has no alternative-name extension, and then the
            // line is left out.
            Collection<List<?>> names = cert.getSubjectAlternativeNames();
            if (names != null)
              {
                text.append("Subject alternative names:");
                // Each entry is a type number and a value; DNS names and addresses are strings.
                for (List<?> name : names)
                    text.append(' ').append(name.get(1));
                text.append('\n');
              }
          }
        return text.toString();
      }

    /**
     * Hashes the certificate's DER encoding, so 32 bytes give 32 upper-case pairs joined by
     * colons, such as "1F:D5:..."; no colon comes before the first pair.
     */
    private static String fingerprint(X509Certificate cert) throws Exception
      {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()))
            hex.append(hex.length() > 0 ? ":" : "").append(String.format("%02X", b));
        return hex.toString();
      }
  }
