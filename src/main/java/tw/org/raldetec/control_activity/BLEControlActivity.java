/*
 * Runs one MorSensor connection session. It resolves a device address, binds BluetoothLeService
 * and, once GATT services are discovered, walks a fixed request/reply chain: firmware version,
 * power-register check, sensor list, transmission mode, then LED or data requests. Each step
 * writes a 20-byte command to the command characteristic, and handleResponse dispatches each reply
 * and usually sends the next step. The static field nextCommand holds the step to send on the next
 * discovery or reply, while responseCount, sensorId and firmwareVersion choose between branches.
 * Handler tasks poll battery registers, and once a second they log the data rate and end the
 * session when the command timer has fired. On the Wi-Fi path (protocolType 2) the chain instead
 * pushes SSID, password, server address and TCP settings to each address in
 * WiFiControlActivity.deviceAddresses in turn, and requestExit with switchConnectMode moves on to
 * the next device.
 */
package tw.org.raldetec.control_activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.org.raldetec.base.BaseExitActivity;
import tw.org.raldetec.common.CommandBuilder;
import tw.org.raldetec.common.SensorCodes;
import tw.org.raldetec.common.ViewHelper;
import tw.org.raldetec.display.ScreenMetrics;
import tw.org.raldetec.morsensor_2_1.SpO2ViewActivity_2_1;
import tw.org.raldetec.morsensor_split_spo2.R;
import tw.org.raldetec.morsensor_split_spo2.SpO2ViewActivity;
import tw.org.raldetec.protocol.BluetoothLeService;
import tw.org.raldetec.protocol.GattUuids;
import tw.org.raldetec.protocol.ProtocolConfig;

/**
 * Connects to a MorSensor device over BLE through {@code BluetoothLeService},
 * sends the MorSensor command sequence and handles the device's responses.
 */
public class BLEControlActivity extends BaseExitActivity {

    /**
     * Set in onCreate so that the static helpers (sendCommand, release) and the Toasts in
     * handleSensorList can reach the current screen; it holds the most recently created instance.
     */
    public static Activity activity;
    public static Context appContext;
    ImageView backgroundView;
    ImageView logoView;
    ImageView connectionView;

	public static boolean sessionActive = false;
    /**
     * Register address bytes read only by command 106, so both must be set before sendCommand(106) is
     * called.
     */
    public static short registerHigh;
    public static short registerLow;
    /**
     * Step number to send on the next service discovery or reply. 200 has no case in sendCommand and
     * is stored when no follow-up step is queued. It starts at 0 (new-style firmware query), and
     * requestExit sets it to 1.
     */
    private static int nextCommand = 0;
    /**
     * The sensor this session works with. 0 means the sensor list has not been handled yet, which
     * handleSensorList and the early-retry branches of handleResponse both test.
     */
    public static short sensorId = 0;
	/**
	 * Replaced in handleSensorList by an array sized exactly to the ids the device reported.
	 */
	public static short[] sensorIds = new short[10];
	/**
	 * Counts 0xF2 and 0xF3 packets in this session; requestExit resets it.
	 */
	private static int fileSeqCount = 0;
	private static int dataRateCount = 0; // number of data samples in current per-second data rate measurement;
	/**
	 * Replies received since the last service discovery. The early-retry rules in handleResponse
	 * act only while this is at most 2.
	 */
	private static int responseCount = 0;
	private static boolean dataReceived = false;
	String lastLog;

	/**
	 * Filled from the 0x03 reply as three parts.
	 */
	short[] deviceVersion = { 0, 0, 0 };
	/**
	 * Major, minor and patch from the 0x04 reply. A major of 0 means no version reply yet, and
	 * requestExit resets only that element.
	 */
	short[] firmwareVersion = { 0, 0, 0 };

	private static boolean sessionFlag = false;
	/**
	 * Set once onServiceConnected has issued the connect. onStart skips reconnecting while it is
	 * true, and requestExit only tears down when it is true.
	 */
	public static boolean serviceBound = false;
    /**
     * True from service discovery until requestExit; onResume reopens a view only when it is true.
     */
    public static boolean servicesReady = false;
	private static BluetoothLeService bleService = null;
	/**
	 * Rebuilt on every discovery, with one characteristic list per GATT service.
	 */
	private static ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicGroups = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
	/**
	 * Chosen by UUID in cacheServices; notification is enabled on it there.
	 */
	private static BluetoothGattCharacteristic notifyCharacteristic; // for Data
	/**
	 * Every command from sendCommand and sendStopCommands is written through this characteristic, so
	 * services must be discovered before any command is sent.
	 */
	private static BluetoothGattCharacteristic commandCharacteristic; // for Command
	private final String nameKey = "NAME";
	private final String uuidKey = "UUID";
	/**
	 * "123" is shorter than the 17 characters of a colon-separated Bluetooth address, so
	 * connectBle treats it as "no address yet" and opens the device list.
	 */
	public static String deviceAddress = "123";  //for BLE device
	public static String pendingAddress = "";
	public static String deviceData = "";
	public static String nfcDeviceAddress = ""; //for NFC device

    /**
     * One handler for every timer and polling task below. It is created with the looper of the
     * thread that first loads this class.
     */
    public static Handler handler = new Handler();
    /**
     * Number of connections connectBle has started, shown in titles as "0N". On the Wi-Fi path it
     * is also the index of the next address switchConnectMode connects to.
     */
    private static int deviceCount = 0;

	public BLEControlActivity(){
		super();
	}

	static SensorCodes sensorConfig = new SensorCodes();
	/**
	 * 1 when onCreate got a full BLE address, 2 for the Wi-Fi path; it decides the transmission
	 * mode, the exit handling and whether views open.
	 */
	public static int protocolType = 0;


    /**
     * Sends the power-percentage query (109) and reposts itself every 60 seconds until command 108
     * or requestExit removes it.
     */
    final public static Runnable powerPercentageTask = new Runnable() {
        public void run() {
            sendCommand(109);
            handler.postDelayed(this, 60000);
        }
    };

    /**
     * Sends the charging query (110) and reposts itself every 2 seconds; it is removed in the same
     * places as the percentage task.
     */
    final public static Runnable powerChargingTask = new Runnable() {
        public void run() {
            sendCommand(110);
            handler.postDelayed(this, 2000);
        }
    };

    /**
     * Raised by lowRateCheckTask and cleared by requestExit.
     */
    static boolean rateLow = false;
    final Runnable lowRateCheckTask = new Runnable() { // resets the rate counter when
                                                       // fewer than 50 samples arrived
        public void run() {
            // The flag is raised before the count is tested, so it is set whether or not 50
            // samples arrived.
            rateLow = true;
            if (dataRateCount < 50) {
                dataRateCount = 0;
            }
        }
    };

        // rateLogTask is a runnable for a timer event that fires every second, logging data arrival rate
        // and checking for a command timeout.
        final Runnable rateLogTask = new Runnable() {
        public void run() {
            try {
                long now = Calendar.getInstance().getTimeInMillis();
                // The rate is the sample count divided by whole elapsed seconds: 120 samples over
                // 1,040 ms gives 120 / 1 = 120. The first run, with lastRateLogTime 0, divides by
                // the epoch in seconds and logs a rate of 0. An interval under 1000 ms makes
                // the divisor 0, which lands in the catch below.
                Log.e("BLEControlActivity", "Rate:" + dataRateCount / ((now - lastRateLogTime) / 1000)
                        + " PerSecCount:" + dataRateCount + "  now-last:" + (now - lastRateLogTime)
                        + "  now:" + now + " last:" + lastRateLogTime);
                lastRateLogTime = now;
                dataRateCount = 0;
                // This is where a fired commandTimeoutTask actually ends the session. That task
                // only sets the flag, so the exit can lag the timeout by up to a second.
                onCommandTimeout(commandTimedOut);
                handler.postDelayed(this, 1000);
            } 
            catch (ArithmeticException e) {
                Log.e("BLEControlActivity", "Timer - divide by zero");
            }
        }
    };

    /**
     * Time of the previous rate log, in milliseconds.
     */
    static long lastRateLogTime = 0;
    /**
     * Per-second counter for countdownTask; reset on service connection and in onResume.
     */
    static int mTimeCount = 0;
	static int retryCount = 0;
    /**
     * Posted by sendCommand after an accepted write. handleResponse removes it on every reply, so it
     * only fires when the device stays silent for 5 s, or 15 s for the server-address and TCP
     * steps.
     */
    static final Runnable commandTimeoutTask = new Runnable() {
        public void run() {
            commandTimedOut = true;
            Log.e("BLEControlActivity", "runable_timeout:" + commandTimedOut);
        }
    };

