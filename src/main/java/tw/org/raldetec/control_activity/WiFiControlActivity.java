/*
 * Runs a TCP server for Wi-Fi sensor devices and writes per-sensor command packets to them.
 * onCreate reads the device name and address lists from the launching intent and derives the port
 * from two SensorCodes bytes. It then calls startServer, which opens the ServerSocket, starts a
 * WifiServerThread and opens BLEControlActivity for a result; when that activity returns,
 * MainTabActivity is started. Other code posts what=3 messages to the static handler, and each one
 * makes sendCommand write a packet to one slot's stream. State is shared with WifiServerThread
 * through static fields, so closeServer, run from onDestroy, resets sockets, threads, lists and
 * SensorCodes slot data together.
 */
package tw.org.raldetec.control_activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.org.raldetec.common.SensorCodes;
import tw.org.raldetec.common.ViewHelper;
import tw.org.raldetec.base.BaseExitActivity;
import tw.org.raldetec.morsensor_split_spo2.R;
import tw.org.raldetec.protocol.WifiServerThread;

public class WiFiControlActivity extends BaseExitActivity {
	static WifiServerThread serverThread; // Thread object use for run server.
	static ArrayList<String> deviceNames; // Arraylist for device names.
	public static ArrayList<String> deviceAddresses; // Arraylist for device
														// addresses.
	static int port = 8080; // WIFI Port ID.
	/**
	 * Makes startServer act as a toggle: while true, a further call closes the server instead of
	 * binding a second socket.
	 */
	static boolean serverRunning = false;
	public static boolean enabled = false;
	// sensor each SLOT if has been started -> do not start again.
	public static boolean[] sensorStarted = new boolean[SensorCodes.slotCount];
	static boolean[] sensorPending = new boolean[SensorCodes.slotCount];
	// sensor each SLOT if has been initialized
	public static boolean[] sensorInitialized = new boolean[SensorCodes.slotCount];

	public static ServerSocket serverSocket = null;
	/**
	 * Indexed by slot; sendCommand calls get(index), so index must be below size(). Otherwise the
	 * exception is caught and logged there, and nothing is sent.
	 */
	public static final List<BufferedOutputStream> outputStreams = new ArrayList<BufferedOutputStream>();
	/**
	 * Assigned in onCreate only after startServer returns, so it is null until the first onCreate
	 * completes.
	 */
	public static Handler handler; // Handler for emit message.
	public static Activity activity;
	private Context context;// 存屬於該Class的Context，會在onCreate初始化

	ImageView backgroundView;
	ImageView logoView;
	ImageView connectionView;

