package ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Window;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public final class AppBarUtils
  {
    // Transparent system bars, with dark icons in the light theme and light ones at night.
    public static void applyColors(Window window, Context context)
      {
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // The context's configuration decides only when the saved theme follows the system.
        int     mode  = AppCompatDelegate.getDefaultNightMode();
        // MODE_NIGHT_YES and MODE_NIGHT_NO decide outright. Any other mode, such as follow-system
        // or unspecified, falls back to the uiMode night bit.
        boolean night = mode == AppCompatDelegate.MODE_NIGHT_YES || (mode != AppCompatDelegate.MODE_NIGHT_NO
                && (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        if (controller != null)
          {
            // A light appearance means dark icons, so it is always the opposite of night.
            controller.setAppearanceLightStatusBars(!night);
            controller.setAppearanceLightNavigationBars(!night);
          }
      }
  }
