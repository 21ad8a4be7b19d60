/*
 * Stand-in for the massage chair, a device that is not rebuilt here. It serves the launcher and
 * the tests over Robolectric's Bluetooth socket: it reads the app's command frames (0x83, id,
 * checksum), records each id, keeps a few reactions of its own, counts the bytes that form no
 * command frame (a program download), and every 200 ms writes a report frame of its state. It
 * answers each new connection: once the app has closed a socket, the next one is made ready.
 */
package chair;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import prirefen.userpad.BluetoothTransfer;

public class MassageChairStandIn {
	public static final String ADDRESS = "D4:20:6D:01:3E:B6";
	/**
	 * The chair's state, written in every report; a run may set any field.
	 */
	public final BluetoothTransfer state = new BluetoothTransfer();
	/**
	 * The ids of the command frames received, in order.
	 */
	public final List<Integer> received = Collections.synchronizedList(new ArrayList<Integer>());
	public volatile int otherBytes = 0;
	/**
	 * Set by each start, cleared by stop: the threads of one start run while it stands.
	 */
	private volatile Object power;
	private BluetoothSocket socket;
	private boolean linked;
	private volatile OutputStream toApp;
	private volatile InputStream fromApp;

	/**
	 * Turns Bluetooth on and pairs the chair under the given name.
	 */
	public MassageChairStandIn(String name) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
		shadowOf(device).setName(name);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
	}
	/**
	 * Switches the chair on: it answers on the socket the app connects to next.
	 */
	public synchronized void start() throws IOException {
		open();
		final Object on = new Object();
		power = on;
		new Thread("chair-report"){
			public void run(){
				while(power == on){
					try{
						toApp.write(report());
						toApp.flush();
					}
					catch (IOException e){
						// The link was closed; the next report goes to the next socket.
					}
					try{
						Thread.sleep(200);
					}
					catch (InterruptedException e){
						return;
					}
				}
			}
		}.start();
		new Thread("chair-command"){
			public void run(){
				while(power == on){
					try{
						read(on);
					}
					catch (IOException e){
						// The pipe breaks when the thread that last wrote to it ends.
						try{
							Thread.sleep(50);
						}
						catch (InterruptedException ie){
							return;
						}
					}
				}
			}
		}.start();
	}
	/**
	 * Switches the chair off the link: the app's read ends.
	 */
	public synchronized void stop() throws IOException {
		power = null;
		toApp.close();
	}
	/**
	 * Readies a new socket: Robolectric hands every connection the one socket it keeps until reset.
	 */
	private void open() throws IOException {
		ShadowBluetoothDevice.reset();
		socket = ShadowBluetoothDevice.newInstance(ADDRESS)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		linked = false;
		fromApp = shadowOf(socket).getOutputStreamSink();
		toApp = shadowOf(socket).getInputStreamFeeder();
	}
	/**
	 * Once the app has closed the socket it connected, ends its read and readies the next socket.
	 */
	private synchronized void reopenIfClosed(Object on) throws IOException {
		if(socket.isConnected())
			linked = true;
		else if(linked && (power == on)){
			toApp.close();
			open();
		}
	}
	private int next(Object on) throws IOException {
		// A pipe's reader wakes only each second unless the writer flushes, so it is polled.
		while(fromApp.available() == 0){
			if(power != on)
				throw new IOException("switched off");
			reopenIfClosed(on);
			try{
				Thread.sleep(5);
			}
			catch (InterruptedException e){
				throw new IOException(e);
			}
		}
		return fromApp.read();
	}
	private void read(Object on) throws IOException {
		int b = next(on);
		if(b != 0x83){
			otherBytes++;
			return;
		}
		int id = next(on);
		int checksum = next(on);
		if(checksum == ((~(0x83 + id)) & 0x7f)){
			received.add(id);
			react(id);
		}
		else
			otherBytes += 3;
	}
	private void react(int id) {
		synchronized(state){
			if(id == 1){
				state.nChairRunState = (state.nChairRunState == 0) ? 2 : 0;
				state.timeSecond = (state.nChairRunState == 0) ? 0 : 900;
			}
			else if((id >= 16) && (id <= 21)){
				state.nBackSubRunMode = id - 15;
				state.nMaunalSubMode = 0;
			}
			else if(id == 39)
				state.bKeyWaistHeat = 1 - state.bKeyWaistHeat;
			else{
				// knead, knock, knead-knock, tap, shiatu, music
				int mode = 1 + indexOf(new int[]{32, 33, 36, 35, 34, 38}, id);
				if(mode > 0){
					state.nMaunalSubMode = mode;
					state.nBackSubRunMode = 7;
				}
			}
		}
	}
	private static int indexOf(int[] ids, int id) {
		for(int i = 0; i < ids.length; i++)
			if(ids[i] == id)
				return i;
		return -1;
	}
	private byte[] report() {
		BluetoothTransfer s = state;
		int[] data;
		synchronized(state){
			data = new int[]{s.nChairRunState, s.nMaunalSubMode, s.nBackSubRunMode, s.bKeyWaistHeat,
					s.nCurKneadKnockSpeed, s.nKeyKneadWidth, s.nKeySeatVibrateStrength, s.airBagStrength,
					s.nKeyBackLocate, s.timeSecond >> 7, s.timeSecond & 0x7f, s.bValveFlag, s.bRollerEnable,
					s.nRollerPWM, s.airbagHand, s.airbagNeck, s.zeroLocate, s.WalkMotorPosition, s.bodyDetect,
					s.bShoulderAdjust, s.bDetectResult, s.nFinalWalkMotorLocate, s.nCurLegPadMotorState,
					s.nCurBackPadMotorState, s.nBuzzerMode, s.bMP3_AD_Enable, s.nAvrADResult, s.airBagPart,
					s.bHasNoLegExtend, s.bIsNewProc, s.bIs3D, s.n3DSkillMode, s.n3DModeStrength, s.airbagAuto,
					s.airBagFunPartLeg, s.airBagFunPartBackWaist, s.airBagFunPartHandShoulder, s.airBagFunPartSeat};
		}
		byte[] frame = new byte[data.length + 2];
		frame[0] = (byte)0x84;
		int sum = 0x84;
		for(int i = 0; i < data.length; i++){
			frame[i + 1] = (byte)(data[i] & 0x7f);
			sum += frame[i + 1];
		}
		frame[frame.length - 1] = (byte)((~sum) & 0x7f);
		return frame;
	}
}
