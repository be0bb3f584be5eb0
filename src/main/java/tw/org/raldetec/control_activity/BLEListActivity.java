/*
 * Lists nearby BLE devices whose names start with "Mor" and opens the control screen for the one
 * the user picks. On resume it makes sure Bluetooth is on, then checks the location permission
 * and, on Android 6.0 and later, the system location service before scanning. API 23 and later
 * scans through BluetoothLeScanner with scanCallback; older versions use
 * BluetoothAdapter.startLeScan with leScanCallback, and setScanning picks the matching pair. The
 * static initializing flag blocks onResume from starting a second check while a permission request
 * or the location dialog is pending. Both callbacks post found devices to the UI thread as
 * "name\naddress" rows, which the item click splits again to build the Intent.
 */
package tw.org.raldetec.control_activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tw.org.raldetec.base.BaseExitActivity;
import tw.org.raldetec.display.ScreenMetrics;
import tw.org.raldetec.common.ViewHelper;
import tw.org.raldetec.morsensor_split_spo2.R;

public class BLEListActivity extends Activity {

    public static Activity currentActivity;
    /**
     * Keys under which the chosen address and name travel on the Intent to BLEControlActivity.
     */
    public static String EXTRA_DEVICE_ADDRESS = "Device_Address";
    public static String EXTRA_DEVICE_NAME = "Device_Name";

    ImageView backgroundView;
    ImageView logoView;
    /**
     * True while a permission request or the location dialog is pending; onResume skips
     * checkPermissionsAndScan while it is set. Being static, it is shared by every instance of
     * this screen.
     */
    static boolean initializing = false;

    ArrayAdapter<String> deviceAdapter;
    LocationManager locationManager;
    /**
     * Lets onPause and the item click stop only a scan that is actually running.
     */
    private boolean scanning;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;
    private ScanSettings scanSettings;
    private List<ScanFilter> scanFilters;

    private Context context;

    /**
     * BLE Scan Callback class
     */
    private ScanCallback scanCallback = new ScanCallback() {

        // Devices already added to the list
        ArrayList<BluetoothDevice> foundDevices = new ArrayList<>();

        // Batched scan results are delivered by callback.onBatchScanResult(List) in case of using
        // ScanSettings with setReportDelay(long) greater than 0.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Only logs; scanSettings sets no report delay, so results arrive one at a time
            // through onScanResult instead.
            for (ScanResult result : results) {
                Log.i("ScanResult - Results", result.toString());
            }
        }

        // Callback used to notify scan failures.
        @Override
        public void onScanFailed(int errorCode) {
            Log.e("Scan Failed", "Error Code: " + errorCode);
        }

        // Lists each new device whose name starts with "Mor".
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            Log.i("callbackType", String.valueOf(callbackType));
            Log.i("result", result.toString());

            // Scan callbacks can arrive off the main thread, while the adapter may only be changed
            // on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Example: "MorSensor" passes (nine characters, prefix "Mor"), "Mor" alone
                    // fails the length test and a null name is skipped. The list matches devices
                    // by address and lives as long as this Activity, so a restarted scan does not
                    // add a device twice.
                    if (!foundDevices.contains(result.getDevice()) &&
                            result.getDevice().getName() != null &&
                            result.getDevice().getName().length() > 3 &&
                            result.getDevice().getName().substring(0, 3).equals("Mor")) {
                        foundDevices.add(result.getDevice());
                        deviceAdapter.add(result.getDevice().getName() + "\n" + result.getDevice().getAddress());
                        deviceAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

    };

