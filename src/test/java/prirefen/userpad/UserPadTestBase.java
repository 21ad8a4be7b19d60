package prirefen.userpad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;

import chair.MassageChairStandIn;

/**
 * Starts the activity beside the chair stand-in and turns the main looper while waiting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UserPadTestBase {
	protected MassageChairStandIn chair;
	protected ActivityController<AndroidUserPadV3Activity> controller;
	protected AndroidUserPadV3Activity activity;

	protected AndroidUserPadV3Activity startActivity() {
		controller = Robolectric.buildActivity(AndroidUserPadV3Activity.class).setup();
		activity = controller.get();
		return activity;
	}
	protected void closeActivity() {
		controller.pause().stop().destroy();
		controller = null;
	}
	/**
	 * Pairs and starts the chair, starts the activity and waits until the app has connected.
	 */
	protected void startConnected() throws Exception {
		chair = new MassageChairStandIn("Chair");
		chair.start();
		startActivity();
		waitForStatus(R.string.status_connected);
	}
	/**
	 * The socket every connection gets under Robolectric.
	 */
	protected static BluetoothSocket socket() throws IOException {
		return ShadowBluetoothDevice.newInstance(MassageChairStandIn.ADDRESS)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	}
	/**
	 * Pairs the chair but lets no connection be made.
	 */
	protected void chairOutOfReach() throws IOException {
		new MassageChairStandIn("Chair");
		shadowOf(socket()).setConnectException(new IOException("out of reach"));
	}
	/**
	 * Whether the status shows the text alone or after a device name.
	 */
	protected boolean statusIs(int resId) {
		String status = text(R.id.connect_text);
		String expected = activity.getString(resId);
		return visible(R.id.connect_view) && (status.equals(expected) || status.endsWith(" " + expected))
				&& !status.endsWith(" not " + expected);
	}
	protected void waitForStatus(final int resId) throws Exception {
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return statusIs(resId);
			}
		});
	}
	protected void waitForDebug(final String part) throws Exception {
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return text(R.id.debug_text).contains(part);
			}
		});
	}
	/**
	 * Whether the device list, added to the mask layer after the pop-over layer, shows.
	 */
	protected boolean deviceListShowing() {
		ViewGroup mask = (ViewGroup)activity.findViewById(R.id.mask_view);
		return (mask.getChildCount() > 1) && (mask.getChildAt(1).getVisibility() == View.VISIBLE);
	}
	/**
	 * The first view of the given class under the pop-over and device list layer.
	 */
	protected <T extends View> T inMask(Class<T> type) {
		return find((ViewGroup)activity.findViewById(R.id.mask_view), type);
	}
	private static <T extends View> T find(ViewGroup group, Class<T> type) {
		for(int i = 0; i < group.getChildCount(); i++){
			View child = group.getChildAt(i);
			if(type.isInstance(child))
				return type.cast(child);
			if(child instanceof ViewGroup){
				T found = find((ViewGroup)child, type);
				if(found != null)
					return found;
			}
		}
		return null;
	}
	@After
	public void tearDown() throws Exception {
		if(controller != null)
			closeActivity();
		if(chair != null)
			chair.stop();
		ShadowBluetoothDevice.reset();
	}
	protected void run(long millis) throws Exception {
		for(long t = 0; t < millis; t += 20){
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		for(int t = 0; t < 10000; t += 20){
			if(condition.call())
				return;
			run(20);
		}
		assertTrue("timed out", condition.call());
	}
	protected XButton button(int id) {
		return (XButton)activity.findViewById(id);
	}
	protected String text(int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}
	protected boolean visible(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
