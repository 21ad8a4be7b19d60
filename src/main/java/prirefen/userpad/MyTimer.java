package prirefen.userpad;

import android.os.Handler;

/**
 * Sends message 8 to handler every 200 ms while isRunningFlg is set. Each tick adds one to every
 * counter, and timeCount runs through 0 to 19.
 */
public class MyTimer extends Thread {
	/**
	 * Ticks between the two plays of a buzzer sound, and the longest wait for the second one.
	 */
	public static int beepShortInterval = 2;
	public static int beepLongInterval = 10;
	public Handler handler;
	public volatile boolean isRunningFlg = false;
	public int runningPast = 0;
	public int userOperationTimePast = 0;
	public int popTextShowPast = 0;
	public int soundPlayPast = 0;
	public int timeCount = 0;

	@Override
	public void run() {
		while(isRunningFlg){
			try{
				Thread.sleep(200);
			}
			catch (InterruptedException e){
				return;
			}
			if(!isRunningFlg)
				return;
			runningPast++;
			userOperationTimePast++;
			popTextShowPast++;
			soundPlayPast++;
			timeCount = (timeCount + 1) % 20;
			if(handler != null)
				handler.sendEmptyMessage(8);
		}
	}
}
