package prirefen.userpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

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
	public void settingsOpenAndBackReturns() throws Exception {
		startActivity();
		button(R.id.setting_button).performClick();
		run(600);
		assertTrue(visible(R.id.setting_layout));
		assertFalse(visible(R.id.menu_layout));
		button(R.id.s_back_button).performClick();
		run(600);
		assertTrue(visible(R.id.menu_layout));
		assertFalse(visible(R.id.setting_layout));
	}
}
