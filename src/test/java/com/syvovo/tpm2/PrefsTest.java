/*
 * Checks that the preference and about screens open from Setup's and Game's menus and buttons, and
 * that values set on the preference screen reach Setup and Game. Each started intent is resolved
 * through the manifest rather than trusting the class it names. A preference change is stored in
 * the default SharedPreferences and appears on the other screens after a pause and resume.
 */
package com.syvovo.tpm2;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.syvovo.tpm2.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class PrefsTest {

    /** Resolves the intent through the manifest, as startActivity does, and opens that activity. */
    private static Activity open(Intent intent, Class<? extends Activity> expected) {
        // Fails unless the manifest maps the intent to the expected class, so a wrong action name
        // or intent filter is caught here.
        assertEquals(expected.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static Prefs openPrefs(Activity from) {
        return (Prefs) open(shadowOf(from).getNextStartedActivity(), Prefs.class);
    }

    @Test
    public void setupsPreferencesActionOpensThePreferencesScreen() {
        Setup setup = Screens.setup().get();
        shadowOf(setup).clickMenuItem(R.id.ab_prefs);
        openPrefs(setup);
    }

    @Test
    public void gamesSettingsButtonAndAboutItemOpenTheirScreens() {
        Game game = Screens.game().get();
        game.findViewById(R.id.btn_settings).performClick();
        openPrefs(game);
        shadowOf(game).clickMenuItem(R.id.about);
        Activity about = open(shadowOf(game).getNextStartedActivity(), About.class);
        // About builds this text from the package's versionName, which reads 1.0 under the test
        // build.
        assertEquals("Version 1.0", text(about, R.id.tv_version));
    }

    @Test
    public void aCurrencyPickedThereShowsOnSetupAndInGamesPoolOnResume() {
        ActivityController<Setup> setup = Screens.setup();
        ActivityController<Game> game = Screens.game(setup.get());
        shadowOf(setup.get()).clickMenuItem(R.id.ab_prefs);
        Prefs prefs = openPrefs(setup.get());
        ((ListPreference) prefs.findPreference("currencykey")).setValue("3");
        setup.pause().resume();
        assertEquals("$", text(setup.get(), R.id.tvCurrency));
        game.pause().resume();
        assertEquals("$9.00", text(game.get(), R.id.tv_prizepool));
    }

    @Test
    public void uncheckingSoundStoresSoundprefFalse() {
        Setup setup = Screens.setup().get();
        shadowOf(setup).clickMenuItem(R.id.ab_prefs);
        ((CheckBoxPreference) openPrefs(setup).findPreference("soundpref")).setChecked(false);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(setup).getBoolean("soundpref", true));
    }
}
