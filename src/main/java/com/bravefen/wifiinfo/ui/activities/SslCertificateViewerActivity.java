/*
 * Fetches the TLS certificate chain of a host and port that the user enters, shows it as formatted
 * text, and swaps the form for a placeholder when no network is connected. A fetch click reads and
 * defaults the inputs, locks the form through setLoading, and runs the work on one background
 * thread. The result or error is posted back to the main-thread handler, which unlocks the form.
 * Between onStart and onStop, a network callback debounces connectivity changes into refreshState,
 * which switches between the content and offline layouts, and the shared loading flag keeps inputs
 * locked while a fetch runs.
 */
package com.bravefen.wifiinfo.ui.activities;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.bravefen.wifiinfo.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import utils.InsetsHelper;
import utils.LocaleHelper;
import utils.ThemeHelper;

import network.NetworkUtils;

import ssl.SslCertReader;

import ui.AppBarUtils;

public class SslCertificateViewerActivity extends AppCompatActivity
  {

    // <editor-fold desc="Variables">
    private EditText      hostInput;
    private EditText      portInput;
    private EditText      timeoutInput;
    private EditText      serverNameInput;
    private MaterialButton fetchButton;
    private MaterialButton detailsButton;
    private LinearProgressIndicator progressIndicator;
    private View detailsView;
    private TextView resultText;
    private ConstraintLayout      contentLayout;
    private MaterialCardView      resultCard;
    private ScrollView            scrollView;
    private TextView              placeholderText;
    private ConnectivityManager   connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Single worker thread, so fetches queue and run one at a time in click order; shutdownNow in
     * onDestroy interrupts the running one and drops any queued.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler carries fetch results to the UI and, on API 26 and later, also receives
     * network callbacks, so refreshState and view updates run on the main thread.
     */
    private final Handler         refreshHandler  = new Handler(Looper.getMainLooper());
    /**
     * One reused instance, so removeCallbacks can cancel a pending refresh before a new one is
     * posted.
     */
    private final Runnable        refreshRunnable = this::refreshState;
    /**
     * Kept across offline and online switches, so showContent restores the details panel the way
     * the user left it.
     */
    private boolean               detailsExpanded = false;
    /**
     * True from startFetch until showResult or showError; showContent reads it so regaining the
     * network does not unlock inputs mid-fetch.
     */
    private boolean               loading         = false;
    // </editor-fold>

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
      {
        // Theme and locale are applied before super.onCreate and setContentView, so the views
        // inflated below use them.
        ThemeHelper.applyTheme(this, getApplicationContext());
        LocaleHelper.applyLocale(getApplicationContext());
        super.onCreate(savedInstanceState);
        // Draws edge to edge; applyWindowInsets then pads the app bar and footer clear of the
        // system bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_ssl_certificate_viewer);
        MaterialToolbar toolbar = findViewById(R.id.ssl_cert_toolbar);
        hostInput       = findViewById(R.id.input_hostname);
        portInput       = findViewById(R.id.input_port);
        timeoutInput    = findViewById(R.id.input_timeout);
        serverNameInput = findViewById(R.id.input_server_name);
        fetchButton     = findViewById(R.id.fetch_button);
        detailsButton   = findViewById(R.id.details_button);
        progressIndicator = findViewById(R.id.progress_indicator);
        detailsView       = findViewById(R.id.cert_details_view);
        resultText        = findViewById(R.id.cert_result);
        contentLayout     = findViewById(R.id.cert_content_layout);
        resultCard        = findViewById(R.id.cert_result_card);
        scrollView        = findViewById(R.id.cert_scroll_view);
        placeholderText   = findViewById(R.id.network_off_placeholder);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) { ab.setDisplayHomeAsUpEnabled(true); ab.setDisplayShowHomeEnabled(true); }
        AppBarUtils.applyColors(getWindow(), getApplicationContext());
        toolbar.setNavigationOnClickListener(this::closeActivity);
        fetchButton.setOnClickListener(this::onFetchClicked);
        detailsButton.setOnClickListener(this::toggleDetails);
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Sets the first layout from current connectivity before any callback exists; onStart
        // repeats this after registering.
        refreshState();
        applyWindowInsets();
      }

    @Override
    protected void onStart()
      {
        super.onStart();
        // Registered on every start. Network changes made while the activity was stopped are
        // picked up by refreshState.
        registerNetworkCallback();
        refreshState();
      }

    @Override
    protected void onStop()
      {
        super.onStop();
        // Unregistering also cancels any pending debounced refresh, so nothing updates the views
        // while stopped.
        unregisterNetworkCallback();
      }

    @Override
    protected void onDestroy()
      {
        super.onDestroy();
        executorService.shutdownNow();
      }

    private void closeActivity(View v)
      {
        finish();
      }

    private void applyWindowInsets()
      {
        AppBarLayout appBarLayout = findViewById(R.id.ssl_cert_app_bar);
        LinearLayout footer       = findViewById(R.id.footer);
        // Status-bar and cutout insets become padding on the app bar, and the footer gets
        // navigation-bar and cutout padding, with consumption turned off for both.
        InsetsHelper.apply(appBarLayout, new InsetsHelper.Config.Builder().setTypes(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.displayCutout()).setSides(7).asPadding().setConsume(false).build());
        InsetsHelper.apply(footer, new InsetsHelper.Config.Builder().setTypes(WindowInsetsCompat.Type.navigationBars() | WindowInsetsCompat.Type.displayCutout()).setSides(13).asPadding().setConsume(false).build());
      }

    private boolean isNetworkAvailable()
      {
        // Any connected network type counts, which decides between the form and the offline
        // placeholder.
        return NetworkUtils.isConnected(this, NetworkUtils.NetworkType.ANY);
      }

    private void onFetchClicked(View v)
      {
        startFetch();
      }

    private void toggleDetails(View v)
      {
        // Applies the new flag at once; showContent reapplies the same flag after an offline
        // period.
        detailsExpanded = !detailsExpanded;
        detailsView.setVisibility(detailsExpanded ? View.VISIBLE : View.GONE);
        detailsButton.setIconResource(detailsExpanded ? R.drawable.arrow_drop_up_24px : R.drawable.arrow_drop_down_24px);
      }

    private void startFetch()
      {
        String hostname = String.valueOf(hostInput.getText()).trim();
        // A blank host becomes google.com and is written back, so the field shows what was
        // queried.
        if (TextUtils.isEmpty(hostname))
          {
            hostname = "google.com";
            hostInput.setText(hostname);
          }
        // Empty, non-numeric or out-of-range ports fall back to 443, e.g. "70000" gives 443 and
        // "8443" stays 8443.
        int     port         = parsePort(String.valueOf(portInput.getText()).trim());
        // Timeout in milliseconds defaults to 10000 only when empty or unparsable; "0" or negative
        // values pass through unchanged.
        int     timeout      = parseIntOr(String.valueOf(timeoutInput.getText()).trim(), 10000);
        String  serverName   = String.valueOf(serverNameInput.getText()).trim();
        setLoading(true);
        // Clears the previous result before the new fetch starts, so stale text is not shown
        // beside the progress bar.
        resultText.setText("");
        // Copy needed because hostname may be reassigned above, and a lambda can only capture
        // effectively final locals.
        final String hostFinal = hostname;
        executorService.execute(() -> fetchCertificate(hostFinal, port, timeout, serverName));
      }

    // <editor-fold desc="Networking & Parsing">
    private void fetchCertificate(String host, int port, int timeoutMs, String serverName)
      {
        try
          {
            // Both fetching and formatting run on the worker thread, and an empty server name is
            // passed as null; only the finished string crosses to the UI thread.
            String parsed = SslCertReader.formatCertificates(host, port, SslCertReader.fetchCertificates(host, port, timeoutMs, TextUtils.isEmpty(serverName) ? null : serverName));
            // Views may only be changed on the main thread, hence the post; showResult also ends
            // the loading state.
            refreshHandler.post(() -> showResult(parsed));
          }
        catch (Throwable t)
          {
            // Any Throwable becomes one line; a missing message leaves a trailing separator, e.g.
            // "Error: SocketTimeoutException - ".
            String msg = "Error: " + t.getClass().getSimpleName() + " - " + (t.getMessage() != null ? t.getMessage() : "");
            refreshHandler.post(() -> showError(msg));
          }
      }

    /**
     * Returns the fallback for empty text or anything Integer.parseInt rejects, including values
     * beyond int range; no range check is applied.
     */
    private int parseIntOr(String value, int fallback)
      {
        try
          {
            if (!TextUtils.isEmpty(value))
                return Integer.parseInt(value);
          }
        catch (Exception ignored) {}
        return fallback;
      }

    private int parsePort(String value)
      {
        try
          {
            // An empty string also throws NumberFormatException here and lands on 443, so no
            // separate empty check is needed.
            int p = Integer.parseInt(value);
            return (p >= 1 && p <= 65535) ? p : 443;
          }
        catch (Exception e)
          {
            return 443;
          }
      }

    private void registerNetworkCallback()
      {
        if (connectivityManager != null)
          {
            // A new callback is built on each registration; all three events funnel into the same
            // debounced refresh.
            networkCallback = new ConnectivityManager.NetworkCallback()
              {
                @Override
                public void onAvailable(Network network)
                  {
                    scheduleRefresh();
                  }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities nc)
                  {
                    scheduleRefresh();
                  }

                @Override
                public void onLost(Network network)
                  {
                    scheduleRefresh();
                  }
              };
            // Adding several transports lets a network with any one of Wi-Fi, cellular or Ethernet
            // match the request.
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                    .build();
            // On API 26 and later, callbacks arrive on refreshHandler's looper, and before that on
            // a system thread, which is harmless because scheduleRefresh only posts. A failed
            // registration is ignored, leaving onStart's refreshState as the only check.
            try
              {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                  {
                    connectivityManager.registerNetworkCallback(request, networkCallback, refreshHandler);
                  }
                else
                  {
                    connectivityManager.registerNetworkCallback(request, networkCallback);
                  }
              }
            catch (Exception ignored) {}
          }
      }

    private void unregisterNetworkCallback()
      {
        if (connectivityManager != null && networkCallback != null)
          {
            try
              {
                connectivityManager.unregisterNetworkCallback(networkCallback);
              }
            catch (Exception ignored) {}
            // Cleared so a later call does not try to unregister the same callback twice.
            networkCallback = null;
          }
        refreshHandler.removeCallbacks(refreshRunnable);
      }

    private void scheduleRefresh()
      {
        // Debounce: events less than 100 ms apart collapse into one refreshState, e.g. onAvailable
        // followed by onCapabilitiesChanged 20 ms later refreshes once, 100 ms after the second.
        refreshHandler.removeCallbacks(refreshRunnable);
        refreshHandler.postDelayed(refreshRunnable, 100L);
      }
    // </editor-fold>

    // <editor-fold desc="UI State">
    private void updateState(boolean isNetworkAvailable)
      {
        if (isNetworkAvailable)
            showContent();
        else
            showOfflineState();
      }

    private void showContent()
      {
        if (placeholderText != null)
            placeholderText.setVisibility(View.GONE);
        if (contentLayout != null)
            contentLayout.setVisibility(View.VISIBLE);
        if (fetchButton != null)
            fetchButton.setVisibility(View.VISIBLE);
        if (detailsView != null)
          {
            detailsView.setVisibility(detailsExpanded ? View.VISIBLE : View.GONE);
          }
        if (resultCard != null)
            resultCard.setVisibility(View.VISIBLE);
        if (scrollView != null)
            scrollView.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the bar's space reserved, matching setLoading.
        if (progressIndicator != null)
            progressIndicator.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        // Re-enables every input when the network returns, undoing setInputsEnabled(false) from
        // the offline state, unless a fetch is still running.
        setInputsEnabled(!loading);
      }

    /**
     * Hides the whole form and disables inputs but leaves loading untouched, so a fetch in
     * progress continues and its text lands in the hidden resultText.
     */
    private void showOfflineState()
      {
        if (placeholderText != null)
            placeholderText.setVisibility(View.VISIBLE);
        if (contentLayout != null)
            contentLayout.setVisibility(View.GONE);
        if (fetchButton != null)
            fetchButton.setVisibility(View.GONE);
        if (detailsView != null)
            detailsView.setVisibility(View.GONE);
        if (resultCard != null)
            resultCard.setVisibility(View.GONE);
        if (scrollView != null)
            scrollView.setVisibility(View.GONE);
        if (progressIndicator != null)
            progressIndicator.setVisibility(View.GONE);
        setInputsEnabled(false);
      }

    private void setInputsEnabled(boolean enabled)
      {
        if (hostInput != null) hostInput.setEnabled(enabled);
        if (portInput != null) portInput.setEnabled(enabled);
        if (timeoutInput != null) timeoutInput.setEnabled(enabled);
        if (serverNameInput != null) serverNameInput.setEnabled(enabled);
        if (detailsButton != null) detailsButton.setEnabled(enabled);
        if (fetchButton != null)
            fetchButton.setEnabled(enabled);
      }

    /**
     * Unlike setInputsEnabled, this has no null checks, so it relies on the views bound in
     * onCreate.
     */
    private void setLoading(boolean loading)
      {
        this.loading = loading;
        fetchButton.setEnabled(!loading);
        hostInput.setEnabled(!loading);
        portInput.setEnabled(!loading);
        timeoutInput.setEnabled(!loading);
        serverNameInput.setEnabled(!loading);
        detailsButton.setEnabled(!loading);
        progressIndicator.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
      }

    private void showResult(String text)
      {
        resultText.setText(text);
        setLoading(false);
      }

    /**
     * Same flow as showResult; only the text differs, and both end the loading state.
     */
    private void showError(String error)
      {
        resultText.setText(error);
        setLoading(false);
      }
    // </editor-fold>

    private void refreshState()
      {
        // Common entry point for the lifecycle calls and for the debounced network callbacks.
        updateState(isNetworkAvailable());
      }
  }
