/*
 * Covers picking a chair from the device list, saving it, and reconnecting to it on the next start
 * or on resume. It also checks the status and toast shown when nothing is paired, when the chair
 * is out of reach, or when the saved address is malformed.
 */
package prirefen.userpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import chair.MassageChairStandIn;

public class ConnectionTest extends UserPadTestBase {
	private ListView openDeviceList() {
		button(R.id.s_bluetooth_button).performClick();
		return inMask(ListView.class);
	}
	private void pick(ListView list, int position) {
		// Builds the row's view from the adapter and clicks it as a tap would, with the position
		// as its id.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
	}
	/**
	 * Bluetooth is off at start: the user turns it on, then picks the chair from the list.
	 */
	@Test
	public void pickFromDeviceListConnectsAndSavesChair() throws Exception {
		chair = new MassageChairStandIn("Chair");
		chair.start();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		startActivity();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The activity asks for Bluetooth to be turned on; the test enables the adapter, then
		// answers the request with RESULT_OK.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		ListView list = openDeviceList();
		assertEquals(1, list.getAdapter().getCount());
		// Each row holds the name, a newline and the address.
		assertEquals("Chair\n" + MassageChairStandIn.ADDRESS, list.getAdapter().getItem(0));
		pick(list, 0);
		assertTrue(statusIs(R.string.status_connecting));
		waitForStatus(R.string.status_connected);
		assertEquals("Chair\n " + activity.getString(R.string.status_connected), text(R.id.connect_text));
		run(1000);
		assertFalse(deviceListShowing());
		DatabaseHelper saved = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// The name is saved with its trailing newline, which is the row's text before the address.
		assertEquals("Chair\n", saved.querySingle("deviceName"));
		assertEquals(MassageChairStandIn.ADDRESS, saved.querySingle("deviceAddress"));
	}
	@Test
	public void deviceListSaysNonePairedAndCancelHidesIt() throws Exception {
		startActivity();
		ListView list = openDeviceList();
		// With nothing paired, the list holds one row saying so.
		assertEquals(activity.getString(R.string.none_paired), list.getAdapter().getItem(0));
		assertTrue(deviceListShowing());
		inMask(Button.class).performClick();
		assertFalse(deviceListShowing());
	}
	@Test
	public void unreachableChairShowsUnableToConnect() throws Exception {
		chairOutOfReach();
		startActivity();
		pick(openDeviceList(), 0);
		waitForStatus(R.string.unable_to_connect);
	}
	@Test
	public void savedChairReconnectsOnNextStart() throws Exception {
		// Only a name is saved here, and the connection text shows it in place of the device's own
		// name.
		new DatabaseHelper(RuntimeEnvironment.getApplication()).insertSingle("deviceName", "Kept chair");
		startConnected();
		assertEquals("Kept chair " + activity.getString(R.string.status_connected), text(R.id.connect_text));
	}
	@Test
	public void chairSwitchedOffAndOnIsReconnectedOnResume() throws Exception {
		startConnected();
		chair.stop();
		// Losing the link sets the not-connected status. The pause and resume then reconnect, and
		// the report with run state 2 shows that the new link is read.
		waitForStatus(R.string.status_not_connected);
		chair.state.nChairRunState = 2;
		chair.start();
		controller.pause().resume();
		waitForStatus(R.string.status_connected);
		waitForDebug("状态 2 ");
	}
	@Test
	public void malformedSavedAddressShowsToast() throws Exception {
		// The saved address uses lower-case hex digits, which Android's Bluetooth address check
		// rejects, so the test expects the address error toast.
		new DatabaseHelper(RuntimeEnvironment.getApplication()).insertSingle("deviceAddress", "d4:20:6d:01:3e:b6");
		chairOutOfReach();
		startActivity();
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return activity.getString(R.string.address_error).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}
}
