/*
 * The start: does the host's part around the app under Robolectric. It pairs the chair stand-in,
 * starts the activity, turns the main looper for a few seconds while the app connects and follows
 * the chair's reports, prints the status, hint and debug texts as they change, then closes it.
 */
package chair;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import prirefen.userpad.AndroidUserPadV3Activity;
import prirefen.userpad.R;

@RunWith(RobolectricTestRunner.class)
public class UserPadLauncher {
	private static final int RUN_SECONDS = 8;

	@Test
	public void run() throws Exception {
		MassageChairStandIn chair = new MassageChairStandIn("Chair");
		chair.start();
		ActivityController<AndroidUserPadV3Activity> controller = Robolectric.buildActivity(AndroidUserPadV3Activity.class);
		AndroidUserPadV3Activity activity = controller.create().start().resume().visible().get();
		int[] ids = {R.id.connect_text, R.id.hint_text, R.id.debug_text};
		String[] labels = {"status", "hint", "debug"};
		String[] shown = new String[ids.length];
		for(int step = 0; step < RUN_SECONDS * 20; step++){
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
			for(int i = 0; i < ids.length; i++){
				TextView view = (TextView)activity.findViewById(ids[i]);
				String text = (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : "";
				if(!text.equals(shown[i])){
					shown[i] = text;
					System.out.println(String.format("%5.2fs %-6s %s", step / 20.0, labels[i], text.replace('\n', ' ')));
				}
			}
		}
		controller.pause().stop().destroy();
		chair.stop();
	}
}
