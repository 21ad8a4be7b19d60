/*
 * Checks that the chair's report frames reach the screen: decoded fields change buttons, texts and
 * the power mask, and the buzzer mode picks a sound only while prompt sounds are on. It also
 * checks that the 3D flag outlives a restart and that the frame reader drops bad frames and falls
 * back in step.
 */
package prirefen.userpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.concurrent.Callable;

import chair.MassageChairStandIn;

public class ChairStateTest extends UserPadTestBase {
	@Test
	public void chairReportReachesScreen() throws Exception {
		startConnected();
		// Before any report, the power mask covers the screen.
		assertTrue(visible(R.id.power_mask_view));
		chair.state.nChairRunState = 3;
		chair.state.nBackSubRunMode = 2;
		chair.state.bKeyWaistHeat = 1;
		chair.state.timeSecond = 125;
		// A tick may take in the report halfway, so all its effects are waited for together.
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return text(R.id.timeView).equals("3" + activity.getString(R.string.time_text))
						&& visible(R.id.timeView) && !visible(R.id.power_mask_view)
						&& (button(R.id.strech_button).value == 1) && (button(R.id.a_strech_button).value == 1)
						&& (button(R.id.recover_button).value == 0) && (button(R.id.m_heat_button).value == 1)
						&& (button(R.id.power_button).value == 1)
						&& text(R.id.debug_text).contains("状态 3 手法 0 程序 2 加热 1");
			}
		});
	}
	@Test
	public void buzzerPlaysOnlyWhilePromptSoundIsOn() throws Exception {
		startConnected();
		// soundManager is private, so it is reached by reflection; the test waits for all four
		// prompt sounds to load before checking what the pool played.
		final SoundManager sounds = ReflectionHelpers.getField(activity, "soundManager");
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return sounds.soundIdArray.size() == 4;
			}
		});
		final ShadowSoundPool pool = shadowOf(sounds.mSoundPool);
		// The first click turns prompt sounds off, so buzzer mode 3 plays nothing for half a
		// second. The second click turns them on and b3 plays, while b1 never does.
		button(R.id.s_prompt_button).performClick();
		chair.state.nBuzzerMode = 3;
		waitForDebug("蜂鸣 3");
		run(500);
		assertFalse(pool.wasResourcePlayed(R.raw.b3));
		button(R.id.s_prompt_button).performClick();
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return pool.wasResourcePlayed(R.raw.b3);
			}
		});
		assertFalse(pool.wasResourcePlayed(R.raw.b1));
	}
	@Test
	public void threeDFlagShowsButtonsAndIsKeptForNextStart() throws Exception {
		startConnected();
		assertFalse(visible(R.id.mode_3d_button));
		chair.state.bIs3D = 1;
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return visible(R.id.mode_3d_button);
			}
		});
		assertTrue(visible(R.id.strength_3d_button));
		closeActivity();
		// Checked as onCreate leaves it, before a tick compares the flag with a chair report.
		controller = Robolectric.buildActivity(AndroidUserPadV3Activity.class).create();
		activity = controller.get();
		assertTrue(visible(R.id.mode_3d_button));
		assertTrue(visible(R.id.strength_3d_button));
		controller.start().resume().visible();
	}
	/**
	 * Builds a report frame with the run state at index 1 and timeSecond split into seven-bit
	 * halves at 10 and 11, so 300 becomes 2 and 44. The sum adds signed bytes, as decode does. A
	 * bad checksum is one more before masking, so its low seven bits never match.
	 */
	private static byte[] report(int runState, int timeSecond, boolean goodChecksum) {
		byte[] frame = new byte[40];
		frame[0] = (byte)0x84;
		frame[1] = (byte)runState;
		frame[10] = (byte)(timeSecond >> 7);
		frame[11] = (byte)(timeSecond & 0x7f);
		int sum = 0;
		for(int i = 0; i < 39; i++)
			sum += frame[i];
		frame[39] = (byte)((~sum + (goodChecksum ? 0 : 1)) & 0x7f);
		return frame;
	}
	@Test
	public void badChecksumDroppedAndReaderResynchronises() throws Exception {
		new MassageChairStandIn("Chair");
		OutputStream toApp = shadowOf(socket()).getInputStreamFeeder();
		startActivity();
		waitForStatus(R.string.status_connected);
		// The bad-checksum frame with run state 3 changes nothing, so the debug text still shows
		// state 0.
		run(400);
		toApp.write(report(3, 300, false));
		toApp.flush();
		run(1000);
		assertTrue(text(R.id.debug_text).contains("状态 0 "));
		// noise, a frame cut short by a new lead byte, then a whole frame
		toApp.write(new byte[]{0x12, (byte)0x90, 0x01});
		// The good frame's lead byte restarts the reader, so the 20 bytes of the cut frame are
		// dropped.
		toApp.write(report(1, 0, true), 0, 20);
		byte[] good = report(2, 300, true);
		toApp.write(good);
		toApp.flush();
		waitForDebug("状态 2 ");
		assertTrue(text(R.id.debug_text).contains("时间 300 "));
		StringBuilder hex = new StringBuilder();
		for(byte b : good)
			hex.append(String.format("%02X", b & 0xff));
		// The debug text ends with the decoded frame in upper-case hex, two digits per byte, as
		// decode builds inString.
		assertTrue(text(R.id.debug_text).endsWith("\n" + hex + " "));
	}
}