	/**
	 * Repeats every second while no reply has arrived, showing a 3..0 "closing" countdown that
	 * asks the user to (re)open the MorSensor device and restart the app, and then exits. The
	 * first reply makes it show "connecting" and stop.
	 */
	final Runnable countdownTask = new Runnable() {
        public void run() {
        	Log.e("BLEControlActivity", "mTimeCount:" + mTimeCount);
            if (responseCount == 0) {
				if (servicesReady) {
					// With services ready the counter is lifted into the tens, so this branch uses
					// cases 13–16. From 0, the first run raises it to 10 and leaves it at 11; runs
					// 4 to 7 then see 13, 14, 15 and 16, so the text counts 3, 2, 1, 0 and the
					// seventh run exits.
					if (mTimeCount < 10) {
						mTimeCount += 10;
					}
					switch (mTimeCount) {
					case 13: statusText.setText("請重新開啟 MorSensor Device\n"
							  +"並重新啟動App  3秒後關閉  3...");
							break;
					case 14: statusText.setText("請重新開啟 MorSensor Device\n"
							  +"並重新啟動App  2秒後關閉  2...");
							break;
					case 15: statusText.setText("請重新開啟 MorSensor Device\n"
							  +"並重新啟動App  1秒後關閉  1...");
							break;
					case 16: statusText.setText("請重新開啟 MorSensor Device\n"
							  +"並重新啟動App  0秒後關閉  0...");
							  requestExit();
							  serviceBound = false;
							  BaseExitActivity.logExitFinal();
							return;
					}

					mTimeCount++;
				} else {
					// Without discovered services the counter starts at 0, so runs 2 to 5 show
					// 3..0 and the fifth exits; this text asks the user to switch the device on.
					switch (mTimeCount) {
					case 1: statusText.setText("請開啟 MorSensor Device\n"
							  +"並重新啟動App  3秒後關閉  3...");
							break;
					case 2: statusText.setText("請開啟 MorSensor Device\n"
							  +"並重新啟動App  2秒後關閉  2...");
							break;
					case 3: statusText.setText("請開啟 MorSensor Device\n"
							  +"並重新啟動App  1秒後關閉  1...");
							break;
					case 4: statusText.setText("請開啟 MorSensor Device\n"
							  +"並重新啟動App  0秒後關閉  0...");
							  requestExit();
							  serviceBound = false;
							  BaseExitActivity.logExitFinal();
							return;
					}
                    mTimeCount++;
				}	

                handler.postDelayed(this, 1000);
            } else {
            	if (BLEControlActivity.this.countdownTask != null) {
            		statusText.setText("連線中...");
	                handler.removeCallbacks(BLEControlActivity.this.countdownTask);
	            }
            }
        }
    };

	int connectMode = 2;

