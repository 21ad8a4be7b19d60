/*
 * Checks the activity's screen navigation. It starts on the menu, and each of four screens opens
 * from its menu button and returns through its back button. The auto and manual screens stay
 * closed while the chair is off. The back key asks before quitting on the menu and just returns to
 * the menu elsewhere. The about screen's web button fires a VIEW intent, both with and without a
 * browser registered for http.
 */
package prirefen.userpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ScreensTest extends UserPadTestBase {
	@Test
	public void startShowsMenuScreen() {
		startActivity();
		assertTrue(visible(R.id.menu_layout));
		assertFalse(visible(R.id.auto_layout));
		assertFalse(visible(R.id.manual_layout));
		assertFalse(visible(R.id.setting_layout));
		assertFalse(visible(R.id.about_layout));
	}
	@Test
	public void screensOpenAndBackButtonsReturn() throws Exception {
		startConnected();
		// Run state 2 is the value the chair's switch-on command sets. Waiting for the debug text
		// to show it ensures the app has received that report, because auto and manual are refused
		// while the chair reads as off.
		chair.state.nChairRunState = 2;
		waitForDebug("状态 2");
		// Each row holds the menu button, the screen it shows, and that screen's back button.
		int[][] screens = {
				{R.id.auto_button, R.id.auto_layout, R.id.a_back_button},
				{R.id.manual_button, R.id.manual_layout, R.id.m_back_button},
				{R.id.setting_button, R.id.setting_layout, R.id.s_back_button},
				{R.id.about_button, R.id.about_layout, R.id.ab_back_button}};
		for(int[] screen : screens){
			button(screen[0]).performClick();
			// Turns the main looper for 400 ms so the screen switch posted by the click has
			// finished before visibility is checked.
			run(400);
			assertTrue(visible(screen[1]));
			assertFalse(visible(R.id.menu_layout));
			button(screen[2]).performClick();
			run(400);
			assertTrue(visible(R.id.menu_layout));
			assertFalse(visible(screen[1]));
		}
	}
	@Test
	public void autoAndManualRefusedWhileChairOff() throws Exception {
		// The chair's run state is still 0 here, so both clicks should be refused.
		startConnected();
		button(R.id.auto_button).performClick();
		button(R.id.manual_button).performClick();
		run(400);
		// The refusal is shown in the status text as the power-on hint, and the menu stays
		// visible.
		assertEquals(activity.getString(R.string.try_power_on), text(R.id.connect_text));
		assertTrue(visible(R.id.menu_layout));
		assertFalse(visible(R.id.auto_layout));
		assertFalse(visible(R.id.manual_layout));
	}
	@Test
	public void backKeyOnMenuAsksToQuit() throws Exception {
		startActivity();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		run(100);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The activity keeps running until the quit dialog's positive button is pressed.
		assertFalse(activity.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(100);
		assertTrue(activity.isFinishing());
	}
	@Test
	public void backKeyElsewhereReturnsToMenu() throws Exception {
		startActivity();
		button(R.id.setting_button).performClick();
		run(400);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		run(400);
		assertTrue(visible(R.id.menu_layout));
		assertFalse(visible(R.id.setting_layout));
		// Off the menu, the back key only switches screens and creates no alert dialog.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}
	@Test
	public void aboutShowsTextAndWebButtonOpensBrowser() {
		startActivity();
		assertTrue(text(R.id.textView_about).startsWith("UserPad"));
		button(R.id.h_about_button).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.chair-maker.example", intent.getDataString());
		// Without the stock browser the page opens in the browser the device has.
		shadowOf(activity.getApplication()).checkActivities(true);
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
		button(R.id.h_about_button).performClick();
		intent = shadowOf(activity).getNextStartedActivity();
		// The second intent names no component, so the registered browser is reached through its
		// intent filter.
		assertEquals(null, intent.getComponent());
		assertEquals("http://www.chair-maker.example", intent.getDataString());
	}
}
