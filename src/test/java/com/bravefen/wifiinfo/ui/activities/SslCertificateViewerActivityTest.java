/*
 * Robolectric tests for the certificate viewer activity. start sets the shadow network's internet
 * capability before the activity is created, so the first online check sees it. fetch fills the
 * form, clicks fetch and pumps the main looper until a result appears, while the network work runs
 * on a real thread. The tests cover the toolbar, the details toggle, saved settings, insets, the
 * offline-to-online change, a real TLS exchange with a local server, and the error texts.
 */
package com.bravefen.wifiinfo.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import androidx.core.graphics.Insets;
import androidx.core.view.*;

import com.bravefen.wifiinfo.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.Locale;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SslCertificateViewerActivityTest
  {
    private final Context             context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm      = context.getSystemService(ConnectivityManager.class);
    /**
     * Replaced by every call to start, so each test reads the activity it created last.
     */
    private SslCertificateViewerActivity a;

    private void setInternet(boolean internet)
      {
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        if (internet)
            shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Replaces the active network's capabilities; without the internet capability
        // NetworkUtils.isConnected reports false.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
      }

    private ActivityController<SslCertificateViewerActivity> start(boolean online)
      {
        setInternet(online);
        // setup runs create, start and resume, so the capabilities must already be in place.
        ActivityController<SslCertificateViewerActivity> controller = Robolectric.buildActivity(SslCertificateViewerActivity.class).setup();
        a = controller.get();
        return controller;
      }

    private int visibility(int id)
      {
        return a.findViewById(id).getVisibility();
      }

    /**
     * Always starts online, so tests that use fetch must not call start themselves.
     */
    private String fetch(String host, String port, String timeout, String serverName) throws Exception
      {
        start(true);
        ((EditText) a.findViewById(R.id.input_hostname)).setText(host);
        ((EditText) a.findViewById(R.id.input_port)).setText(port);
        ((EditText) a.findViewById(R.id.input_timeout)).setText(timeout);
        ((EditText) a.findViewById(R.id.input_server_name)).setText(serverName);
        a.findViewById(R.id.fetch_button).performClick();
        TextView result = a.findViewById(R.id.cert_result);
        // Polls for at most 300 × 50 ms, about 15 seconds, and idles the main looper each time so
        // the result posted from the worker thread gets delivered.
        for (int i = 0; i < 300 && result.length() == 0; i++)
          {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
          }
        // The button must be enabled again once a result is shown, whether it is a success or an
        // error.
        assertTrue(a.findViewById(R.id.fetch_button).isEnabled());
        return result.getText().toString();
      }

    @Test
    public void opensWithTitleHostFieldAndFetchButton()
      {
        start(true);
        assertEquals("SSL certificate viewer", ((MaterialToolbar) a.findViewById(R.id.ssl_cert_toolbar)).getTitle());
        assertEquals(View.VISIBLE, visibility(R.id.input_hostname));
        assertEquals(View.VISIBLE, visibility(R.id.fetch_button));
      }

    @Test
    public void navigationButtonFinishes()
      {
        start(true);
        MaterialToolbar toolbar = a.findViewById(R.id.ssl_cert_toolbar);
        // The navigation button has no id, so it is found by type among the toolbar's children.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        assertTrue(a.isFinishing());
      }

    @Test
    public void detailsButtonTogglesPanelAndIcon()
      {
        start(true);
        MaterialButton details = a.findViewById(R.id.details_button);
        details.performClick();
        assertEquals(View.VISIBLE, visibility(R.id.cert_details_view));
        // getCreatedFromResId tells which drawable resource the icon was loaded from.
        assertEquals(R.drawable.arrow_drop_up_24px, shadowOf(details.getIcon()).getCreatedFromResId());
        details.performClick();
        assertEquals(View.GONE, visibility(R.id.cert_details_view));
        assertEquals(R.drawable.arrow_drop_down_24px, shadowOf(details.getIcon()).getCreatedFromResId());
      }

    @Test
    public void savedThemeAndLanguageAreApplied()
      {
        // commit writes synchronously, so the values are saved before the activity reads them.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("theme", "dark").putString("language", "de").commit();
        start(true);
        assertEquals(Configuration.UI_MODE_NIGHT_YES, a.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        // "de" resolves to Locale.GERMAN, and it is checked on the application context's
        // resources.
        assertEquals(Locale.GERMAN, context.getResources().getConfiguration().getLocales().get(0));
      }

    @Test
    public void insetsPadOnlyTheGivenSides()
      {
        start(true);
        View appBar = a.findViewById(R.id.ssl_cert_app_bar);
        // Of the status bar insets (1, 20, 3, 40), only the top value should become padding.
        ViewCompat.dispatchApplyWindowInsets(appBar, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(1, 20, 3, 40)).build());
        assertEquals(20, appBar.getPaddingTop());
        assertEquals(0, appBar.getPaddingBottom());
      }

    @Test
    public void offlineHidesFormUntilTheCallbackReportsTheNetwork()
      {
        ActivityController<SslCertificateViewerActivity> controller = start(false);
        // The toggle made while offline must still be in effect once the form reappears.
        a.findViewById(R.id.details_button).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.network_off_placeholder));
        assertEquals(View.GONE, visibility(R.id.cert_content_layout));
        assertEquals(View.GONE, visibility(R.id.fetch_button));
        assertFalse(a.findViewById(R.id.input_hostname).isEnabled());
        setInternet(true);
        // The shadow does not invoke callbacks on its own, so the test calls onAvailable on each
        // registered one.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
            callback.onAvailable(cm.getActiveNetwork());
        // At 99 ms the form is still hidden and at 100 ms it is shown, which pins the delay before
        // the online layout returns.
        ShadowLooper.idleMainLooper(99, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, visibility(R.id.cert_content_layout));
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, visibility(R.id.network_off_placeholder));
        assertEquals(View.VISIBLE, visibility(R.id.cert_details_view));
        assertTrue(a.findViewById(R.id.input_port).isEnabled());
        // Stopping and destroying must unregister the network callback and shut down the executor,
        // so a later click is rejected.
        controller.stop().destroy();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        assertThrows(RejectedExecutionException.class, a.findViewById(R.id.fetch_button)::performClick);
      }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void fetchShowsTheServersCertificateAndSendsTheServerName() throws Exception
      {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The server key and certificate come from the server.p12 test resource.
        keyStore.load(getClass().getResourceAsStream("/server.p12"), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        AtomicReference<Object> sni = new AtomicReference<>();
        // Port 0 picks a free ephemeral port, which is read back for the form.
        try (SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0))
          {
            // Accepts a single connection, completes the handshake and records the SNI names that
            // the client requested.
            Thread thread = new Thread(() ->
              {
                try (SSLSocket socket = (SSLSocket) server.accept())
                  {
                    socket.startHandshake();
                    sni.set(((ExtendedSSLSession) socket.getSession()).getRequestedServerNames());
                  }
                catch (Exception ignored) {}
              });
            thread.start();
            // An empty timeout field still allows the fetch to succeed.
            String text = fetch("localhost", String.valueOf(server.getLocalPort()), "", "cert.test");
            // Waits so that the SNI value has been recorded before it is asserted.
            thread.join(5000);
            assertTrue(text, text.contains("Subject: CN=Viewer Test"));
            assertTrue(text, text.contains("SHA-256: 1F:D5:9A:C7:C8:16:48:32:4E:0F:42:22:1B:C6:16:57:C4:64:4B:BA:7E:E3:54:5F:20:28:E3:23:96:FF:BE:FE"));
            // Compares the text form of the single-element list that the server received.
            assertEquals("[" + new SNIHostName("cert.test") + "]", String.valueOf(sni.get()));
          }
      }

    @Test
    public void closedPortShowsConnectError() throws Exception
      {
        int port;
        // Binding and then closing the socket leaves a port with no listener, so the connection is
        // refused.
        try (ServerSocket free = new ServerSocket(0))
          {
            port = free.getLocalPort();
          }
        // Errors are shown as "Error: " followed by the exception's simple class name and " - ".
        assertTrue(fetch("localhost", String.valueOf(port), "", "").startsWith("Error: ConnectException - "));
      }

    @Test
    public void emptyHostBecomesGoogleAndNegativeTimeoutEndsInError() throws Exception
      {
        // A timeout of -1 makes Socket.connect throw IllegalArgumentException before any traffic
        // is sent.
        assertTrue(fetch("", "", "-1", "").startsWith("Error: IllegalArgumentException - "));
        // The empty host field is filled with "google.com" before the fetch is attempted.
        assertEquals("google.com", ((EditText) a.findViewById(R.id.input_hostname)).getText().toString());
      }
  }
