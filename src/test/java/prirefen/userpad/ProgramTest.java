/*
 * Drives program downloads to the chair, both through the activity's program button and its
 * confirm dialog and directly through the shared ProgramManager singleton. The tests check a full
 * download, a cancel part-way through, refusal of a second start while one runs, and refusal when
 * the file is missing, empty or the chair is unconnected. Each test writes its own program file,
 * and the @After step cancels any running download before deleting it.
 */
package prirefen.userpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

public class ProgramTest extends UserPadTestBase {
	private final File programFile = new File("/sdcard/RT8600.bin");

	/**
	 * Every byte is i % 100, so values stay within 0..99 and never equal the 0x83 command-frame
	 * start; the chair therefore counts each byte as a program byte. For example, a length of 1000
	 * should make the chair's count reach exactly 1000.
	 */
	private void writeProgramFile(int length) throws Exception {
		// Creates the parent directory first, otherwise opening the stream fails when the
		// directory does not exist yet.
		programFile.getParentFile().mkdirs();
		byte[] data = new byte[length];
		for(int i = 0; i < length; i++)
			data[i] = (byte)(i % 100);
		FileOutputStream out = new FileOutputStream(programFile);
		out.write(data);
		out.close();
	}
	@After
	public void removeProgramFile() {
		// The singleton outlives each test, so a download left running here would otherwise carry
		// over into the next test.
		ProgramManager.getInstance().cancelProgram();
		programFile.delete();
	}
	private void confirmProgramming() throws Exception {
		button(R.id.program_button).performClick();
		// Turns the main looper so the confirm dialog is showing before its positive button is
		// pressed.
		run(100);
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(100);
	}
	private boolean dialogTitleIs(int resId) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog.isShowing() && activity.getString(resId).equals(shadowOf(dialog).getTitle().toString());
	}
	@Test
	public void wholeFileIsDownloadedToChair() throws Exception {
		writeProgramFile(1000);
		startConnected();
		// The chair's serial appears only after the app has followed its reports, so this also
		// shows that the link works.
		assertEquals("RT8600", text(R.id.chairSerialNumber));
		confirmProgramming();
		// The chair counts the bytes on its own thread, after the app has written them.
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return dialogTitleIs(R.string.programming_success) && (chair.otherBytes == 1000);
			}
		});
		// After the whole file has been sent, progress reads as 100 percent.
		assertEquals(100, ProgramManager.getInstance().getProgress());
	}
	@Test
	public void cancelStopsDownloadAndRunningDownloadRefusesAnother() throws Exception {
		// 40000 bytes keeps the download running long enough for the second start attempt and the
		// cancel to land while it runs.
		writeProgramFile(40000);
		startConnected();
		confirmProgramming();
		ProgressDialog progress = (ProgressDialog)ShadowDialog.getLatestDialog();
		// A second start is refused while the first download is still running.
		assertFalse(ProgramManager.getInstance().startProgram());
		progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The download thread sees the cancel after its current block.
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return statusIs(R.string.programming_canceled) && !ProgramManager.getInstance().downloadProgramIsRun;
			}
		});
		assertFalse(ProgramManager.getInstance().success);
		// The cancel stopped the download before the whole file reached the chair.
		assertTrue(chair.otherBytes < 40000);
	}
	@Test
	public void withoutConnectionOrFileProgrammingDoesNotStart() throws Exception {
		// The chair is paired but every connect fails. With no file as well, file_not_found is
		// reported rather than the missing connection.
		chairOutOfReach();
		startActivity();
		confirmProgramming();
		assertTrue(statusIs(R.string.file_not_found));
		closeActivity();
		writeProgramFile(10);
		startActivity();
		confirmProgramming();
		assertTrue(statusIs(R.string.status_not_connected));
	}
	@Test
	public void startProgramRefusesMissingOrEmptyFileAndUnconnectedChair() throws Exception {
		ProgramManager programManager = ProgramManager.getInstance();
		// The service is created but never connected, so only the file checks can differ between
		// the three calls.
		BluetoothChatService service = new BluetoothChatService(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
		programManager.init(programFile, service);
		assertFalse(programManager.startProgram());
		writeProgramFile(0);
		// An empty file of 0 bytes is refused just like a missing one.
		assertFalse(programManager.startProgram());
		writeProgramFile(10);
		// A non-empty file is still refused while there is no connection, and no download thread
		// is left running.
		assertFalse(programManager.startProgram());
		assertFalse(programManager.downloadProgramIsRun);
	}
}
