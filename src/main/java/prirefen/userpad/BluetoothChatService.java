package prirefen.userpad;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Keeps the serial link to the chair: connects on its own thread, writes the command frames and
 * reads the chair's report frames. States: 0 none, 1 failed or lost, 2 connecting, 3 connected.
 * Each state change is sent to mHandler as message 1 with the state in arg1; a made connection
 * also sends message 4, a failed one message 5 with the text "toast".
 */
public class BluetoothChatService {
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public Handler mHandler;
	/**
	 * The last report frame taken from the chair.
	 */
	public BluetoothTransfer recievedState = new BluetoothTransfer();
	/**
	 * What the activity has already shown; a buzzer mode the chair reports is copied here.
	 */
	public BluetoothTransfer currentState = new BluetoothTransfer();
	/**
	 * Set by each tick: the next good report frame is decoded, then it is cleared.
	 */
	public volatile boolean readFlg = false;
	private int mState = 0;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;

	public BluetoothChatService(Context context, Handler handler) {
		mHandler = handler;
	}
	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(1, state, -1).sendToTarget();
	}
	public synchronized int getState() {
		return mState;
	}
	public synchronized void connect(BluetoothDevice device) {
		cancelThreads();
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(2);
	}
	private synchronized void connected(ConnectThread thread, BluetoothSocket socket) throws IOException {
		if(mConnectThread != thread)
			return;
		mConnectedThread = new ConnectedThread(socket);
		mConnectThread = null;
		mConnectedThread.start();
		mHandler.sendEmptyMessage(4);
		setState(3);
	}
	public synchronized void stop() {
		cancelThreads();
		setState(0);
	}
	private void cancelThreads() {
		if(mConnectThread != null){
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if(mConnectedThread != null){
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}
	public void write(byte[] out) {
		ConnectedThread connectedThread;
		synchronized(this){
			if(mState != 3)
				return;
			connectedThread = mConnectedThread;
		}
		connectedThread.write(out);
	}
	private synchronized void connectionFailed(ConnectThread thread) {
		if(mConnectThread != thread)
			return;
		mConnectThread = null;
		setState(1);
		mHandler.obtainMessage(5, "toast").sendToTarget();
	}
	private synchronized void connectionLost(ConnectedThread thread) {
		if(mConnectedThread != thread)
			return;
		mConnectedThread.cancel();
		mConnectedThread = null;
		setState(1);
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private volatile BluetoothSocket mmSocket;

		ConnectThread(BluetoothDevice device) {
			mmDevice = device;
		}
		public void run() {
			try{
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
				mmSocket.connect();
				connected(this, mmSocket);
			}
			catch (IOException e){
				cancel();
				connectionFailed(this);
			}
		}
		void cancel() {
			try{
				if(mmSocket != null)
					mmSocket.close();
			}
			catch (IOException e){
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		private final byte[] frame = new byte[BluetoothTransfer.FRAME_LENGTH];
		private int frameLength = 0;

		ConnectedThread(BluetoothSocket socket) throws IOException {
			mmSocket = socket;
			mmInStream = socket.getInputStream();
			mmOutStream = socket.getOutputStream();
		}
		public void run() {
			byte[] buffer = new byte[1024];
			int bytes;
			while(true){
				try{
					bytes = mmInStream.read(buffer);
				}
				catch (IOException e){
					bytes = -1;
				}
				if(bytes < 0){
					connectionLost(this);
					return;
				}
				for(int i = 0; i < bytes; i++)
					take(buffer[i]);
			}
		}
		/**
		 * Keeps in step with the report frames: the lead byte 0x84 always starts a frame, and
		 * since data bytes never have the high bit set, any other such byte, or a data byte
		 * outside a frame, is skipped.
		 */
		private void take(byte b) {
			if(b == (byte)0x84){
				frame[0] = b;
				frameLength = 1;
				return;
			}
			if((frameLength == 0) || (b < 0)){
				frameLength = 0;
				return;
			}
			frame[frameLength++] = b;
			if(frameLength == BluetoothTransfer.FRAME_LENGTH){
				frameLength = 0;
				if(readFlg && recievedState.decode(frame)){
					readFlg = false;
					if(recievedState.nBuzzerMode != 0)
						currentState.nBuzzerMode = recievedState.nBuzzerMode;
				}
			}
		}
		void write(byte[] buffer) {
			try{
				mmOutStream.write(buffer);
			}
			catch (IOException e){
				connectionLost(this);
			}
		}
		void cancel() {
			try{
				mmSocket.close();
			}
			catch (IOException e){
			}
		}
	}
}