    /**
     * Bluetooth Adapter LeScan callback
     */
    private LeScanCallback leScanCallback = new LeScanCallback() {

        // Separate de-duplication list for the pre-API-23 scan path; the name filter is the same
        // as in scanCallback.
        ArrayList<BluetoothDevice> foundDevices = new ArrayList<>();

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("onLeScan", device.toString());
                    if (!foundDevices.contains(device) && device.getName() != null && device.getName().length() > 3 && device.getName().substring(0, 3).equals("Mor")) {
                        foundDevices.add(device);
                        deviceAdapter.add(device.getName() + "\n" + device.getAddress());
                        deviceAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    //respond to request of enabling bluetooth
    private int requestCodeBluetooth = 1;

    /**
     * Item OnClick event
     */
    private OnItemClickListener itemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Each item is the device name and its address on the next line
            String info = ((TextView) view).getText().toString();
            // Other rows are expected to hold the newline added by the scan callbacks, which
            // separates name from address.
            if (!info.equals("No devices found")) {
                // Example: "MorSensor\n00:11:22:33:44:55" splits into the name "MorSensor" and a
                // 17-character address, which passes the length check; shorter addresses are
                // ignored without a message.
                String deviceName = info.substring(0, info.indexOf("\n"));
                String address = info.substring(info.indexOf("\n") + 1);
                //Make sure selected the MorSensor we need
                if (!deviceName.equals("MorSensor")) {
                    Toast.makeText(currentActivity, "請選擇MorSensor Device!", Toast.LENGTH_SHORT).show();
                } else if (address.length() >= 17) {

                    // Stop scanning because we're about to connect
                    if (scanning) setScanning(false);
                    // Create the Intent and include the MAC address
                    Intent intent = new Intent(currentActivity, BLEControlActivity.class);
                    // The address is the text after the newline, exactly as the scan callbacks
                    // formatted it.
                    intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
                    intent.putExtra(EXTRA_DEVICE_NAME, deviceName);
                    Log.e("BLEListActivity", "Address:" + address);
                    // Open the control screen and finish this Activity
                    startActivity(intent);
                    // Finishing removes this list from the back stack, so backing out of the
                    // control screen does not return to it.
                    finish();
                }
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 0 is the request code given to requestPermissions in checkPermissionsAndScan.
        if (requestCode == 0) {
            // The two arrays are parallel: grantResults[i] is the answer for permissions[i].
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                Log.e("BLEListActivity", "Ver.SDK:" + Build.VERSION.SDK_INT + " permission:" + permission + " grantResult:" + grantResult);
                //此App需要取得ACCESS_COARSE_LOCATION的權限
                if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    //Manifest.permission.ACCESS_COARSE_LOCATION權限-允許開啟
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {

                        //Android系統的定位服務已開啟
                        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            Log.e("BLEListActivity", "Ver.SDK:" + Build.VERSION.SDK_INT + " 允許開啟'App定位權限'，'系統定位權限'已開啟，開始掃描。");
                            // Cleared only on the path that starts scanning; if location is off,
                            // the flag stays set until the location dialog is answered or
                            // cancelled.
                            initializing = false;
                            setScanning(true);
                            showDiscoveryUi();
                        }
                        //定位服務未開啟，跳出彈顯視窗，並導向Settings頁面，要求開啟定位服務
                        else {
                            buildLocationDialog().show();
                            Log.e("BLEListActivity", "Ver.SDK:" + Build.VERSION.SDK_INT + " 允許開啟'App定位權限'，並要求開啟'系統定位權限'。");
                        }
                    }
                    //Manifest.permission.ACCESS_COARSE_LOCATION權限-不允許開啟
                    else {
                        Log.e("BLEListActivity", "Ver.SDK:" + Build.VERSION.SDK_INT + " 不允許開啟'App定位權限'，關閉App。");
                        BaseExitActivity.logExitFinal();
                        // Denying the permission closes this screen without scanning.
                        finish();
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("BLEListActivity", "-- BLEListActivity --");

        // Must precede setContentView; it enables the title-bar spinner that showDiscoveryUi turns
        // on.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_ble_list);
        currentActivity = this;
        context = this;

        backgroundView = (ImageView) findViewById(R.id.img_bg);
        logoView = (ImageView) findViewById(R.id.imgLogo);
        ViewHelper.loadImage(context,logoView, R.drawable.scan_main);
        ScreenMetrics.measure(currentActivity);
        int width = ScreenMetrics.width;
        int height = ScreenMetrics.height;
        // Keeps the logo at a 502:1080 height-to-width ratio: width 720 gives 502*720/1080 =
        // 361440/1080 = 334 after integer division; multiplying first keeps the precision.
        logoView.getLayoutParams().height = 502 * width / 1080;

        deviceAdapter = new ArrayAdapter<>(this, R.layout.device_name);
        ListView deviceList = (ListView) findViewById(R.id.new_devices);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(itemClickListener);

        // Use this check to determine whether BLE is supported on the device. Then you can
        // selectively disable BLE-related features.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // finish() does not return from onCreate, so the adapter lookup below still runs.
            Toast.makeText(this, "BLE Not Supported", Toast.LENGTH_SHORT).show();
            finish();
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on a device without Bluetooth; onResume treats null the same as
        // a disabled adapter.
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // drop the image references and swap in an empty layout so they can be released
        initializing = false;
        logoView = null;
        setContentView(R.layout.activity_null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the scan while the screen is hidden; the next onResume starts a new one through
        // checkPermissionsAndScan.
        if (scanning) {
            setScanning(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog requesting user permission to enable Bluetooth.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The user's answer comes back to onActivityResult under requestCodeBluetooth.
            startActivityForResult(enableBtIntent, requestCodeBluetooth);
        }else if(!initializing){
            // Runs every time the screen returns to the foreground with Bluetooth on, including
            // after the user comes back from the location settings page.
            checkPermissionsAndScan();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == requestCodeBluetooth) {
            //藍芽已開啟，開始搜尋BLE Device。
            if(resultCode == Activity.RESULT_OK){
                Log.e("BLEListActivity", "Ver.SDK:" + Build.VERSION.SDK_INT + " 藍芽已開啟！");
                // With Bluetooth now on, continues with the permission and location checks before
                // scanning.
                checkPermissionsAndScan();

            }
            //未開啟藍芽，關閉App。
            else if(resultCode == Activity.RESULT_CANCELED) {
                Log.e("BLEListActivity", "Ver.SDK:" + Build.VERSION.SDK_INT + " 藍芽未開啟，關閉App！");
                Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_LONG).show();

                // The early return skips the call to super.
                BaseExitActivity.logExitFinal();
                finish();
                return;
            }
        }
        // Any other request code, and any result code other than OK or CANCELED, ends up here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 1.app的定位服務權限是否被允許開啟，若無開啟，直接向使用者要求開啟。
     * 2.系統的定位服務權限是否被允許開啟，若無開啟，則向使用者要求開啟定位服務。
     * 3.兩種定位服務皆開啟 ，才允許App進行BLE Device Scan的動作。
     */
    //if Android OS version is lower than 6.0(Marshmallow), users do not need to request the run-time permission from the setting
    private void checkPermissionsAndScan(){
        // Set before any async step, then cleared once scanning starts or the settings dialog
        // is answered or dismissed. If the permission is denied, the screen closes.
        initializing = true;
        // API 23 and later need the runtime location permission and the system location service
        // before a BLE scan.
        if (Build.VERSION.SDK_INT >= 23){
            Log.e("BLEListActivity", "Ver.SDK:" + Build.VERSION.SDK_INT + " Ver.SDK >= 23，開始要求'App定位權限'及'系統定位權限'！");

            // Android Location Manager
            locationManager = (LocationManager) getSystemService(Service.LOCATION_SERVICE);

            //initialize scanner
            initScanner();

            //取得ACCESS_COARSE_LOCATION權限
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                // The answer arrives in onRequestPermissionsResult with request code 0;
                // initializing stays true until then.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);

                //the return value is not used
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS);
                Log.e("BLEListActivity", "Ver.SDK:" + Build.VERSION.SDK_INT + " 要求取得'App定位權限'。");
            }
            //已取得ACCESS_COARSE_LOCATION權限
            else{
                //定位服務已開啟
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    // Permission is already granted and location is on, so scanning starts without
                    // waiting for any dialog.
                    setScanning(true);
                    showDiscoveryUi();
                    initializing = false;
                    Log.e("BLEListActivity", "Ver.SDK:" + Build.VERSION.SDK_INT + " '系統定位權限'已開啟，開始掃描。");
                }
                //定位服務未開啟
                else{
                    buildLocationDialog().show();
                    Log.e("BLEListActivity", "Ver.SDK:" + Build.VERSION.SDK_INT + " 要求取得'系統定位權限'。");
                }
            }
        }
        //below 6.0(Marshmallow) no run-time permission is needed.
        //To start scan
        else {
            Log.e("BLEListActivity", "Ver.SDK:" + Build.VERSION.SDK_INT + " Ver.SDK < 23，開始掃描！");
            initializing = false;
            // This path never calls initScanner, which is why setScanning uses the
            // BluetoothAdapter scan below API 23.
            setScanning(true);
            showDiscoveryUi();
        }
    }

    /**
     * Start or stop a scan
     *
     * @param enable 1.true: Start to scan
     *               2.false: Stop the scan
     */
    @SuppressLint("NewApi")
    private void setScanning(boolean enable) {
        // Precondition on API 23 and later: initScanner must have run, since leScanner is set only
        // there; checkPermissionsAndScan ensures this before the first start.
        if (enable) {

            //start scanning
            if (Build.VERSION.SDK_INT < 23) {
                bluetoothAdapter.startLeScan(leScanCallback);
            } else {
                // The filter list is empty, so the scanner reports every device and the name
                // filtering happens in scanCallback.
                leScanner.startScan(scanFilters, scanSettings, scanCallback);
            }
            scanning = true;

        } else {
            //stop scanning
            if (Build.VERSION.SDK_INT < 23) {
                bluetoothAdapter.stopLeScan(leScanCallback);
            } else {
                leScanner.stopScan(scanCallback);
            }
            scanning = false;
        }
    }

    //initialize scanner
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initScanner() {
        leScanner = bluetoothAdapter.getBluetoothLeScanner();
        // Low-latency mode scans at the highest duty cycle, giving the fastest results at the
        // highest power cost.
        scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanFilters = new ArrayList<>();
    }


    /*取得ACCESS_COARSE_LOCATION權限，需同時開啟系統定位權限*/
    private AlertDialog buildLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("請開啟'定位服務'來搜尋 BLE device.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                BLEListActivity.this.startActivity(intent);
                // Clearing the guard lets the next onResume, when the user returns from the
                // settings page, run the checks again and start scanning if location is now on.
                initializing = false;
            }
        });
        // Dismissed with back or outside: the next onResume checks again.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling also clears the guard, so the check is repeated the next time the
                // screen resumes.
                initializing = false;
            }
        });
        return builder.create();
    }

    /**
     * Show that device discovery is running
     */
    private void showDiscoveryUi() {
        Log.d("BLEListActivity", "doDiscovery()");

        // start the progress bar
        setProgressBarIndeterminateVisibility(true);
        // change the title
        setTitle(R.string.scanning);
        // find and show new devices title
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
    }


}
