/*
 * Builds a Context whose resources use the language stored under the "locale" key in the default
 * SharedPreferences. A stored "system", a missing key or any exception returns the given context
 * unchanged. From API 24 a new configuration context is created; on older versions, the given
 * context's resources are updated in place and the same context is returned. Both paths also
 * replace the process-wide default Locale.
 */
package de.calbeto.musicfolderplayer;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LocaleWrapper {

	@SuppressWarnings("deprecation")
	public static Context wrapContext(Context context) {
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			String localeString = settings.getString("locale", "system");
			if (localeString.equals("system")) {
				return context;
			}
			String localeCode = getSavedLocale(context, Locale.getDefault().getLanguage());
			return createLocaleContext(context, localeCode);
		}
		catch (Exception e) {
			return context;
		}
	}

	@SuppressWarnings("deprecation")
	public static Context wrapContextWithDefault(Context context, String fallbackLocaleCode) {
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			String localeString = settings.getString("locale", "system");
			if (localeString.equals("system")) {
				return context;
			}
			String localeCode = getSavedLocale(context, fallbackLocaleCode);
			return createLocaleContext(context, localeCode);
		}
		catch (Exception e) {
			return context;
		}
	}

	@SuppressWarnings({"deprecation"})
	public static Context createLocaleContext(Context context, String localeCode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return createLocaleContextApi24(context, localeCode);
		}
		return createLocaleContextLegacy(context, localeCode);
	}

	@TargetApi(Build.VERSION_CODES.N)
	private static Context createLocaleContextApi24(Context context, String localeCode) {
		Locale locale = null;
		// Only "pt_br" and "pt_pt" carry a region; any other code, such as "de", becomes a
		// language-only Locale.
		if (localeCode.equals("pt_br")) {
			locale = new Locale("pt", "BR");
		}
		else if (localeCode.equals("pt_pt")) {
			locale = new Locale("pt", "PT");
		}
		else {
			locale = new Locale(localeCode);
		}
		Locale.setDefault(locale);
		Configuration configuration = context.getResources().getConfiguration();
		configuration.setLocale(locale);
		configuration.setLayoutDirection(locale);
		return context.createConfigurationContext(configuration);
	}

	@SuppressWarnings("deprecation")
	private static Context createLocaleContextLegacy(Context context, String localeCode) {
		Locale locale = null;
		if (localeCode.equals("pt_br")) {
			locale = new Locale("pt", "BR");
		}
		else if (localeCode.equals("pt_pt")) {
			locale = new Locale("pt", "PT");
		}
		else {
			locale = new Locale(localeCode);
		}
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		Configuration configuration = resources.getConfiguration();
		configuration.locale = locale;
        // setLayoutDirection exists only from API 17, so older versions keep their layout
        // direction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	configuration.setLayoutDirection(locale);
        }
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
	}

    private static String getSavedLocale(Context context, String defaultLocale) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("locale", defaultLocale);
    }
}
