/*
 * Checks that the settings screen holds every key the game reads, and that a grid size written
 * while the game is stopped takes effect when it comes back.
 */
package yoon.yoonsoft.zzerotwo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void settingsScreenListsThePreferencesTheGameReads() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		String[] keys = { "grid_size", "skin", "sound_switch", "animation_switch",
				"gravity_mode", "use_english", "autorun_interval", "corner_setting",
				"pop_more_tile", "play_mode_timerush" };
		for (String key : keys) {
			assertNotNull(key, settings.findPreference(key));
		}
		// The corner setting must offer exactly six values.
		ListPreference corner = (ListPreference) settings.findPreference("corner_setting");
		assertEquals(6, corner.getEntryValues().length);
		// The custom_skin entry opens the skin editor by class name.
		assertEquals("yoon.yoonsoft.zzerotwo.SkinCustomActivity",
				settings.findPreference("custom_skin").getIntent().getComponent().getClassName());
	}

	@Test
	public void changedGridSizeIsAppliedWhenTheGameResumes() {
		ActivityController<TwoMainActivity> controller =
				Robolectric.buildActivity(TwoMainActivity.class).setup();
		// The preference is written between stop and restart, as happens when the player leaves
		// for the settings screen and returns.
		controller.pause().stop();
		PreferenceManager.getDefaultSharedPreferences(controller.get()).edit()
				.putString("grid_size", "5").commit();
		controller.restart().start().resume();
		assertEquals(5, controller.get().view.game.numSquaresX);
	}
}