	// Code to manage Service lifecycle.
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			bleService = ((BluetoothLeService.LocalBinder) service).getService();
			if (!bleService.initialize()) {
				Log.e("BLEControlActivity", "Unable to initialize Bluetooth");
				finish();
			}
			// Automatically connects to the device upon successful start-up
			// initialization.
			if (!serviceBound) {
				boolean connecting = bleService.connect(deviceAddress);
				serviceBound = true;
				Log.e("BLEControlActivity", "connect:" + connecting + " " + deviceAddress);
			}
			// Restarts the countdown counter for the new connection.
			mTimeCount = 0;
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Cleared so that the next onStart binds and connects again.
			serviceBound = false;
			bleService = null;
		}
	};

	String deviceName = "";

	/**
	 * Shared 20-entry buffers used by sendCommand and sendStopCommands. Every command goes out as
	 * exactly 20 bytes, each short cut to its low byte.
	 */
	static byte[] Command = new byte[20];
	static short[] CommandValues = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Set by commandTimeoutTask, and cleared whenever a write arms a new timer and at the end of
	 * requestExit. On the Wi-Fi path requestExit reads it to decide whether to drop the current
	 * device.
	 */
	private static boolean commandTimedOut = false;
	/**
	 * Static so that the static sendCommand can set titles; both are assigned in onCreate, so sendCommand
	 * must not run before it.
	 */
	static TextView statusText;
	static TextView titleText;
	/**
	 * Reused by openSpO2View for every view launch.
	 */
	Intent launchIntent = new Intent();

	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	// ACTION_DATA_AVAILABLE: received data from the device.

	private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				invalidateOptionsMenu();
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				Log.e("BLEControlActivity", "MorSensor ACTION_GATT_DISCONNECTED. ");
				invalidateOptionsMenu();
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				Log.e("BLEControlActivity", "MorSensor ACTION_GATT_SERVICES_DISCOVERED. ");  
				// The characteristics must be cached before sendCommand below, because sendCommand writes
				// through commandCharacteristic.
				displayGattServices(bleService.getSupportedGattServices()); 
				// First command of the session: 0 (new-style firmware query) on a fresh start, 1
				// after requestExit.
				sendCommand(nextCommand);
				responseCount = 0;
				servicesReady = true;
				// Starts the one-second rate log and timeout check; requestExit removes it.
				handler.postDelayed(rateLogTask, 1000); // start the per-second rate log and timeout check
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				// The extra is hex text. It is kept in deviceData because the ViewHelper frame
				// handlers and the Wi-Fi exit check in requestExit read the raw string.
				deviceData = intent
						.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
				Log.e("BLEControlActivity", "mDeviceData:" + deviceData);
				// The first decoded byte is the reply code that handleResponse switches on.
				handleResponse(ViewHelper.hexToBytes(deviceData));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("BLEControlActivity", "-- onCreate --");

		// A macAddress of "1234" means the address comes from the extra that BLEListActivity
		// supplies.
		deviceAddress = ProtocolConfig.macAddress;
		deviceCount = 0;

		final Intent intent = getIntent();

		if (deviceAddress.equals("1234")) {
			deviceAddress = intent
					.getStringExtra(BLEListActivity.EXTRA_DEVICE_ADDRESS);
		}

		// A full 17-character address selects the BLE layout. A shorter or null value selects the
		// Wi-Fi path, which starts from index 0 of WiFiControlActivity.deviceAddresses because
		// deviceCount was just reset.
		if (deviceAddress != null && deviceAddress.length() >= 17) {
			setContentView(R.layout.main);
			protocolType = 1;
		} else {
			setContentView(R.layout.main_wifi);
			deviceAddress = WiFiControlActivity.deviceAddresses.get(deviceCount);
			protocolType = 2;
		}

		setExitState(0);
		statusText = (TextView) findViewById(R.id.tv_Status);
		activity = this;
        appContext = this;

        backgroundView = (ImageView) findViewById(R.id.img_bg);
        logoView = (ImageView) findViewById(R.id.imgLogo);
        connectionView = (ImageView) findViewById(R.id.imgConnection);

        ViewHelper.loadImage(appContext,backgroundView,R.drawable.scanning_bg);
        ViewHelper.loadImage(appContext,logoView,R.drawable.scan_main);
        ViewHelper.loadImage(appContext,connectionView,R.drawable.connection);

        ScreenMetrics.measure(activity);
        int width = ScreenMetrics.screenWidth;
        int height = ScreenMetrics.screenHeight;
        // Heights scale with screen width to keep the images' proportions. A width of 1080 gives a
        // logo of 1080*502/1080 = 502 and a background of 1080*135/79 = 1845, since integer
        // division drops the .5.
        logoView.getLayoutParams().height = (width*502/1080);
        backgroundView.getLayoutParams().height = width*135/79;

		titleText = (TextView) findViewById(R.id.tv_title);
		Log.i("BLEControlActivity", "mDeviceAddress:" + deviceAddress + " , NFCDeviceAddress:"
                + nfcDeviceAddress + " mBLEControlActivity:" + activity);
	}

	@Override
	public void onDestroy() {
		// requestExit tears down only if a session is still bound. The resets that follow make the
		// next instance re-check the Wi-Fi module and protocol from scratch.
		super.onDestroy();
		Log.e("BLEControlActivity", "--- ON DESTROY BLEControlActivity ---");
		try {
			requestExit();
			BaseExitActivity.activityExited[0] = false;
			deviceCount = 0;
			extendedProtocol = false;
			wifiModuleFound = false;
			sessionFlag = false;
			setContentView(R.layout.activity_null);
		} catch (Exception e) {
			Log.e("BLEControlActivity",
                    "Exception:" + e.toString());
		}
		// A session left before its service connected or its services were found is not torn
		// down by requestExit; its receiver and binding from connectBle are released here.
		try {
			unregisterReceiver(gattReceiver);
			unbindService(serviceConnection);
			serviceBound = false;
		} catch (IllegalArgumentException notRegistered) {
			// requestExit already released them, or connectBle opened the device list instead
		}
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		Log.e("BLEControlActivity", "- ON PAUSE BLEControlActivity -");
	}

	// reopens the first active view when connected and no data is streaming
	@Override
	public synchronized void onResume() {

		super.onResume();
		Log.e("BLEControlActivity", "+ ON RESUME BLEControlActivity +");
		mTimeCount = 0;
		Intent openActivity = new Intent();
        // When connected but no data is streaming yet, the first flagged view from index 1 of
        // activityClasses is reopened, and the method returns after starting one.
        if (servicesReady && !dataActive) {
            for(int i=1;i<activityClasses.length;i++){
                if(activityExited[i]){
                    openActivity.setClass(this, activityClasses[i]);
                    startActivity(openActivity);
                    return;
                }
            }
        }
            
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.e("BLEControlActivity", "++ ON START BLEControlActivity ++");

		// Connects only when not already bound, so coming back from another screen does not start
		// a second connection.
		if (!serviceBound) {

			// Use this check to determine whether BLE is supported on the
			// device.
			if (!getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE)) {
				Toast.makeText(this, "ble_not_supported", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}

			// Gets the Bluetooth adapter through BluetoothManager.
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter mBluetoothAdapter = bluetoothManager
					.getAdapter();

			// Checks if Bluetooth is supported on the device.
			if (mBluetoothAdapter == null) {
				Toast.makeText(this, "error_bluetooth_not_supported", Toast.LENGTH_LONG)
						.show();
				finish();
				return;
			}
			// Either opens the device list or binds the service, depending on the address length.
			connectBle();
		}// serviceBound
	}// OnStart

	@Override
	public void onStop() {
		super.onStop();
		Log.e("BLEControlActivity", "-- ON STOP BLEControlActivity --");
	}

    private static boolean wifiModuleFound = false;
	public final int mProtocolVersion = 2;
	public static boolean extendedProtocol = false;
	/**
	 * Builds and writes one numbered command. Numbers above 300 are ignored entirely. Each call
	 * first sleeps 300 ms on the calling thread to space out writes, and it needs bleService and
	 * commandCharacteristic set, which means services have been discovered.
	 */
	public static void sendCommand(int command) {
		// A fresh 20-entry buffer for the Wi-Fi setting chunks of steps 201–204; arraycopy throws
		// if a source buffer is longer than 20.
		short[] valueBuffer = new short[20]; // buffer for the Wi-Fi settings commands
		if (command <= 300) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// This clears only the previous array, because each case assigns a new one; for
			// numbers without a case, such as 200, the cleared buffer is what gets written.
			for (int i = 0; i < CommandValues.length; i++) {
				CommandValues[i] = 0;
			}
			switch (command) {
			case 0: // get new firmware version
				titleText.setText("BLE Control - 0" + deviceCount + "\n0x03 NEW_FW");
				CommandValues = CommandBuilder.firmwareVersion();
				nextCommand = 2;
				Log.d("BLEControlActivity",
                        "SEND_FIRMWAVE_VERSION "
						+ CommandValues[0] + "," + CommandValues[1] + ","
						+ CommandValues[2] + "," + CommandValues[3]);
				break;
			case 1: // get old firmware version (pre-2.0)
				titleText.setText("BLE Control - 0" + deviceCount + " \n0x05 OLD_FW");
				CommandValues = CommandBuilder.oldFirmwareVersion();
				// After the old-style query, nextCommand 0 queues the new-style query.
				nextCommand = 0;
				Log.d("BLEControlActivity",
                        "SEND_OLD_FIRMWAVE_VERSION "
						+ CommandValues[0] + ","
						+ CommandValues[1] + ","
						+ CommandValues[2] + ","
						+ CommandValues[3]);
				break;
			case 2: // get the sensor list
				titleText.setText("BLE Control - 0" + deviceCount + " \n0x02 LIST");
				CommandValues = CommandBuilder.sensorList();
				nextCommand = 200;
				Log.d("BLEControlActivity",
                        "SEND_MORSENSOR_ID "
						+ CommandValues[0] + "," + CommandValues[1]
						+ "," + CommandValues[2] + ","
						+ CommandValues[3]);
				break;
			case 4:
		        CommandValues = CommandBuilder.sensorData(sensorId);
		        nextCommand = 200;
		        // For sensor -128 the follow-up step 5 requests data for -64 as well.
		        if (sensorId == SensorCodes.TEMP_HUMI) {
		            nextCommand = 5;
		        }
		        Log.d("BLEControlActivity",
                        "SEND_MORSENSOR_BLE_SENSOR_DATA "
		                + CommandValues[0] + ","
		                + CommandValues[1] + ","
		                + CommandValues[2] + ","
						+ CommandValues[3]);
		        break;
			case 5:
				CommandValues = CommandBuilder.sensorData(SensorCodes.UV);
				nextCommand = 200;
				Log.e("BLEControlActivity",
                        "SEND_MORSENSOR_CONTINUOUS_METER Success");
				Log.d("BLEControlActivity",
                        "SEND_MORSENSOR_BLE_SENSOR_DATA_UV "
						+ CommandValues[0] + ","
						+ CommandValues[1] + ","
						+ CommandValues[2] + ","
						+ CommandValues[3]);
				break;
			case 6: 
				CommandValues = CommandBuilder
						.ledOn((short) 3);
				nextCommand = 200;
				Log.d("BLEControlActivity", 
                        "SEND_MORSENSOR_COLOR_LED_ON "
                        + CommandValues[0] + ","
                        + CommandValues[1] + ","
                        + CommandValues[2] + ","
                        + CommandValues[3]);
				break;
			case 7: 
				CommandValues = CommandBuilder.spo2LedOn(SensorCodes.SPO2);
				nextCommand = 200;
				Log.d("BLEControlActivity", 
                        "SEND_MORSENSOR_SPO2_LED_ON " 
						+ CommandValues[0] + ","
						+ CommandValues[1] + ","
						+ CommandValues[2] + ","
						+ CommandValues[3]);
				break;
			// Once mode (8) is used on the Wi-Fi path and continuous mode (10) on BLE. Steps 9 and
			// 11 do the same for -64, and 9 is sent when the device acknowledges -128 in mode 0.
			case 8: //send start ONCE transmission commands
				titleText.setText("BLE Control - 0" + deviceCount + "\n0x21 Set Once");
				CommandValues = CommandBuilder.onceTransmission(sensorId);
				nextCommand = 200; 
				Log.d("BLEControlActivity",
                        "SEND MORSENSOR BLE ONCE TRANSMISSION "
						+ CommandValues[0] + "," + CommandValues[1]
						+ "," + CommandValues[2] + ","
						+ CommandValues[3]);
				break;
			case 9: 
				titleText.setText("BLE Control - 0" + deviceCount + "\n0x21 Set Once");
				CommandValues = CommandBuilder
						.onceTransmission(SensorCodes.UV);
				nextCommand = 200;
				Log.d("BLEControlActivity",
                        "SEND MORSENSOR BLE UV ONCE TRANSMISSION "
						+ CommandValues[0] + ","
						+ CommandValues[1] + ","
						+ CommandValues[2] + ","
						+ CommandValues[3]);
				break;
			case 10: //send start CONTINUOUS transmission commands
				titleText.setText("BLE Control - 0" + deviceCount + "\n0x21 Set Continuous");
				CommandValues = CommandBuilder
						.continuousTransmission(sensorId);
				nextCommand = 200;
				Log.d("BLEControlActivity",
                        "SEND MORSENSOR BLE CONTINUOUS TRANSMISSION "
						+ CommandValues[0] + ","
						+ CommandValues[1] + ","
						+ CommandValues[2] + ","
						+ CommandValues[3]);
				break;
			case 11: 
				titleText.setText("BLE Control - 0" + deviceCount + "\n0x21 Set Continuous");
				CommandValues = CommandBuilder
						.continuousTransmission(SensorCodes.UV);
				nextCommand = 200;
				Log.d("BLEControlActivity",
                        "SEND MORSENSOR BLE UV CONTINUOUS TRANSMISSION "
						+ CommandValues[0] + ","
						+ CommandValues[1] + ","
						+ CommandValues[2] + ","
						+ CommandValues[3]);
				break;
			// Reads the register at registerHigh/registerLow of sensor -92.
			case 106: // get content of given Register                                      
			    CommandValues = CommandBuilder
						.readRegister(SensorCodes.MIC, registerHigh, registerLow);
				nextCommand = 200;
				Log.d("BLEControlActivity",
                        "SEND_MORSENSOR_REGISTER "
						+ CommandValues[0] + ","
						+ CommandValues[1] + ","
						+ CommandValues[2] + ","
						+ CommandValues[3]);
				break;
			case 107: 
				CommandValues = CommandBuilder.fileData(sensorId);
				nextCommand = 200;
				Log.d("BLEControlActivity",
                        "SEND_MORSENSOR_FILE_DATA "
						+ CommandValues[0] + "," + CommandValues[1]
						+ "," + CommandValues[2] + ","
						+ CommandValues[3]);
				break;
			case 108:
                // Stops both power polling tasks before asking for the file size; the 0xF2
                // handling in handleResponse can post them again.
                if(handler!=null){
                    handler.removeCallbacks(powerPercentageTask);
                    handler.removeCallbacks(powerChargingTask);
                    Log.d("BLEControlActivity","Power remove");
                }
				CommandValues = CommandBuilder
						.fileDataSize(sensorId);
				nextCommand = 200;
				Log.d("BLEControlActivity",
                        "SEND_MORSENSOR_FILE_DATA_SIZE "
						+ CommandValues[0] + ","
						+ CommandValues[1] + ","
						+ CommandValues[2] + ","
						+ CommandValues[3]);
				break;
			case 109:
                CommandValues = CommandBuilder
                        .powerPercentage();
                nextCommand = 200;
                Log.e("BLEControlActivity",
                        "SEND_MORSENSOR_POWER_PERCENTAGE "
                                + CommandValues[0] + ","
                                + CommandValues[1] + ","
                                + CommandValues[2] + ","
                                + CommandValues[3]);
                break;
			case 110:
                CommandValues = CommandBuilder
                        .powerCharging();
                nextCommand = 200;
                Log.e("BLEControlActivity",
                        "SEND_MORSENSOR_POWER_CHARGING "
                                + CommandValues[0] + ","
                                + CommandValues[1] + ","
                                + CommandValues[2] + ","
                                + CommandValues[3]);
                break;

			// Does not touch nextCommand. Callers set it to 111 first so that the 0xE1 branch of
			// handleResponse can tell an error reply belongs to this step.
			case 111:
				titleText.setText("BLE Control - 0" + deviceCount + "\n0x12 Check Power Status");

				CommandValues = CommandBuilder
						.powerCheck();

				Log.e("BLEControlActivity",
                        "SEND_MORSENSOR_POWER_CHECK "
                                + CommandValues[0] + ","
                                + CommandValues[1] + ","
                                + CommandValues[2] + ","
                                + CommandValues[3]);
				break;
			// Steps 201–204 send raw SSID and password chunks copied from SensorCodes.
			// handleResponse chooses between the second chunk (202/204) and the next field
			// (203/205) from each acknowledgement.
			case 201:
				titleText.setText("BLE Control - 0" + deviceCount + "\n0x41 SSID");
				System.arraycopy( SensorCodes.ssidPart1,0,valueBuffer,0, SensorCodes.ssidPart1.length);
				CommandValues = valueBuffer;
				Log.e("BLEControlActivity",
                        "SEND_MORSENSOR_SET_AP_SSID "
						+ CommandValues[0] + ","
						+ CommandValues[1] + ","
						+ CommandValues[2] + ","
						+ CommandValues[3]);
				break;
			case 202: 
				titleText.setText("BLE Control - 0" + deviceCount + "\n0x41 SSID2");
				System.arraycopy( SensorCodes.ssidPart2,0,valueBuffer,0, SensorCodes.ssidPart2.length);
				CommandValues = valueBuffer;
				break;
			case 203: 
				titleText.setText("BLE Control - 0" + deviceCount + "\n0x42 PASSWORD");
				System.arraycopy( SensorCodes.passwordPart1,0,valueBuffer,0, SensorCodes.passwordPart1.length);
				CommandValues = valueBuffer;
				Log.e("BLEControlActivity",
                        "SEND_MORSENSOR_SET_AP_PASSWORD "
						+ CommandValues[0] + ","
						+ CommandValues[1] + ","
						+ CommandValues[2] + ","
						+ CommandValues[3]);
				break;
			case 204: 
				titleText.setText("BLE Control - 0" + deviceCount + "\n0x42 PASSWORD2");
				System.arraycopy( SensorCodes.passwordPart2,0,valueBuffer,0, SensorCodes.passwordPart2.length);
				CommandValues = valueBuffer;
				break;
			case 205: 
				titleText.setText("BLE Control - 0" + deviceCount + "\n0x43 IP PORT");
				CommandValues = CommandBuilder
						.serverAddress( SensorCodes.serverIp1,  SensorCodes.serverIp2,  SensorCodes.serverIp3,
								SensorCodes.serverIp4,  SensorCodes.serverPortHigh,  SensorCodes.serverPortLow);
				// Steps 205 and 206 store themselves in nextCommand, which the 0xE1 branch of
				// handleResponse uses to treat an error there as a timeout.
				nextCommand = 205;
				Log.e("BLEControlActivity",
                        "SEND_MORSENSOR_SET_WIFI_SERVER_IP "
						+ CommandValues[0] + ","
						+ CommandValues[1] + ","
						+ CommandValues[2] + ","
						+ CommandValues[3]);
				break;
			case 206: 
				titleText.setText("BLE Control - 0" + deviceCount + "\n0x44 TCP");
				CommandValues = CommandBuilder
						.tcpConnection(true);
				nextCommand = 206;
				Log.e("BLEControlActivity",
                        "SEND_MORSENSOR_SET_TCP_CONNECTION_ON "
						+ CommandValues[0] + ","
						+ CommandValues[1]);
				break;
			case 207: // "Set WIFI Disable TCP Connection"
				CommandValues = CommandBuilder
						.tcpConnection(false);
				Log.e("BLEControlActivity",
                        "SEND_MORSENSOR_SET_TCP_CONNECTION_OFF "
						+ CommandValues[0] + ","
						+ CommandValues[1] + ","
						+ CommandValues[2] + ","
						+ CommandValues[3]);
				break;
			default:
				break;
			}

			// The cast keeps the low 8 bits of each short. The loop reads the first 20 entries, so
			// every builder result must hold at least 20.
			for (int i = 0; i < 20; i++) { // copy the command into the byte buffer
				Command[i] = (byte) CommandValues[i];
			}

			commandCharacteristic.setValue(Command);
			boolean written = bleService
					.writeCharacteristic(commandCharacteristic);

            Log.d("BLEControlActivity", "written:" + written
                    + " SendMorSensorCommands " + CommandValues[0] + "," + CommandValues[1] + "," + CommandValues[2] + "," + CommandValues[3]);
				// The timer is armed only when the write was accepted, and not for the file data
				// steps 107 and 108. Any pending timer is removed first, so only the latest
				// command is timed; 205 and 206 get 15 s instead of 5 s.
				if (written && command != 107 // start a timeout timer
						&& command != 108) {
					commandTimedOut = false;
					handler.removeCallbacks(commandTimeoutTask);
					if (command != 205 && command != 206)
						handler.postDelayed(commandTimeoutTask, 5000);
					else
						handler.postDelayed(commandTimeoutTask, 15000);
				}
			}

	} 

	
	/**
	 * Walks every discovered service and collects its characteristics into characteristicGroups.
	 * It picks the data and command characteristics by UUID substring; when several match, the
	 * last one seen wins, and notification is enabled on each matching data characteristic.
	 */
	private void cacheServices(
			List<BluetoothGattService> gattServices) {

			String unknownServiceString = this.getResources().getString(
					R.string.unknown_service);
			String unknownCharaString = this.getResources().getString(
					R.string.unknown_characteristic);

			ArrayList<Map<String, String>> gattServiceData = new ArrayList<Map<String, String>>();
			ArrayList<ArrayList<Map<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<Map<String, String>>>();
			// Replaces the list from any earlier discovery.
			characteristicGroups = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

			// Loops through available GATT Services.
			for (BluetoothGattService gattService : gattServices) {

				// Retrieves a map of descriptions and UUIDs for the Service.
				Map<String, String> currentServiceData = new HashMap<String, String>();
				String uuid = gattService.getUuid().toString();
				currentServiceData
						.put(nameKey,
								GattUuids.getServiceName(uuid,
										unknownServiceString));
				currentServiceData.put(uuidKey, uuid);
				gattServiceData.add(currentServiceData);

				// Retrieves a list of available characteristics for the
				// Service.
				ArrayList<Map<String, String>> gattCharacteristicGroupData = new ArrayList<Map<String, String>>();
				List<BluetoothGattCharacteristic> gattCharacteristics = gattService
						.getCharacteristics();
				ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();
	
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

					charas.add(gattCharacteristic);

					HashMap<String, String> currentCharaData = new HashMap<String, String>();
					uuid = gattCharacteristic.getUuid().toString();
					currentCharaData.put(nameKey, GattUuids.getServiceName(uuid,
							unknownCharaString));
					currentCharaData.put(uuidKey, uuid);
					gattCharacteristicGroupData.add(currentCharaData);

					if (gattCharacteristic.getUuid().toString()
							.contains("00002a37-0000-1000-8000-00805f9b34fb")
							&& (gattCharacteristic.getProperties() | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
						notifyCharacteristic = gattCharacteristic;
						bleService.setCharacteristicNotification(gattCharacteristic, true);

					}

					if (gattCharacteristic.getUuid().toString()
							.contains("00001525-1212-efde-1523-785feabcd123")
							&& (gattCharacteristic.getProperties() | BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
						commandCharacteristic = gattCharacteristic;
					}

				}
				characteristicGroups.add(charas);
				gattCharacteristicData.add(gattCharacteristicGroupData);
			}
		}
	

	// Picks out the data (notify) and command characteristics from the discovered services.
	private void displayGattServices(
			List<BluetoothGattService> gattServices) {
		// A null list leaves the characteristics from the previous discovery in place.
		if (gattServices == null)
			return;
			cacheServices(gattServices);
	}

    /**
     * Maps one reported id to sensorId and the next step: 82 → 6 (LED), -94 and -128 → 4 (data
     * request), -96 → 7 (SpO2 LED), -92 → 200. -48 sets only sensorId, and ids not listed change
     * nothing. It is called once per list entry, so the last matching entry decides.
     */
    private void selectFirmware20Sensor(byte[] receivedBytes, int sensorIndex) {
        Log.d("BLEControlActivity", "Firmware_2_0_Switching");
        if (sensorIds[sensorIndex] == SensorCodes.IMU) {
            sensorId = SensorCodes.IMU;
        }
        else if(sensorIds[sensorIndex] == SensorCodes.COLOR) {
            sensorId = SensorCodes.COLOR;
            nextCommand = 6;
        }
        else if(sensorIds[sensorIndex] == SensorCodes.ALCOHOL) {
            sensorId = SensorCodes.ALCOHOL;
            nextCommand = 4;
        }
        else if(sensorIds[sensorIndex] == SensorCodes.TEMP_HUMI) {
            sensorId = SensorCodes.TEMP_HUMI;
            nextCommand = 4;
        }
        else if(sensorIds[sensorIndex] == SensorCodes.SPO2) {
            sensorId = SensorCodes.SPO2;
            nextCommand = 7;
        }
        else if(sensorIds[sensorIndex] == SensorCodes.MIC) {
            sensorId = SensorCodes.MIC;
            nextCommand = 200;
        }

        // sensorId may have been set to -48 by an earlier entry, so this data-request override
        // also applies when the current entry matched nothing.
        if (sensorId == SensorCodes.IMU
                && firmwareVersion[0] != 3) {
            nextCommand = 4;
        }
    }

    /**
     * Only finishes the stored activity, when there is one.
     */
    public static void release() {

        Log.e("BLEControlActivity", "mBLEControlActivity.finish()");
        if(activity != null)
        {
            activity.finish();
        }
    }

    /**
     * Called every second by rateLogTask with the timeout flag, and with true by the 0xE1 branch
     * during the server-address and TCP steps.
     */
    private void onCommandTimeout(boolean commandTimeout) {

        Log.d("BLEControlActivity", "commandTimeout:" + commandTimeout);
        if (commandTimeout) {
            Log.e("BLEControlActivity", "commandTimeout:" + commandTimeout);

            requestExit();
        }
    }

    /**
     * Acts only while sensorId is 0, that is, on the first list reply of a session; later list
     * replies only clear wifiModuleFound. The reply holds the code in byte 0, the sensor count in
     * byte 1 and the ids from byte 2 on.
     */
    private void handleSensorList(byte[] receivedBytes) {
        wifiModuleFound = false;
        if(sensorId == 0) {
            // The count is capped by the bytes actually present: [2, 3, a, b, c] gives 3, and a
            // count byte of 5 in that same five-byte packet still gives 3. A count byte of 0x80 or
            // more reads as negative and yields an empty array through max.
            int sensorCount = Math.min(receivedBytes[1], receivedBytes.length - 2);
            sensorIds = new short[Math.max(sensorCount, 0)];
            for (int i = 0; i < sensorIds.length; i++) {
                sensorIds[i] = receivedBytes[i + 2];

                // Selector by firmware: 2.1 with the extended protocol uses the 2.1 rules, and
                // other 2.x uses the 2.0 rules. 3.x over BLE runs the 2.x rules and then the 3.0
                // rules, so a 3.0 match overrides them; 3.x over Wi-Fi only sets the LED steps.
                // Any other major, including 0 when no version came back, selects nothing.
                if ((firmwareVersion[0] == 2
                        && firmwareVersion[1] == 1) && extendedProtocol) {
                    selectFirmware21Sensor(receivedBytes, i);
                } else if (firmwareVersion[0] == 2) {
                    selectFirmware20Sensor(receivedBytes, i);
                } else if (firmwareVersion[0] == 3) {
                    if(protocolType == 1){
                        if (extendedProtocol) {
                            selectFirmware21Sensor(receivedBytes, i);
                        } else {
                            selectFirmware20Sensor(receivedBytes, i);
                        }
                        selectFirmware30Sensor(receivedBytes, i);
                    }else if (sensorIds[i] == SensorCodes.COLOR) {
                        nextCommand = 6;
                    } else if (sensorIds[i] == SensorCodes.SPO2) {
                        nextCommand = 7;
                    }
                    Log.e("BLEControlActivity", "MorSensorID:" + sensorIds[i]);
                }

                // A -90 entry marks the Wi-Fi module as present.
                if (sensorIds[i] == -90) {
                    wifiModuleFound = true;
                }
            }
            // The session requires findKnownCode to return -96. Otherwise a Toast asks the user to
            // make sure the blood-oxygen module is installed, and the session is torn down, this
            // screen finished, and activityClasses[2] opened on a cleared task.
            int knownCode = SensorCodes.findKnownCode(sensorIds);
            if (knownCode != SensorCodes.SPO2) {
                Log.e("BLEControlActivity", "is not SpO2 module.");
                Toast.makeText(BLEControlActivity.activity, "請確定是否有安裝 血氧濃度感測模組 !!", Toast.LENGTH_LONG).show();
                requestExit();

                release();

                Intent intent = new Intent(this.getApplicationContext(), activityClasses[2]);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return;
            }else if(!wifiModuleFound && (protocolType == 2)){
                Log.e("BLEControlActivity", "is not wifi module.");
                Toast.makeText(BLEControlActivity.activity, "請確定是否有安裝Wi-Fi模組 !!", Toast.LENGTH_LONG).show();
                requestExit();

                release();

                Intent intent = new Intent(this.getApplicationContext(), activityClasses[2]);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return;
            }

                // On the Wi-Fi path requestExit removes this entry again when it drops the device.
                SensorCodes.frames.add(sensorIds);    // record the sensor list of this device
                // Overrides whatever the selectors stored with the result of the same call that
                // passed the check above; nextCommand keeps the selectors' value.
                sensorId = SensorCodes.findKnownCode(sensorIds);

                // start the transmission mode for the connection type
                if(protocolType == 2){
                    // The device's 0x21 acknowledgement of this mode command continues the chain
                    // in handleResponse.
                    sendCommand(8);
                }else if(protocolType == 1){
                    sendCommand(10);
                }

                if(wifiModuleFound && (sensorId == SensorCodes.TEMP_HUMI ||
                        sensorId == SensorCodes.UV)){
                    SensorCodes.slotUsed[deviceCount-1] = true;
                }
            }

        Log.d("BLEControlActivity", "MorSensor[" + deviceCount + "]:" + sensorId);

    }

    /**
     * Same mapping as the 2.0 selector, except -92 queues the data request (4) on major version 3
     * and there is no -48 override.
     */
    private void selectFirmware21Sensor(byte[] receivedBytes, int sensorIndex) {
        Log.d("BLEControlActivity", "Firmware_2_1_Switching");
        if (sensorIds[sensorIndex] == SensorCodes.IMU) {
            sensorId = SensorCodes.IMU;
        }
        else if(sensorIds[sensorIndex] == SensorCodes.COLOR) {
            sensorId = SensorCodes.COLOR;
            nextCommand = 6;
        }
        else if(sensorIds[sensorIndex] == SensorCodes.ALCOHOL) {
            sensorId = SensorCodes.ALCOHOL;
            nextCommand = 4;
        }
        else if(sensorIds[sensorIndex] == SensorCodes.TEMP_HUMI) {
            sensorId = SensorCodes.TEMP_HUMI;
            nextCommand = 4;
        }
        else if(sensorIds[sensorIndex] == SensorCodes.SPO2) {
            sensorId = SensorCodes.SPO2;
            nextCommand = 7;
        }
        else if(sensorIds[sensorIndex] == SensorCodes.MIC) {
            sensorId = SensorCodes.MIC;
            if(firmwareVersion[0] == 3){
                nextCommand = 4;
            }else{
                nextCommand = 200;
            }
        }
    }

    /**
     * Writes a stop command for sensorId after a 300 ms pause; for -128 a second stop for -64
     * follows, matching the paired data requests of steps 4/5 and 8/9. It neither arms the timer
     * nor changes nextCommand.
     */
    public static void sendStopCommands() {
        Log.d("BLEControlActivity", "SendMorSensorStop");

        try {
            Thread.sleep(300);

            CommandValues = CommandBuilder
                    .stopTransmission(sensorId);
            for (int i = 0; i < 20; i++) { // copy the command into the byte buffer
                Command[i] = (byte) CommandValues[i];
            }
            commandCharacteristic.setValue(Command);
            bleService.writeCharacteristic(commandCharacteristic);

            Log.e("BLEControlActivity", "SendMorSensorStop " + sensorId);
            if(sensorId == SensorCodes.TEMP_HUMI){
                Thread.sleep(300);

                CommandValues = CommandBuilder
                        .stopTransmission(SensorCodes.UV);
                for (int i = 0; i < 20; i++) { // copy the command into the byte buffer
                    Command[i] = (byte) CommandValues[i];
                }
                commandCharacteristic.setValue(Command);
                bleService.writeCharacteristic(commandCharacteristic);

                Log.e("BLEControlActivity", "SendMorSensorStop " + sensorId);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles ids known only to 3.0 firmware: -120, -60, -58 and -56 queue the data request (4),
     * while -124 and -122 queue 200, and retrieveSensorData also skips the data request for them.
     * A sensorId of -48 queues 4 whatever the current entry is.
     */
    private void selectFirmware30Sensor(byte[] receivedBytes, int sensorIndex) {
        Log.d("BLEControlActivity", "Firmware_3_0_Switching");

        if (sensorIds[sensorIndex] == SensorCodes.ATMOSPHERE) {
            sensorId = SensorCodes.ATMOSPHERE;
            nextCommand = 4;
        }
        else if(sensorIds[sensorIndex] == SensorCodes.CO) {
            sensorId = SensorCodes.CO;
            nextCommand = 200;
        }
        else if(sensorIds[sensorIndex] == SensorCodes.CO2) {
            sensorId = SensorCodes.CO2;
            nextCommand = 200;
        }
        else if(sensorIds[sensorIndex] == SensorCodes.IRD) {
            sensorId = SensorCodes.IRD;
            nextCommand = 4;
        }
		else if(sensorIds[sensorIndex] == SensorCodes.USD) {
            sensorId = SensorCodes.USD;
            nextCommand = 4;
        }
		else if(sensorIds[sensorIndex] == SensorCodes.IRI) {
            sensorId = SensorCodes.IRI;
            nextCommand = 4;
        }

        if (sensorId == SensorCodes.IMU) {
            nextCommand = 4;
        }
    }

    private void connectBle() {
        Log.e("BLEControlActivity", "++ startBLE BLEControlActivity ++");
        Log.e("BLEControlActivity", "startBLE_mDeviceAddress: " + deviceAddress);

        // Without a full address the device list opens with request code 1, and onActivityResult
        // calls back here with the chosen address.
        if (deviceAddress.length() < 17) {
            final Intent intent = new Intent(this, BLEListActivity.class);
            startActivityForResult(intent, 1);
        } else {
            titleText.setText("BLE Control - 0" + (deviceCount + 1));
            // Counted before binding; on the Wi-Fi path requestExit and switchConnectMode rely on
            // it being one past this device's list index.
            deviceCount++;
            Log.d("BLEControlActivity","bindService:" + bindService(new Intent(this, BluetoothLeService.class),
                    serviceConnection, BIND_AUTO_CREATE) + " deviceCount:" + deviceCount);

            // This registration must be matched by the unregisterReceiver call in requestExit.
            registerReceiver(gattReceiver, buildGattFilter());
            // Counts down to an exit until the device's first reply; requestExit removes it.
            handler.post(countdownTask);
            Log.e("BLEControlActivity", "MorSensor connected. " );
        }
    }

    /**
     * Runs after the transmission mode and any LED step are acknowledged. BLE sends the data
     * request (4) except for -122 and -124; a Wi-Fi device with the module starts the settings
     * chain at the SSID step (201).
     */
    private void retrieveSensorData() {
        Log.d("BLEControlActivity","retrieveSensorData wifi:" + wifiModuleFound + " protocol:" + protocolType);
        if (protocolType == 1  &&
                sensorId != SensorCodes.CO2 &&
                sensorId != SensorCodes.CO) {
            sendCommand(4);
        }else if(wifiModuleFound && (protocolType == 2)){
            sendCommand(201);
        }

        // Power polling starts only for BLE firmware above major 2 or firmware 2.1, with the
        // extended protocol found by the register check and a sensor other than -48. The
        // percentage query goes out directly, then both repeating tasks are posted, with 300 ms
        // pauses between the posts.
        if (((protocolType == 1  && firmwareVersion[0] > 2)
                || ((firmwareVersion[0] == 2
                && firmwareVersion[1] == 1))) && (extendedProtocol) && 
                (sensorId != SensorCodes.IMU)) {
            Log.e("BLEControlActivity","(protocol == PROTOCOL_BLE && FirmwareVersion[0] > 2):"
            + (protocolType == 1  && firmwareVersion[0] > 2) + " " +
                    "ID_Temp:" + sensorId);
            try {
                Log.e("BLEControlActivity", "Power Handler");
                sendCommand(109);
                handler.post(powerPercentageTask);
                Thread.sleep(300);

                handler.post(powerChargingTask);
                Thread.sleep(300);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens a view only on BLE and only for sensor -96. Firmware 2.1, or 3.x with the extended
     * protocol, gets SpO2ViewActivity_2_1; otherwise firmware 2.x or no extended protocol gets
     * SpO2ViewActivity, so 3.0 without it takes the second branch.
     */
    private void openSpO2View() {
        if (protocolType == 1 && sensorId != SensorCodes.IMU) {
            if (((firmwareVersion[0] == 2
                    && firmwareVersion[1] == 1 )|| (firmwareVersion[0] == 3   && extendedProtocol))) {  // select view 2 for
                                                        // firmware 2.1, or 3.0
                                                        // (with extended
                                                        // protocol)

                if (sensorId == SensorCodes.SPO2) {
                    launchIntent.setClass(activity, SpO2ViewActivity_2_1.class);
                    startActivity(launchIntent);
                }
            } else if (((firmwareVersion[0] == 2) || (!extendedProtocol))) {    // select view 1 otherwise

                if (sensorId == SensorCodes.SPO2) {
                    launchIntent.setClass(activity, SpO2ViewActivity.class);
                    startActivity(launchIntent);
                } 
            }
        }
       
    }

    /**
     * On the Wi-Fi path, decides what follows a finished device session. With a list of 3, the
     * session that leaves deviceCount at 2 connects index 2 next, and after that deviceCount 3
     * equals the size, so the result is OK and the screen finishes. When requestExit drops a
     * device it decrements deviceCount and removes that entry, so the same index then points to
     * the following address. An empty list returns to activityClasses[2].
     */
    private void switchConnectMode(){
        Log.e("BLEControlActivity","switchConnectMode Mac.size:" + WiFiControlActivity.deviceAddresses.size() +
        " deviceCount:" + deviceCount);
        if(deviceCount == WiFiControlActivity.deviceAddresses.size() && WiFiControlActivity.deviceAddresses.size()!=0) {
            Log.e("BLEControlActivity","switchConnectMode deviceCount:" + deviceCount);
            Intent intent = new Intent();
            activity.setResult(RESULT_OK, intent);
            activity.finish();
        }
        else if(WiFiControlActivity.deviceAddresses.size() == 0){
            Log.e("BLEControlActivity","switchConnectMode list_connect_mac.size:" + WiFiControlActivity.deviceAddresses.size());

            WiFiControlActivity.closeServer();
            Intent intent = new Intent(this.getApplicationContext(), activityClasses[2]);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);
            Log.e("BLEControlActivity", "mExit2");
            if (getIntent().getBooleanExtra("EXIT", false)) {
                Log.e("BLEControlActivity", "mExit3");
                finish();
            }
        }else{
            Log.e("BLEControlActivity","switchConnectMode mDeviceAddress:" + deviceAddress +
                    " deviceCount:" + deviceCount + " deviceSize:" + WiFiControlActivity.deviceAddresses.size());
            deviceAddress = WiFiControlActivity.deviceAddresses.get(deviceCount);

            connectBle();
        }
    }

	/**
	 * The action strings must match those tested in gattReceiver.
	 */
	private static IntentFilter buildGattFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}


	public void requestExit() { 
		// Acts only when bound and a command characteristic was found, so calls after the first
		// teardown do nothing.
		if (serviceBound && commandCharacteristic != null) {
			Log.e("BLEControlActivity", "BluetoothLe Disconnected. " + deviceCount);
			// Stop commands go out before the disconnect, while the characteristic is still
			// usable; they are sent three times, each after its own 300 ms pause.
			if(dataActive){
                for(int i=0;i<3;i++){
                    sendStopCommands(); // turn off sensor before disconnecting
                }
            }
			bleService.disconnect();
			unregisterReceiver(gattReceiver);
			unbindService(serviceConnection);

            // The timers are removed because a pending polling task would call sendCommand after
            // bleService has been cleared.
            bleService = null;
            if(handler!=null) {
                handler.removeCallbacks(powerPercentageTask);
                handler.removeCallbacks(powerChargingTask);
                handler.removeCallbacks(rateLogTask);
                handler.removeCallbacks(countdownTask);
                handler.removeCallbacks(commandTimeoutTask); // reset the timer
            }
            rateLow = false;
            dataActive = false;
            servicesReady = false;
            serviceBound = false;
            // The placeholder address makes the next connectBle open the device list. sensorId 0
            // and firmware major 0 re-enable the list handling and the early retries, and
            // nextCommand 1 makes the next discovery start with the old-style query.
            deviceAddress = "123";
            fileSeqCount = 0;
            responseCount = 0;
			sensorId = 0;
            firmwareVersion[0] = 0;
			nextCommand = 1;
            if(protocolType == 2){
                // A Wi-Fi session counts as successful only if no timeout fired and the last reply
                // began with 0x44, the TCP acknowledgement. Otherwise, if the module was present,
                // the device is removed at index deviceCount-1 from names, addresses and frames,
                // and a Toast reports a connection error for MorSensor0N and asks the user to
                // check the password and device state.
                if(commandTimedOut || !deviceData.substring(0,2).equals("44")){
                    if(wifiModuleFound){
                        deviceCount--;
                        WiFiControlActivity.deviceNames.remove(deviceCount);
                        WiFiControlActivity.deviceAddresses.remove(deviceCount);
                        if(SensorCodes.frames.size()>deviceCount){
                            SensorCodes.frames.remove(deviceCount);
                        }
                        Log.e("BLEControlActivity","(WIFI) BluetoothLe Disconnected. " + deviceCount + " " + !deviceData.substring(0,2).equals("44"));
                        Toast.makeText(activity, "MorSensor0" + (deviceCount+1) +
                                "連線異常！\n請確認Password及MorSensor狀態。", Toast.LENGTH_LONG).show();
                    }
                }
                switchConnectMode();
            }else{
                // BLE: returns to activityClasses[2] on a cleared task. This screen finishes only
                // when launched with EXIT set, and a connection-error Toast appears unless the app
                // is already exiting.
                Intent intent = new Intent(this.getApplicationContext(), activityClasses[2]);

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                Log.e("BLEControlActivity", "mExit2");
                if (getIntent().getBooleanExtra("EXIT", false)) {
                    Log.e("BLEControlActivity", "mExit3");
                    finish();
                }
                if(!exiting){
                    Toast.makeText(MainChoseActivity.currentActivity,
                            "連線異常！\n請確認MorSensor狀態。", Toast.LENGTH_LONG).show();
                }
            }
            
			// Cleared last because the Wi-Fi branch above reads it.
			commandTimedOut = false;            
		}

	}


	/**
	 * True from the first 0xF3 data packet until the 0x22 reply or requestExit. It decides whether
	 * requestExit sends stop commands and whether onResume reopens a view.
	 */
	private static boolean dataActive = false;
	
	/**
	 * Switches on the signed first byte, so 0xE1 arrives as -31. Every reply cancels the pending
	 * timeout and is counted, and many branches send the next chain step directly.
	 */
	public void handleResponse(byte[] receivedBytes) {

		try {
			handler.removeCallbacks(commandTimeoutTask);
			responseCount++;

            switch (receivedBytes[0]) {
                case -31://0xE1:
                    lastLog = "0xE1:Error " + receivedBytes[1];
                    Log.i("BLEControlActivity", lastLog);
                    // An error before any version or sensor is known, within the first two
                    // replies, resends the new-style firmware query.
                    if (responseCount <= 2 && (sensorId == 0)
                            && (firmwareVersion[0] == 0))
                        sendCommand(0);
                    // An error during the server-address or TCP step ends the session as a
                    // timeout; because the last data does not start with "44", requestExit then
                    // drops the Wi-Fi device.
                    if(nextCommand == 206 || nextCommand == 205){
                        onCommandTimeout(true);
                    }
                    else if(nextCommand == 111){
                        // An error reply to the power check (111) is handled like a register-0
                        // reply: a nonzero byte 5 or 6 enables the extended protocol, and the
                        // sensor list is requested either way.
                        if(receivedBytes[5] != 0 || receivedBytes[6] != 0){
                            extendedProtocol = true;
                        }
                        nextCommand = 2;
                        sendCommand(nextCommand);
                    }
                    break;
                case -15: // 0xF1: file data size
                    Log.i("BLEControlActivity",
                            "0xF1:File Data Size -  Sensor ID " + receivedBytes[1]
                                    + " DataSize[H] " + receivedBytes[2]
                                    + " DataSize[L] " + receivedBytes[3]);
                    // File-size reply: for -96 the frame goes to ViewHelper first; -96 and -56
                    // then request the file data (107), and -92 does nothing.
                    switch (receivedBytes[1]) {
                        case SensorCodes.SPO2:
                            ViewHelper.handleSpo2Frame(deviceData, receivedBytes);
                            sendCommand(107);
                            break;
                        case SensorCodes.MIC:
                            break;
                        case SensorCodes.IRI:
                            sendCommand(107);
                            break;
                        default:
                            Log.i("BLEControlActivity", "Warning: Unrecognized SensorParameterReport report command!");
                            break;
                    }
                    break;
                case -14: // 0xF2: file data received
                    Log.i("BLEControlActivity", "0xF2:File Data Received"
                            + " - Sensor ID " + receivedBytes[1]
                            + " Seq[H] " + receivedBytes[2]
                            + " Seq[L] " + receivedBytes[3]);
                    switch (receivedBytes[1]) {
                        case SensorCodes.SPO2:
                            ViewHelper.handleSpo2Frame(deviceData, receivedBytes);
                            // When sample 6 reads 1024.0 on firmware 2.1 or 3.x, both power
                            // polling tasks are posted again, each in place of a pending one. The
                            // sleeps here are why InterruptedException is caught below.
                            if(ViewHelper.getSamples()[6] == 1024.0F
                                    && ((firmwareVersion[0] == 2
                                    && firmwareVersion[1] == 1)
                                    || firmwareVersion[0] == 3)){

                                Thread.sleep(300);
                                handler.removeCallbacks(powerChargingTask);
                                handler.post(powerChargingTask);

                                Thread.sleep(300);
                                handler.removeCallbacks(powerPercentageTask);
                                handler.post(powerPercentageTask);
                            }
                            break;
                        case SensorCodes.MIC:
                        case SensorCodes.IRI:
                            break;
                        default:
                            Log.i("BLEControlActivity", "Warning: Unrecognized SensorParameterReport report command!");
                            break;
                    }
                    fileSeqCount++;
                    break;
                case -13: // 0xF3: sensor data
                    lastLog = "0xF3:Sensor data received "
                            + receivedBytes[1];
                    Log.i("BLEControlActivity", lastLog);
                    // Marks streaming and feeds the per-second rate count.
                    dataActive = true;
                    dataReceived = true;
                    fileSeqCount++;
                    dataRateCount++;
                    break;
                case 1:
                    lastLog = "i0x01:Echo";
                    Log.i("BLEControlActivity", lastLog);
                    break;
                case 2: // sensor list
                    // findKnownCode here still sees the previous sensorIds, since handleSensorList
                    // replaces the array afterwards.
                    lastLog = "i0x02:" + receivedBytes[1] + " sensors discovered " + SensorCodes.findKnownCode(sensorIds);
                    Log.i("BLEControlActivity", lastLog);
                    handleSensorList(receivedBytes);
                    break;
                case 3: // MorSensor version
                    lastLog = "i0x03:MorSensor Version "+ receivedBytes[1] + "." +receivedBytes[2] + "."+receivedBytes[3];
                    Log.i("BLEControlActivity", lastLog);
                    deviceVersion[0] = receivedBytes[1];
                    deviceVersion[1] = receivedBytes[2];
                    deviceVersion[2] = receivedBytes[3];
                    break;
                case 4: // firmware version
                    lastLog = "i0x04:Firmware Version " + receivedBytes[1] + "." + receivedBytes[2] + "." + receivedBytes[3];
                    Log.i("BLEControlActivity", lastLog);
                    firmwareVersion[0] = receivedBytes[1];
                    firmwareVersion[1] = receivedBytes[2];
                    firmwareVersion[2] = receivedBytes[3];
                    // A version reply moves on to the power check (111).
                    nextCommand = 111;
                    sendCommand(nextCommand);
                    break;
                case 5: // old firmware version
                    lastLog = "i0x05:Old Firmware Version " + receivedBytes[1] + "." + receivedBytes[2] + "." + receivedBytes[3];
                    Log.i("BLEControlActivity", lastLog);
                    // After the old-style version reply no follow-up step is queued.
                    nextCommand = 200;
                    break;
                case 17:
                    lastLog = "i0x11:Sensor ID " + receivedBytes[1] + " SensorVersion " + receivedBytes[2] + "."
                            + receivedBytes[3] + "." + receivedBytes[4];
                    Log.i("BLEControlActivity", lastLog);
                    break;
                case 18:
                    lastLog = "i0x12:RetrieveRegisterContent - Sensor ID "
                            + receivedBytes[1] + " Register[H] "
                            + receivedBytes[2] + " Register[L] " + receivedBytes[3];
                    Log.i("BLEControlActivity", lastLog);
                    // Dispatches on the register low byte (byte 3): 0 sets the extended flag and
                    // requests the list, 20 updates the charging state and 44 the power
                    // percentage.
                    switch (receivedBytes[3]){
                        case 0:
                            if(receivedBytes[5] != 0 || receivedBytes[6] != 0){
                                extendedProtocol = true;
                            }
                            nextCommand = 2;
                            sendCommand(nextCommand);
                            break;
                        case SensorCodes.POWER_CHARGING:
                            ViewHelper.updateCharging(receivedBytes, deviceData);
                            break;
                        case SensorCodes.POWER_PERCENTAGE:
                            ViewHelper.setPowerPercent(receivedBytes);
                            break;
                        default:
                            break;
                    }
                    break; // end of RETRIEVE_REGISTER_CONTENT
                case 19:
                    Log.i("BLEControlActivity", "i0x13:Send a GetLostSensorData - GetRegisterContent!");
                    switch (receivedBytes[1]) {
                        case SensorCodes.MIC:
                            lastLog = "i0x13 :Sensor ID " + receivedBytes[1]
                                    + " Register address " + receivedBytes[2] + " ... ";
                            Log.i("BLEControlActivity", lastLog);
                            break;
                        default:
                            Log.i("BLEControlActivity", "Warning: Unrecognized SensorParameterReport report command!");
                            break;
                    }
                    break;
                case 20:
                    lastLog = "i0x14:Retrieve Transmission - Sensor ID "
                            + receivedBytes[1] + " Transmit mode "
                            + receivedBytes[2];
                    Log.i("BLEControlActivity", lastLog);
                    break;
                case 33: // 0x21
                    lastLog = "i0x21:SetTransmission - Sensor ID " + receivedBytes[1] + " Transmit mode "
                            + receivedBytes[2];
                    Log.i("BLEControlActivity", lastLog);
                    // Acknowledgement of the transmission mode. -128 in mode 0 leads to once mode
                    // for -64 (9), whose own acknowledgement falls to the last branch. 82 turns
                    // the LED on (6) and -96 sends the SpO2 LED step (7). For any other id the
                    // view opens and the data or Wi-Fi step starts right away.
                    if (receivedBytes[1] == SensorCodes.TEMP_HUMI && receivedBytes[2] == 0x00) {
                        sendCommand(9);
                    }else if(receivedBytes[1] == SensorCodes.COLOR){
                        sendCommand(6);
                    }
                    else if(receivedBytes[1] == SensorCodes.SPO2){
                        sendCommand(7);
                    }
                    else{
                        openSpO2View();
                        retrieveSensorData();
                    }
                    break;
                case 34: // 0x22
                    lastLog = "i0x22:StopTransmission - Sensor ID "
                            + receivedBytes[1];
                    Log.i("BLEControlActivity", lastLog);
                    // Streaming stopped, so requestExit will not send stop commands.
                    dataActive = false;
                    break;          
                case 35: // 0x23
                    lastLog = "i0x23:SetregisterContent - Sensor ID " + receivedBytes[1]
                            + " Register[H]:" + receivedBytes[2]
                            + " Register[L]:" + receivedBytes[3];
                    // A register-set acknowledgement continues the chain just as the LED
                    // acknowledgement does.
                    openSpO2View();
                    retrieveSensorData();
                    Log.i("BLEControlActivity", lastLog);
                    break;
                case 49: // 0x31
                    lastLog = "i0x31:Set LED State - LED ID "
                            + receivedBytes[1] + " On/Off "
                            + receivedBytes[2];
                    Log.i("BLEControlActivity", lastLog);
                    switch (receivedBytes[1]) {
                        case 1:
                            break;
                        case 2:
                            break;
                        case 3:
                            // Only LED 3 continues the chain; this is the LED that step 6 turns
                            // on.
                            openSpO2View();
                            retrieveSensorData();
                            break;
                        default:
                            Log.i("BLEControlActivity",
                                    "Warning: Unrecognized SensorParameterReport report command!");
                            break;
                    }//end of receivedBytes[1] switch

                    break;
                    
                case 0x41:
                    lastLog = "i0x41:Set AP SSID "
                            + receivedBytes[1];
                    // SSID acknowledgement: part 1 acknowledged with a second part present leads
                    // to 202; part 2 acknowledged, or no second part, moves on to the password
                    // (203). Any other value sends nothing, leaving the timeout to end the
                    // session.
                    if((receivedBytes[1] == 0x01) && (SensorCodes.ssidPart2 != null)){
                        nextCommand = 202;
                        sendCommand(nextCommand);
                    }else if(receivedBytes[1] == 0x02 || SensorCodes.ssidPart2 == null){
                        nextCommand = 203;
                        sendCommand(nextCommand);
                    }
                    Log.i("BLEControlActivity", lastLog);
                    break;
                    
                case 0x42:
                    lastLog = "i0x42:Set AP PASSWORD "
                            + receivedBytes[1];
                    // The password acknowledgements follow the same rule: second chunk (204) or
                    // server address (205).
                    if((receivedBytes[1] == 0x01) && (SensorCodes.passwordPart2 != null)){
                        nextCommand = 204;
                        sendCommand(nextCommand);
                    }else if(receivedBytes[1] == 0x02 || SensorCodes.passwordPart2 == null){
                        nextCommand = 205;
                        sendCommand(nextCommand);
                    }
                    
                    Log.i("BLEControlActivity", lastLog);
                    break;
                    
                case 0x43:
                    lastLog = "i0x43:Set Device IP:" + receivedBytes[1] + "." + receivedBytes[2]
                            + "." + receivedBytes[3] + "." + receivedBytes[4]
                            + " MAC:" +  receivedBytes[5] + ":" +  receivedBytes[6]
                            + ":" +  receivedBytes[7] + ":" +  receivedBytes[8]
                            + ":" +  receivedBytes[9] + ":" +  receivedBytes[10];
                    // The device reports its IP and MAC after the server address, and the TCP-on
                    // step (206) follows.
                    nextCommand = 206;
                    sendCommand(nextCommand);
                    Log.i("BLEControlActivity", lastLog);
                    break;
                    
                case 0x44:
                    lastLog = "i0x44:Set TCP Connection: " + receivedBytes[1] + " device:" + deviceCount;
                    Log.i("BLEControlActivity", lastLog);
                    // The TCP acknowledgement completes this device. requestExit sees deviceData
                    // starting with "44", keeps the device and calls switchConnectMode for the
                    // next one.
                    requestExit();
                    break;
                    
                default:
                    // An unknown reply within the first two, before the list is handled, resends
                    // the firmware query when no version is known, and the list query otherwise.
                    if(responseCount <= 2 && (sensorId == 0)) {
                        if(firmwareVersion[0] == 0){
                            sendCommand(0);
                        }
                        else
                            sendCommand(2);
                    }
                    Log.w("BLEControlActivity", "Warning:Incorrect output command format! " + deviceData);
                    break;
            }
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException e) {
			// Short packets are dropped here; any state the branch changed before the failing
			// index stays changed.
			Log.w("BLEControlActivity", "Warning:Incomplete response packet! " + deviceData);
		}

	}	
    

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 1 comes from connectBle's device list. A pick returning no data or extras
        // throws, and the activity finishes.
        switch (requestCode) {
        case 1:
            try {
                deviceAddress = data.getExtras().getString(
                        BLEListActivity.EXTRA_DEVICE_ADDRESS);
                connectBle();
                Log.e("BLEControlActivity", "REQUEST_CONNECT_DEVICE ");
            } catch (Exception e) {
                finish();
                Log.e("BLEControlActivity", "BLE connect error: " + e);
            }
            break;
        default:
            break;
        }
    }


}
