package prirefen.userpad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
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
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return text(R.id.connect_text).endsWith(activity.getString(R.string.status_connected));
			}
		});
	}
	@After
	public void tearDown() throws Exception {
		if(controller != null)
			closeActivity();
		if(chair != null)
			chair.stop();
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
