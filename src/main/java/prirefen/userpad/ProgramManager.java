package prirefen.userpad;

import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Downloads a program file to the chair through the chat service, block by block, on its own
 * thread. The activity polls getProgress, downloadProgramIsRun and success on its ticks.
 */
public class ProgramManager {
	private static final int BLOCK_SIZE = 128;
	/**
	 * Pause after each block, so the chair can take it in.
	 */
	private static final int BLOCK_INTERVAL = 20;
	private static ProgramManager instance;
	public Handler mHandler;
	public volatile boolean downloadProgramIsRun = false;
	public volatile boolean success = false;
	private File programFile;
	private BluetoothChatService chatService;
	private volatile int progress = 0;
	private volatile boolean canceled = false;

	public static synchronized ProgramManager getInstance() {
		if(instance == null)
			instance = new ProgramManager();
		return instance;
	}
	public void init(File file, BluetoothChatService service) {
		programFile = file;
		chatService = service;
	}
	/**
	 * @return false when a download runs, the file is missing or empty, or the chair is not
	 * connected; otherwise the download starts and true is returned at once
	 */
	public synchronized boolean startProgram() {
		if(downloadProgramIsRun
		|| (programFile == null) || !programFile.isFile() || (programFile.length() == 0)
		|| (chatService == null) || (chatService.getState() != 3))
			return false;
		final File file = programFile;
		final BluetoothChatService service = chatService;
		downloadProgramIsRun = true;
		success = false;
		canceled = false;
		progress = 0;
		new Thread(){
			public void run(){
				download(file, service);
			}
		}.start();
		return true;
	}
	private void download(File file, BluetoothChatService service) {
		long sent = 0;
		InputStream in = null;
		try{
			in = new FileInputStream(file);
			byte[] block = new byte[BLOCK_SIZE];
			int count;
			while(!canceled && (service.getState() == 3) && ((count = in.read(block)) > 0)){
				service.write(Arrays.copyOf(block, count));
				sent += count;
				progress = (int)(sent * 100 / file.length());
				Thread.sleep(BLOCK_INTERVAL);
			}
			// A write on a lost link leaves the state below 3.
			success = !canceled && (service.getState() == 3) && (sent == file.length());
		}
		catch (Exception e){
			success = false;
		}
		finally{
			try{
				if(in != null)
					in.close();
			}
			catch (IOException e){
			}
			downloadProgramIsRun = false;
		}
	}
	/**
	 * @return the share of the file written so far, 0 to 100
	 */
	public int getProgress() {
		return progress;
	}
	public void cancelProgram() {
		canceled = true;
	}
}
