package prirefen.userpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.Callable;

public class CommandTest extends UserPadTestBase {
	/**
	 * Matches the whole list, so an extra, missing or reordered id keeps it waiting.
	 */
	private void waitForIds(final Integer... ids) throws Exception {
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return chair.received.equals(Arrays.asList(ids));
			}
		});
	}
	/**
	 * Dispatches the event through the view, so a type 5 button's onTouchEvent sends its ids.
	 */
	private void touch(XButton button, int action) {
		long now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
	}
	/**
	 * currentPop is not cleared on dismissal, so isShowing decides.
	 */
	private boolean popOverShowing() {
		return (PopOverController.currentPop != null) && PopOverController.currentPop.isShowing;
	}
	@Test
	public void buttonsSendTheirFrames() throws Exception {
		startConnected();
		button(R.id.power_button).performClick();
		waitForIds(1);
		// The other clicks wait for run state 2, since commands are refused while the chair is
		// off.
		waitForDebug("状态 2");
		button(R.id.relax_button).performClick();
		button(R.id.m_knead_button).performClick();
		button(R.id.a_heat_button).performClick();
		waitForIds(1, 18, 32, 39);
		waitForDebug("加热 1");
	}
	@Test
	public void heldButtonRepeatsUntilReleased() throws Exception {
		startConnected();
		XButton backUp = button(R.id.back_up_button);
		touch(backUp, MotionEvent.ACTION_DOWN);
		// Held for 700 ms with a 300 ms repeat, the button sends id 100 at the press and at least
		// once more; the release then sends 101 last.
		run(700);
		touch(backUp, MotionEvent.ACTION_UP);
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return chair.received.contains(101);
			}
		});
		int count = chair.received.size();
		assertTrue(count >= 3);
		assertEquals(Integer.valueOf(101), chair.received.get(count - 1));
		assertEquals(Arrays.asList(100, 100), chair.received.subList(0, 2));
	}
	@Test
	public void popOverRowSendsItsIdAndCloses() throws Exception {
		startConnected();
		button(R.id.power_button).performClick();
		waitForDebug("状态 2");
		XButton roller = button(R.id.a_roller_button);
		roller.performClick();
		assertTrue(popOverShowing());
		// The four rows are built on the first show.
		assertEquals(4, roller.buttonGroup.size());
		roller.buttonGroup.get(1).performClick();
		assertFalse(popOverShowing());
		XButton zero = button(R.id.menu_zero_button);
		assertTrue(zero.performLongClick());
		assertTrue(popOverShowing());
		zero.buttonGroup.get(2).performClick();
		// The ids are power's, then one for each picked row; opening a pop-over sends none.
		waitForIds(1, 52, 61);
	}
	@Test
	public void commandRefusedWhileChairOff() throws Exception {
		startConnected();
		button(R.id.m_knead_button).performClick();
		button(R.id.leg_up_button).performClick();
		run(300);
		assertTrue(statusIs(R.string.try_power_on));
		// A press and a release of this button still reach the chair while it is off, unlike the
		// two clicks before them.
		touch(button(R.id.leg_up_button), MotionEvent.ACTION_DOWN);
		touch(button(R.id.leg_up_button), MotionEvent.ACTION_UP);
		waitForIds(104, 105);
	}
	@Test
	public void withoutConnectionStatusSaysSoAndDeviceListOpens() throws Exception {
		chairOutOfReach();
		startActivity();
		button(R.id.power_button).performClick();
		assertTrue(statusIs(R.string.status_not_connected));
		assertTrue(deviceListShowing());
	}
	@Test
	public void velocityPopOverRefusedInManualSubModes5And6() throws Exception {
		startConnected();
		chair.state.nChairRunState = 3;
		chair.state.nBackSubRunMode = 7;
		chair.state.nMaunalSubMode = 1;
		waitForDebug("手法 1 程序 7");
		button(R.id.m_velocity_button).performClick();
		assertTrue(popOverShowing());
		PopOverController.currentPop.dismissPopOverView(false);
		chair.state.nMaunalSubMode = 5;
		waitForDebug("手法 5 程序 7");
		button(R.id.m_velocity_button).performClick();
		// In manual sub mode 5 the delegate blocks the pop-over.
		assertFalse(popOverShowing());
	}
}
