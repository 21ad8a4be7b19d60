/*
 * Checks that the click-sound, prompt and keep-screen-on buttons keep their values across an
 * activity restart through the database. It also checks that a stored value that is not a number
 * brings up a load-failure toast and leaves defaults in place.
 */
package prirefen.userpad;

import static org.junit.Assert.assertEquals;

import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends UserPadTestBase {
	private boolean screenKeptOn() {
		// Reads the keep-screen-on flag from the window's attributes through a bitmask test.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}
	@Test
	public void switchedSettingsSurviveRestart() {
		startActivity();
		// Keep-screen-on starts enabled by default.
		assertEquals(true, screenKeptOn());
		button(R.id.s_click_sound_button).performClick();
		button(R.id.allways_on_button).performClick();
		assertEquals(false, screenKeptOn());
		button(R.id.s_prompt_button).performClick();
		// Two clicks return the prompt button to 1, so the restart must restore that value and not
		// a stale intermediate one.
		button(R.id.s_prompt_button).performClick();
		closeActivity();
		startActivity();
		assertEquals(0, button(R.id.s_click_sound_button).value);
		assertEquals(1, button(R.id.s_prompt_button).value);
		assertEquals(0, button(R.id.allways_on_button).value);
		assertEquals(false, screenKeptOn());
	}
	@Test
	public void storedValueThatIsNoNumberKeepsDefaults() {
		DatabaseHelper database = new DatabaseHelper(RuntimeEnvironment.getApplication());
		database.insertSingle("clickSound", "0");
		database.insertSingle("beepSound", "off");
		database.insertSingle("allwaysOn", "0");
		startActivity();
		assertEquals(activity.getString(R.string.can_not_load_data), ShadowToast.getTextOfLatestToast());
		assertEquals(0, button(R.id.s_click_sound_button).value);
		assertEquals(1, button(R.id.s_prompt_button).value);
		assertEquals(1, button(R.id.allways_on_button).value);
	}
}
