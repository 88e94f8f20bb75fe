/*
 * Maps the saved "theme" preference to the app-wide night mode and then sets the activity's theme.
 */
package utils;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

import com.bravefen.wifiinfo.R;

public final class ThemeHelper
  {
    // The saved "theme" is "light", "dark", or anything else to follow the system.
    public static void applyTheme(Activity activity, Context context)
      {
        String theme = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("theme", "");
        // The night mode is process-wide, so it also affects activities that are already running.
        AppCompatDelegate.setDefaultNightMode("light".equals(theme) ? AppCompatDelegate.MODE_NIGHT_NO
                : "dark".equals(theme) ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // Should run before the activity's content view is set, otherwise views already inflated
        // keep the previous theme.
        activity.setTheme(R.style.AppTheme);
      }
  }