	// ----- WIFI METHOD ------ //
	// [WIFI CALL] -SEND COMMAND, Base on Command.
	public static void sendCommand(int index, int command, short sensorID) {
		// The bytes written are always the 20-byte cmd_time array; cmdString mirrors the packet
		// only for the log line. For command 0, the switch sets the first three to five bytes from
		// sensorID and leaves the rest zero. Any exception, such as a missing stream for index, is
		// caught and logged, so the caller never sees a failure.
		try {
			String cmdString = "";
			byte[] cmd_time = new byte[20];
			// Only the 0xC8, -95, -94 and -93 branches use sensor_code; they set only cmdString.
			String sensor_code = SensorCodes.codeToHex(sensorID);

			switch (command) {
			case 0:
				// Build the packet for the requested sensor ID.
				switch (sensorID) {
				case SensorCodes.PRESSURE:
					cmd_time[0] = (byte) 0xA3;
					cmd_time[1] = (byte) 0x11;
					cmd_time[2] = 0x00;
					cmd_time[3] = (byte) 0x0A;
					cmd_time[4] = 0x00;
					cmdString = "A311000A";
					break;
				case SensorCodes.TEMP_HUMI:
					cmd_time[0] = (byte) 0xA3;
					cmd_time[1] = (byte) 0x80;
					cmd_time[2] = 0x00;
					cmd_time[3] = (byte) 0x0C;
					cmd_time[4] = 0x00;
					cmdString = "A3800" + "00C";
					break;
				case SensorCodes.CO:
					cmd_time[0] = (byte) 0xA3;
					cmd_time[1] = (byte) 0x84;
					cmd_time[2] = 0x00;
					cmd_time[3] = (byte) 0x0A;
					cmd_time[4] = 0x00;
					cmdString = "A384" + "000A";
					break;
				case SensorCodes.CO2:
					cmd_time[0] = (byte) 0xA3;
					cmd_time[1] = (byte) 0x86;
					cmd_time[2] = 0x00;
					cmd_time[3] = 0x0A;
					cmd_time[4] = 0x00;
					cmdString = "A386" + "000A";
					break;
				case SensorCodes.ATMOSPHERE:
					cmd_time[0] = (byte) 0xA3;
					cmd_time[1] = (byte) 0x88;
					cmd_time[2] = 0x00;
					cmd_time[3] = (byte) 0x0D;
					cmd_time[4] = 0x00;
					cmdString = "A388" + "000D";
					break;
				case SensorCodes.ALCOHOL:
					cmd_time[0] = (byte) 0xA3;
					cmd_time[1] = (byte) 0xA2;
					cmd_time[2] = 0x00;
					cmd_time[3] = (byte) 0x0A;
					cmd_time[4] = 0x00;
					cmdString = "A3A2" + "000A";
					break;
				case SensorCodes.MIC:
					cmd_time[0] = (byte) 0xA3;
					cmd_time[1] = (byte) 0xA4;
					cmd_time[2] = 0x00;
					cmd_time[3] = (byte) 0x0A;
					cmd_time[4] = 0x00;
					cmdString = "A3A4" + "000A";
					break;
				case SensorCodes.PIR:
					cmd_time[0] = (byte) 0xA3;
					cmd_time[1] = (byte) 0xA8;
					cmd_time[2] = 0x00;
					cmd_time[3] = (byte) 0x0A;
					cmd_time[4] = 0x00;
					cmdString = "A3A8" + "000A";
					break;
				case SensorCodes.UV:
					cmd_time[0] = (byte) 0xA3;
					cmd_time[1] = (byte) 0xC0;
					cmd_time[2] = 0x00;
					cmd_time[3] = (byte) 0x0A;
					cmd_time[4] = 0x00;
					cmdString = "A3C0" + "000A";
					break;
				case SensorCodes.IRD:
					cmd_time[0] = (byte) 0xA3;
					cmd_time[1] = (byte) 0xC4;
					cmd_time[2] = 0x00;
					cmd_time[3] = (byte) 0x0A;
					cmd_time[4] = 0x00;
					cmdString = "A3C4" + "000A";
					break;
				case SensorCodes.USD:
					cmd_time[0] = (byte) 0xA3;
					cmd_time[1] = (byte) 0xC6;
					cmd_time[2] = 0x00;
					cmd_time[3] = (byte) 0x0A;
					cmd_time[4] = 0x00;
					cmdString = "A3C6" + "000A";
					break;
				case SensorCodes.COLOR:
					cmd_time[0] = (byte) 0xA3;
					cmd_time[1] = (byte) 0x52;
					cmd_time[2] = 0x00;
					cmd_time[3] = (byte) 0x10;
					cmd_time[4] = 0x00;
					cmdString = "A352" + "0010";
					break;
				case SensorCodes.IMU:
					cmd_time[0] = (byte) 0xA3;
					cmd_time[1] = (byte) 0xD0;
					cmd_time[2] = 0x00;
					cmd_time[3] = (byte) 0x1A;
					cmd_time[4] = 0x00;
					cmdString = "A3D0" + "001A";
					break;
				case SensorCodes.SPO2:
					// first call starts the sensor, later calls request data
					if (!sensorStarted[index]) {
						cmd_time[0] = (byte) 0xA1;
						cmd_time[1] = (byte) 0xA0;
						cmd_time[2] = 0x00;
						sensorStarted[index] = true;
						cmdString = "A1A0";
					} else {
						cmd_time[0] = (byte) 0xA2;
						cmd_time[1] = (byte) 0xA0;
						cmd_time[2] = 0x05;
						cmd_time[3] = (byte) 0x84;
						cmd_time[4] = 0x00;
						cmdString = "A2A00584";
					}
					break;
				// Same two-step pattern as SPO2, but it is keyed on sensorInitialized rather than
				// sensorStarted, so the two per-slot flags advance independently.
				case SensorCodes.IRI:
					if (!sensorInitialized[index]) {
						cmd_time[0] = (byte) 0xA1;
						cmd_time[1] = (byte) 0xC8;
						cmd_time[2] = 0x00;
						sensorInitialized[index] = true;
						cmdString = "A1C8";
					} else {
						cmd_time[0] = (byte) 0xA2;
						cmd_time[1] = (byte) 0xC8;
						cmd_time[2] = 0x05;
						cmd_time[3] = (byte) 0x84;
						cmd_time[4] = 0x00;
						cmdString = "A2C80584";
					}
					break;

				case SensorCodes.POWER_CHARGING:
					cmd_time[0] = (byte) 0x81;
					cmd_time[1] = (byte) 0xAA;
					cmd_time[2] = 0x00;
					cmd_time[3] = 0x14;
					cmd_time[4] = 0x00;
					cmdString = "81AA" + "0014";
					break;
				case SensorCodes.POWER_PERCENTAGE:
					cmd_time[0] = (byte) 0x81;
					cmd_time[1] = (byte) 0xAA;
					cmd_time[2] = 0x00;
					cmd_time[3] = 0x2C;
					cmd_time[4] = 0x00;
					cmdString = "81AA" + "002C";
					break;
				// An unmatched sensorID leaves cmd_time all zero, and that array is still written
				// below.
				default:
					Log.d("WiFiControlActivity",
							"sendWIFICommand - Did not find the sensor.");
					break;
				}
				break;
			case 0x6D:
				cmdString = "12AA002C";
				break;
			case 0x6E:
				cmdString = "12AA0014";
				break;
			case 0xC8:
				cmdString = "22" + sensor_code;
				break;
			case -95:
				cmdString = "A2" + sensor_code + "0008";
				break;
			case -94:
				cmdString = "A1" + sensor_code + "0008";
				break;
			case -93:
				cmdString = "A3" + sensor_code + "0008";
				break;

			}
			// Flushing right after the write pushes the packet out of the buffered stream at once
			// rather than when the buffer fills.
			outputStreams.get(index).write(cmd_time);
			outputStreams.get(index).flush();
			// Reset after every successful send for this slot, whatever the command.
			WifiServerThread.dataReceived[index] = false;
			// delayStatus is false for power percentage, power charging, temperature-humidity and
			// UV, and true for every other ID, including unmatched ones.
			if (sensorID == SensorCodes.POWER_PERCENTAGE
					|| sensorID == SensorCodes.POWER_CHARGING
					|| sensorID == SensorCodes.TEMP_HUMI
					|| sensorID == SensorCodes.UV) {
				WifiServerThread.delayStatus[index] = false;
			} else {
				WifiServerThread.delayStatus[index] = true;
			}
			Log.i("WiFiControlActivity", "SendCommand:" + cmdString
					+ " index:" + index + " tempSensorID:" + sensorID);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("WiFiControlActivity", "sendWIFICommand:" + e.toString());
		}

	}

