/*
 * Checks how the saved locale preference is applied to a context. The value system returns the
 * context unchanged, a bare language code yields a locale with no country, and pt_br yields
 * Portuguese with country BR.
 */
package de.calbeto.musicfolderplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocaleWrapperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Locale jvmDefault = Locale.getDefault();

    @After
    public void restoreDefaultLocale() {
        // Puts back the JVM default captured when the test object was built, so a locale set
        // during one test cannot reach the next.
        Locale.setDefault(jvmDefault);
    }

    @SuppressWarnings("deprecation")
    private Context wrap(String saved) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("locale", saved).commit();
        return LocaleWrapper.wrapContext(context);
    }

    private Locale wrappedLocale(String saved) {
        // Reads the first locale of the wrapped context's configuration.
        return wrap(saved).getResources().getConfiguration().getLocales().get(0);
    }

    @Test
    public void systemSettingLeavesTheContextAlone() {
        assertSame(context, wrap("system"));
    }

    @Test
    public void savedLanguageIsAppliedAndPortugueseVariantsCarryTheirCountry() {
        Locale german = wrappedLocale("de");
        assertEquals("de", german.getLanguage());
        assertEquals("", german.getCountry());

        Locale brazil = wrappedLocale("pt_br");
        assertEquals("pt", brazil.getLanguage());
        assertEquals("BR", brazil.getCountry());
    }
}
