/*
 * Applies the language saved in the "settings" preferences to the JVM default locale and to the
 * given context's resources, or does nothing when none is saved.
 */
package utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

public final class LocaleHelper
  {
    // The saved "language" is a language tag; empty or missing keeps the system's.
    @SuppressWarnings("deprecation")
    public static void applyLocale(Context context)
      {
        String language = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("language", "");
        if (TextUtils.isEmpty(language))
            return;
        // A tag such as "de" yields German.
        Locale locale = Locale.forLanguageTag(language);
        // Changes the process-wide default, which affects formatting everywhere and not only this
        // context.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        // Writes the changed configuration back, so resources loaded afterwards use the new
        // locale.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
      }
  }