	// [WIFI CALL] - START SERVER
	private void startServer() {
		// serverRunning is set only after the socket binds and the thread starts, so an
		// IOException from binding leaves it false and a later call tries again. A backlog of -1
		// makes ServerSocket use its default queue length.
		try {
			if (!serverRunning) {
				serverSocket = new ServerSocket(port, -1);
				serverThread = new WifiServerThread();
				serverThread.start();
				serverRunning = true;
				Log.e("WiFiControlActivity", "ServerListen Port:" + port);
				Intent intentRes = new Intent();
				intentRes.setClass(WiFiControlActivity.this,
						BLEControlActivity.class);
				// Request code 1 is the only case onActivityResult handles.
				startActivityForResult(intentRes, 1);
			} else {
				// close server
				WiFiControlActivity.closeServer();
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("WiFiControlActivity", "Server Listen:" + e.toString());
		}
		Log.d("WiFiControlActivity", "btn_Listen Finish");

	}

	// [WIFI CALL] - CLOSE SERVER.
	public static void closeServer() {
		// Runs if any one of the three indicators shows a server. The order is: clear the flags,
		// close client sockets, interrupt and null the receive threads, stop the server thread,
		// close the server socket, then empty the shared lists. An exception at any step skips the
		// remaining steps and is only logged.
		try {
			if (serverRunning || WifiServerThread.running
					|| serverThread != null) {
				serverRunning = false;
				// Cleared before the sockets close, in the same step as serverRunning.
				WifiServerThread.running = false;
				for (int i = 0; i < WifiServerThread.sockets.size(); i++) {
					if (WifiServerThread.sockets.get(i) != null) {
						WifiServerThread.sockets.get(i).close();
					}
				}
				for (int i = 0; i < WifiServerThread.receiveThreads.length; i++) {
					if (WifiServerThread.receiveThreads[i] != null) {
						WifiServerThread.receiveThreads[i].interrupt();
						WifiServerThread.receiveThreads[i] = null;
					}
				}
				serverThread.interrupt();
				serverThread = null;
				serverSocket.close();
				serverSocket = null;
				// These lists are the ones taken from the intent in onCreate, so they are emptied
				// in place.
				deviceNames.clear();
				deviceAddresses.clear();
				outputStreams.clear();
				// Resets SensorCodes frames and marks every slot unused, so a new session starts
				// with no slots taken.
				SensorCodes.frames.clear();
				Arrays.fill(SensorCodes.slotUsed, false);
				Log.e("WiFiControlActivity", "Close Server.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("WiFiControlActivity", "Close Server:" + e.toString());
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wi_fi_control);
		setExitState(4);

		Log.e("WiFiControlActivity", "--- ON CREATE ---");
		context = this;
		activity = this;
		// 初始化 UI物件
		backgroundView = (ImageView) findViewById(R.id.img_bg);
		logoView = (ImageView) findViewById(R.id.imgLogo);
		connectionView = (ImageView) findViewById(R.id.imgConnection);

		// 設定圖片
		ViewHelper.loadImage(context, logoView, R.drawable.scan_main);
		ViewHelper.loadImage(context, connectionView, R.drawable.connection);

		// Get intent from WIFIListActivity.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// getExtras must be non-null, so this activity must be launched with the WIFIListActivity
		// extras.
		deviceNames = extras
				.getStringArrayList(WIFIListActivity.EXTRA_DEVICE_NAME);
		deviceAddresses = extras
				.getStringArrayList(WIFIListActivity.EXTRA_DEVICE_ADDRESS);

		// Get PORT ID.
		port = ((SensorCodes.serverPortHigh & 0xff) << 8)
				| (SensorCodes.serverPortLow & 0xff);
		Log.e("WiFiControlActivity", "Control recevice from List\nDevice_name:"
				+ deviceNames + "\u3000Device Address:" + deviceAddresses);

		// The port is built just above from a high and a low byte. For example, 0x1F and 0x90 give
		// (0x1F << 8) | 0x90 = 0x1F90 = 8080, and the & 0xff masks stop negative bytes from
		// sign-extending. startServer must come after that line so it binds the derived port.
		startServer();

		// init handler.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Only what==3 is handled. arg1 is the slot index, and arg2 is cast to a short
				// sensor ID. Command 0 selects the sensor-specific packet branch in sendCommand.
				switch (msg.what) {
				case 3:
					sendCommand(msg.arg1, 0,
							(short) msg.arg2);
					break;
				}
			}
		};

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e("WiFiControlActivity", "--- ON RESUME ---");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.e("WiFiControlActivity", "--- ON DESTROY ---");
		// Closes the server with the activity, then swaps in the empty layout.
		WiFiControlActivity.closeServer();
		setContentView(R.layout.activity_null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("WiFiControlActivity", "onActivityResult");
		// Any resultCode for request 1, including a cancel, goes on to MainTabActivity.
		switch (requestCode) {
		case 1:
			Log.e("WiFiControlActivity", "REQUEST_SET_DEVICE");
			Intent intent = new Intent(this, MainTabActivity.class);
			startActivity(intent);
			break;
		}
	}
}
