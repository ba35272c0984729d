/*
 * Applies the language code saved in AppPreferences as the JVM default locale. It then pushes that
 * locale into the resources of both the application context and the given context.
 */
package app.base;

import android.content.Context;
import android.content.res.Configuration;

import app.settings.AppPreferences;

import com.cyvevo.ondjoss.AppShell;

import java.util.Locale;

public class LocaleHelper {

    public static void applyLocale(Context context) {
        String lang = AppPreferences.getInstance().getLang();

        Configuration cfg = new Configuration();
        Locale locale;

        // Only the code "pdg" gets a region, "UK". Any other code, such as "en", becomes a Locale
        // with just a language and no region.
        if (lang.equals("pdg")) {
            locale = new Locale(lang, "UK");
        } else {
            locale = new Locale(lang);
        }

        Locale.setDefault(locale);
        cfg.locale = locale;
        // The application context is updated first, then the caller's context, so both resolve
        // resources with the same locale.
        AppShell.appContext.getResources().updateConfiguration(cfg, AppShell.appContext.getResources().getDisplayMetrics());
        context.getResources().updateConfiguration(cfg, context.getResources().getDisplayMetrics());
    }
}
