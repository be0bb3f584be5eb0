/*
 * Scans for Bluetooth LE devices whose names begin with Mor and lets the user pick one. It also
 * collects a Wi-Fi SSID, a password, a server IPv4 address and a port, then starts
 * WiFiControlActivity and closes. On each resume it asks for Bluetooth to be enabled (request code
 * 3), and onActivityResult passes to checkLocationPermission, which may ask for location
 * permission (request code 0) or show a location-settings dialog before setScanning(true) starts
 * the scan. The connect button stores encoded SSID and password packets, IP bytes and port bytes
 * in static SensorCodes fields, and passes the device names and addresses as intent extras. Field
 * text is kept in private files named after each field, restored on resume and saved on connect
 * and on destroy.
 */
package tw.org.raldetec.control_activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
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
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tw.org.raldetec.base.BaseExitActivity;
import tw.org.raldetec.display.ScreenMetrics;
import tw.org.raldetec.common.SensorCodes;
import tw.org.raldetec.common.ViewHelper;
import tw.org.raldetec.morsensor_split_spo2.R;

public class WIFIListActivity extends Activity {
    /**
     * Extra keys under which the connect handler puts ArrayList<String> values, names and
     * addresses in matching order.
     */
    public static String EXTRA_DEVICE_NAME = "Device_Name";
    public static String EXTRA_DEVICE_ADDRESS = "Device_Address";

    /**
     * Each row holds "name\naddress"; the connect handler splits on the newline to get both parts
     * back.
     */
    ArrayAdapter<String> deviceAdapter;
    /**
     * Filled only when connect is pressed, one entry per selected row, so index i in both lists
     * refers to the same device.
     */
    ArrayList<String> pairedNames, pairedAddresses;
    ArrayList<Short> pairedIndexes;
    /**
     * Server address octets and the port's high and low bytes, copied into SensorCodes before the
     * next activity starts.
     */
    byte ip1,ip2,ip3,ip4,port1,port2;
    ImageButton connectButton;
    /**
     * Set in onCreate; the click handlers use it for toasts, for the intent's context and to
     * finish.
     */
    public static Activity appActivity;
    /**
     * First and second packet parts for SSID and password; the second parts stay null unless the
     * text is longer than 18 characters.
     */
    short[] ssidBytes, passwordBytes;
    short[] ssidBytes2=null,passwordBytes2=null;
    ImageView mainImage, keyChoiceImage, keyImage;
    ListView deviceList;
    EditText ssidField, passwordField, ip1Field, ip2Field, ip3Field, ip4Field, portField;
    private Context context;
    boolean locationRequested = false;
    LocationManager locationManager;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * True between setScanning(true) and setScanning(false); onPause stops the scan only when it
     * is set.
     */
    private boolean scanning;
    private BluetoothLeScanner leScanner;
    private List<ScanFilter> scanFilters;
    private ScanSettings scanSettings;
    
    /**
     * Adapter positions of checked rows; the item click listener keeps this to at most one entry.
     */
    ArrayList<Short> selectedIndexes;
    /**
     * Scan callback used on API 23 and above; its own foundDevices list drops repeat
     * advertisements from the same device.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        private ArrayList<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();

        @Override
        public void onScanFailed(int errorCode) {
            Log.e("Scan Failed", "Error Code: " + errorCode);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                Log.i("ScanResult - Results", result.toString());
            }
        }

        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            Log.i("callbackType", String.valueOf(callbackType));
            Log.i("result", result.toString());
            // Scan results may arrive off the main thread, so the adapter is changed only inside
            // runOnUiThread.
            runOnUiThread(new Runnable() {
                public void run() {
                    // A device is listed once, and only when it has a name longer than three
                    // characters whose first three are Mor; a name of exactly "Mor" is skipped.
                    if (!foundDevices.contains(result.getDevice())) {
                        if (result.getDevice().getName()!=null) {
                            if (result.getDevice().getName().length() > 3) {
                                if (result.getDevice().getName().substring(0, 3).equals("Mor")) {
                                    foundDevices.add(result.getDevice());
                                    deviceAdapter.add(result.getDevice().getName() + "\n" + result.getDevice().getAddress());
                                    deviceAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Legacy callback for startLeScan below API 23, with the same name rule and its own duplicate
     * list separate from scanCallback's.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        private ArrayList<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Log.i("onLeScan", device.toString());
                    if (!foundDevices.contains(device)) {
                        if (device.getName()!=null) {
                            if (device.getName().length()>3) {
                                if (device.getName().substring(0,3).equals("Mor")) {
                                    foundDevices.add(device);
                                    deviceAdapter.add(device.getName() + "\n" + device.getAddress());
                                    deviceAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Request code 3 is the enable-Bluetooth request from onResume; OK continues to the location
     * check and a cancel exits the app, while other result codes do nothing.
     */
    @Override
    public void onActivityResult(int requestCode,int resultCode,
                                 Intent data){
        switch (requestCode){
            case 3:
                if (resultCode==RESULT_OK){
                    Log.e("WIFIListActivity","Ver.SDK:"+ Build.VERSION.SDK_INT+" 藍芽已開啟！");
                    checkLocationPermission();
                }else if (resultCode==RESULT_CANCELED){
                    Log.e("WIFIListActivity","Ver.SDK:"+ Build.VERSION.SDK_INT+" 藍芽未開啟，關閉App！");
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_LONG).show();
                    BaseExitActivity.logExitFinal();
                    finish();
                }
                break;
        }
    }
    /**
     * Runs the location step and ends in one of three outcomes: a permission request, the location
     * dialog, or a started scan.
     */
    private void checkLocationPermission(){

        // locationRequested stops onResume from running this flow again while a permission request
        // or settings dialog is still pending. Every path that starts scanning clears it. The flag
        // stays set while the permission dialog or the location dialog is open; answering or
        // dismissing the location dialog clears it.
        locationRequested = true;
        if (Build.VERSION.SDK_INT >=23) {
            Log.e("WIFIListActivity","Ver.SDK:"+ Build.VERSION.SDK_INT+" Ver.SDK >= 23，開始要求'App定位權限'及'系統定位權限'！");
            locationManager =
                    (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

            // initScanner must run before setScanning(true) on API 23 and above, because that path
            // calls leScanner.startScan.
            initScanner();

            // When permission is missing the flow resumes in onRequestPermissionsResult with
            // request code 0.
            if (ContextCompat.checkSelfPermission(this,"android.permission.ACCESS_COARSE_LOCATION")!=
                    PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(this,new String[]{"android.permission.ACCESS_COARSE_LOCATION"},0);
                ActivityCompat.shouldShowRequestPermissionRationale(
                        this,"android.permission.READ_CONTACTS");
                Log.e("WIFIListActivity","Ver.SDK:"+ Build.VERSION.SDK_INT+" 要求取得'App定位權限'。");
            } else if (locationManager.isProviderEnabled(
                    LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(
                            LocationManager.NETWORK_PROVIDER )){

                // Location services already on, so scanning starts and the pending flag is
                // cleared.
                setScanning(true);
                locationRequested = false;
                Log.e("WIFIListActivity","Ver.SDK:"+ Build.VERSION.SDK_INT+" '系統定位權限'已開啟，開始掃描。");
            } else {

                // Location permission is granted but GPS and network location are both off; the
                // flag stays set until the dialog is answered or dismissed.
                AlertDialog alertDialog = buildLocationDialog();
                alertDialog.show();
                Log.e("WIFIListActivity","Ver.SDK:"+ Build.VERSION.SDK_INT+" 要求取得'系統定位權限'。");
            }
        } else {

            // Below API 23 there is no runtime permission, and setScanning uses the legacy
            // startLeScan, which needs no leScanner.
            Log.e("WIFIListActivity","Ver.SDK:"+ Build.VERSION.SDK_INT+" Ver.SDK < 23，開始掃描！");
            locationRequested = false;
            setScanning(true);
        }
    }
    /**
     * Acts only on the coarse location entry for request code 0. A denial exits the app; a grant
     * repeats the provider check from checkLocationPermission. If the arrays are empty the loop
     * does nothing and locationRequested stays true.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,
                permissions, grantResults);
        if (requestCode == 0) {
            for (int i = 0; i< permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                Log.e("WIFIListActivity","Ver.SDK:"+ Build.VERSION.SDK_INT+" permission:"+permission+" grantResult:"+grantResult);
                if (permission.equals( "android.permission.ACCESS_COARSE_LOCATION")) {
                    if (grantResult==PackageManager.PERMISSION_GRANTED){
                        if (locationManager.isProviderEnabled(
                                LocationManager.GPS_PROVIDER) ||
                                locationManager.isProviderEnabled(
                                        LocationManager.NETWORK_PROVIDER)) {

                            Log.e("WIFIListActivity","Ver.SDK:"+ Build.VERSION.SDK_INT+" 允許開啟'App定位權限'，'系統定位權限'已開啟，開始掃描。");
                            locationRequested = false;
                            setScanning(true);
                        } else {

                            AlertDialog alertDialog = buildLocationDialog();
                            alertDialog.show();
                            Log.e("WIFIListActivity","Ver.SDK:"+ Build.VERSION.SDK_INT+" 允許開啟'App定位權限'，並要求開啟'系統定位權限'。");
                        }
                    } else {
                        Log.e("WIFIListActivity","Ver.SDK:"+ Build.VERSION.SDK_INT+" 不允許開啟'App定位權限'，關閉App。");
                        BaseExitActivity.logExitFinal();
                        finish();
                    }
                }
            }
        }
    }

    /**
     * Runs on every return to the screen, so the Bluetooth and location checks repeat after the
     * settings screen or the enable prompt closes. A null adapter is treated the same as a
     * disabled one.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.e("WIFIListActivity", "-- onResume --");
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()){
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),3);
        } else {
            if (!locationRequested) {

                checkLocationPermission();
            }
        }
        // One try block covers every field, so the first missing file, for example on first
        // launch, skips the restores after it.
        try{
            restoreField(ssidField,"SSID");
            restoreField(passwordField,"Password");

            restoreField(ip1Field,"IP 1");
            restoreField(ip2Field,"IP 2");
            restoreField(ip3Field,"IP 3");
            restoreField(ip4Field,"IP 4");
            restoreField(portField,"Port");
        }catch(IOException e){
            Log.e("WIFIListActivity","getParameter:"+e.toString());}
        // get ip address
        Log.e("WIFIListActivity","Local Ip Address:"+showWifiInfo());
    }

    /**
     * Stops any running scan; onResume starts it again through checkLocationPermission.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // onResume starts the scan again.
        if (scanning) {
            setScanning(false);
        }
    }

    /**
     * Saves the field text, stops scanning and releases scan objects. The scan is stopped before
     * scanCallback is nulled, because stopScan needs the same callback object that started it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("WIFIListActivity", "-- onDestroy --");
        try{
            saveField(ssidField,"SSID");
            saveField(passwordField,"Password");

            saveField(ip1Field,"IP 1");
            saveField(ip2Field,"IP 2");
            saveField(ip3Field,"IP 3");
            saveField(ip4Field,"IP 4");
            saveField(portField,"Port");
        }catch(IOException e){
            Log.e("WIFIListActivity","getParameter:"+e.toString());}
        locationRequested = false;
        // On API 23 and above this is skipped silently if leScanner was never set, because
        // setScanning checks for null.
        setScanning(false);
        if (null != bluetoothAdapter) {
            bluetoothAdapter.cancelDiscovery();
            scanCallback = null;
            leScanner = null;
        }
        deviceAdapter.clear();

        mainImage = null;

        keyImage = null;

        keyChoiceImage = null;
        // Replaces the layout so the views of this screen are no longer shown.
        setContentView(R.layout.activity_null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("WIFIListActivity", "-- onCreate --");
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_wifi_list);
        WIFIListActivity.appActivity = this;
        context = this;
        ScreenMetrics.init(appActivity);

        keyChoiceImage = (ImageView) findViewById(R.id.imgKeyChoice);
        mainImage = (ImageView) findViewById(R.id.imgMain);
        keyImage = (ImageView) findViewById(R.id.imgKey);
        ssidField = (EditText) findViewById(R.id.ed_SSID);
        passwordField = (EditText) findViewById(R.id.ed_PWD);
        ip1Field = (EditText) findViewById(R.id.ed_IP1);
        ip2Field = (EditText) findViewById(R.id.ed_IP2);
        ip3Field = (EditText) findViewById(R.id.ed_IP3);
        ip4Field = (EditText) findViewById(R.id.ed_IP4);
        portField = (EditText) findViewById(R.id.ed_Port);

        ViewHelper.loadImage(
                appActivity,
                keyChoiceImage,
                R.drawable.wifi_enter_choice
        );
        ViewHelper.loadImage(
                appActivity,
                keyImage,
                R.drawable.wifi_enter_key
        );

        // Rows use the device_name_select layout; the click listener expects a CheckedTextView
        // with id check1 in each row.
        deviceAdapter = new ArrayAdapter<String>(this, R.layout.device_name_select);

        // finish() does not return from onCreate, so the setup below still runs before the
        // activity closes.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "BLE Not Supported", Toast.LENGTH_SHORT).show();
            finish();
        }
        BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        selectedIndexes = new ArrayList<Short>();
        pairedNames = new ArrayList<String>();
        pairedAddresses = new ArrayList<String>();
        selectedIndexes.clear();
        pairedNames.clear();
        pairedAddresses.clear();

        //Find and set up the ListView for newly discovered devices
        deviceList = (ListView) findViewById(R.id.new_devices);
        deviceList.setAdapter(deviceAdapter);

        // If one row is already selected and an unchecked row is tapped, it shows a toast and
        // leaves that row unchecked. For example, tapping row 2 selects it as [2]; tapping row 5
        // is refused and then finds nothing to remove; tapping row 2 again unchecks it and empties
        // the list.
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                                    int index,
                                    long id) {
                CheckedTextView checkBox = (CheckedTextView) v.findViewById(R.id.check1);
                Log.e("WIFIListActivity", "listShow_new.size():" + selectedIndexes.size());
                if ((selectedIndexes.size() >= 1) && !checkBox.isChecked()) {
                    Toast.makeText(WIFIListActivity.this, "最多僅可選取1個!", Toast.LENGTH_SHORT).show();
                } else {
                    checkBox.setChecked(!checkBox.isChecked());
                }

                if (checkBox.isChecked()) {
                    selectedIndexes.add((short) index);
                } else {
                    for (int j = 0; j < selectedIndexes.size(); j++){
                        if (index == selectedIndexes.get(j)) {
                            selectedIndexes.remove(j);
                        }
                    }
                }
            }
        });

        connectButton = (ImageButton) findViewById(R.id.imgbtn_connect);
        connectButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Any exception thrown by this check is handled the same way as an empty
                // selection.
                try{
                    if (selectedIndexes.size()==0 && pairedIndexes.size()==0) {
                        Toast.makeText(appActivity,"請選擇欲連結之MorSensor！",Toast.LENGTH_LONG).show();
                        return;
                    }
                } catch (Exception e) {
                    Toast.makeText(appActivity,"請選擇欲連結之MorSensor！",Toast.LENGTH_LONG).show();
                    return;
                }

                // The scan is stopped before leaving, so no results reach the adapter after its
                // rows are read.
                setScanning(false);

                // Splits each selected row at the newline: part 0 is the name and part 1 is the
                // address.
                for (int i = 0; i < selectedIndexes.size(); i++) {
                    pairedNames.add((deviceAdapter.getItem(selectedIndexes.get(i))).split("\n")[0]);
                    pairedAddresses.add((deviceAdapter.getItem(selectedIndexes.get(i))).split("\n")[1]);
                    Log.e("WIFIListActivity", "mPairedName:" + (deviceAdapter.getItem(selectedIndexes.get(i))).split("\n")[0] +
                            " mPairedAddress:" + (deviceAdapter.getItem(selectedIndexes.get(i))).split("\n")[1]);
                }

                // Tag 0x41 marks SSID packets and 0x42 marks password packets; the first argument
                // selects part 1 or part 2, and part 2 is built only when the text is longer than
                // 18 characters.
                ssidBytes = ViewHelper.buildPacket(1, ssidField.getText().toString(), (byte) 0x41);
                if (ssidField.length()>18) {
                    ssidBytes2 = ViewHelper.buildPacket(2, ssidField.getText().toString(), (byte) 0x41);
                }
                passwordBytes = ViewHelper.buildPacket(1, passwordField.getText().toString(), (byte) 0x42);
                if (passwordField.length()>18) {
                    passwordBytes2 = ViewHelper.buildPacket(2, passwordField.getText().toString(), (byte) 0x42);
                }
                // Each octet is parsed as a short and then cast to a byte, so values 128..255
                // become negative bytes with the same low 8 bits. For example, "192" is stored as
                // (byte)0xC0, which reads as -64. Empty or non-numeric text asks for the fields
                // again.
                try {
                    ip1  = (byte)Short.parseShort(ip1Field.getText().toString());
                    ip2  = (byte)Short.parseShort(ip2Field.getText().toString());
                    ip3  = (byte)Short.parseShort(ip3Field.getText().toString());
                    ip4  = (byte)Short.parseShort(ip4Field.getText().toString());
                    // The port is split big-endian into a high byte and a low byte. For example,
                    // 8080 = 0x1F90 gives port1 = 0x1F and port2 = 0x90.
                    port1 = (byte)((Integer.parseInt(portField.getText().toString())>>8)&0xff);
                    port2 = (byte)(Integer.parseInt(portField.getText().toString())&0xff);
                } catch (NumberFormatException e) {
                    Toast.makeText(appActivity,"請輸入IP及Port！",Toast.LENGTH_LONG).show();
                    // The next press lists the selected devices again.
                    pairedNames.clear();
                    pairedAddresses.clear();
                    return;
                }

                // Only names and addresses go in the intent; the packet and address bytes reach
                // WiFiControlActivity through the static SensorCodes fields, which are set before
                // startActivity.
                Intent intent = new Intent(appActivity, WiFiControlActivity.class);
                intent.putExtra(EXTRA_DEVICE_NAME, pairedNames);
                intent.putExtra(EXTRA_DEVICE_ADDRESS, pairedAddresses);

                SensorCodes.ssidPart1 = ssidBytes;
                SensorCodes.ssidPart2 = ssidBytes2;
                SensorCodes.passwordPart1 = passwordBytes;
                SensorCodes.passwordPart2 = passwordBytes2;
                SensorCodes.serverIp1 = ip1;
                SensorCodes.serverIp2 = ip2;
                SensorCodes.serverIp3 = ip3;
                SensorCodes.serverIp4 = ip4;
                SensorCodes.serverPortHigh = port1;
                SensorCodes.serverPortLow = port2;
                startActivity(intent);

                // Saved here as well as in onDestroy, so the values are on disk even if this
                // screen closes without onDestroy running.
                try{
                    saveField(ssidField,"SSID");
                    saveField(passwordField,"Password");

                    saveField(ip1Field,"IP 1");
                    saveField(ip2Field,"IP 2");
                    saveField(ip3Field,"IP 3");
                    saveField(ip4Field,"IP 4");
                    saveField(portField,"Port");
                }catch(IOException e){
                    Log.e("WIFIListActivity","getParameter:"+e.toString());}

                Log.e("WIFIListActivity","List Send to Control" +
                        "\nDevice_name:" + pairedNames +
                        "　Device Address:" + pairedAddresses +
                        "　ssid:" + ssidBytes +
                        "　ssid2:" + ssidBytes2 +
                        "　pwd:" + passwordBytes +
                        "　pwd2:" + passwordBytes2 +
                        "　ip1:" + ip1 +
                        "　ip2:" + ip2 +
                        "　ip3:" + ip3 +
                        "　ip4:" + ip4+
                        "　port1:" + port1+
                        "　port2:" + port2);
                // Close the activity
                appActivity.finish();
            }
        });
    }

    /**
     * OK opens the system location settings and clears the flag, so the next onResume runs
     * checkLocationPermission again and can start scanning once a provider is on. Back or a touch
     * outside clears the flag through the cancel listener.
     */
    private AlertDialog buildLocationDialog(){
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage("請開啟'定位服務'來搜尋 BLE device.");
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        locationRequested = false;
                    }
                });
        builder.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        locationRequested = false;
                    }
                });
        return builder.create();
    }

    /**
     * This reads the whole private file into the view. available() sizes the buffer. For a short
     * local file one read normally fills it, and readCount holds the byte count of the last read.
     */
    private void restoreField(TextView tv, String fname) throws IOException{
        // openFileInput throws FileNotFoundException when the field has never been saved; the
        // caller catches it as an IOException.
        FileInputStream fis=openFileInput(fname);

        byte[] buffer=new byte[fis.available()];
        int readCount = 0;
        while(fis.available()>0){
            readCount=fis.read(buffer);
        }
        // An empty file gives a zero-length buffer, the loop never runs, readCount stays 0 and the
        // view is set to an empty string.
        String text = new String(buffer,0,readCount);
        tv.setText(text);
        fis.close();

    }
    /**
     * Writes the text with the platform default charset; restoreField decodes with the same
     * default, so the text reads back unchanged.
     */
    private void saveField(TextView tv, String fname) throws IOException
    {
        String text = tv.getText().toString();
        //MODE_PRIVATE 覆蓋寫入
        FileOutputStream fos=openFileOutput(fname, Activity.MODE_PRIVATE);
        fos.write(text.getBytes());
        fos.close();
    }

    /**
     * Picks the same API branch as checkLocationPermission, so below 23 the legacy callback is
     * used and from 23 the leScanner set by initScanner. On stop, a null leScanner skips the call,
     * and the flag is cleared either way.
     */
    private void setScanning(boolean flag) {
        if (flag){
            if (Build.VERSION.SDK_INT < 23) {
                bluetoothAdapter.startLeScan(leScanCallback);
            } else {
                leScanner.startScan(scanFilters, scanSettings, scanCallback);
            }
            scanning = true;
        } else {
            if (Build.VERSION.SDK_INT < 23 ) {
                bluetoothAdapter.stopLeScan(leScanCallback);
            } else if (leScanner != null) {
                leScanner.stopScan(scanCallback);
            }
            scanning = false;
        }
    }
    /**
     * An empty filter list lets every advertisement through; matching by name happens in the
     * callbacks. Low-latency mode scans at the highest duty cycle.
     */
    private void initScanner(){
        leScanner = bluetoothAdapter.getBluetoothLeScanner();
        scanSettings = new ScanSettings.Builder().setScanMode(
                ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanFilters = new ArrayList<ScanFilter>();
    }

    /**
     * Returns the phone's current IPv4 address as text, or null if any step throws, and prefills
     * the SSID and server IP fields from the same connection. Fields already set before an
     * exception keep their new values.
     */
    private String showWifiInfo(){
        String ip= null;
        try {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // getSSID returns the name in double quotes, and the substring drops the first and
            // last characters, so "\"Home\"" becomes Home; a string shorter than two characters
            // throws and lands in the catch.
            ssidField.setText(wifiInfo.getSSID().substring(1,wifiInfo.getSSID().length()-1));
            int ipAddr = wifiInfo.getIpAddress();
            // The int holds the first octet in its lowest byte; shifts bind tighter than &, so
            // ipAddr >> 8 & 0xff means (ipAddr >> 8) & 0xff. For example, 0x0101A8C0 gives
            // 192.168.1.1.
            ip = String.format("%d.%d.%d.%d",
                    (ipAddr & 0xff),
                    (ipAddr >> 8 & 0xff),
                    (ipAddr >> 16 & 0xff),
                    (ipAddr >> 24 & 0xff));
            // Fills the server IP fields with this device's own address, replacing the values
            // restored in onResume.
            ip1Field.setText(String.format("%d",(ipAddr & 0xff)));
            ip2Field.setText(String.format("%d",(ipAddr >>8 & 0xff)));
            ip3Field.setText(String.format("%d",(ipAddr >>16 & 0xff)));
            ip4Field.setText(String.format("%d",(ipAddr >>24 & 0xff)));
            Log.e("WIFIListActivity", "ip:"+ip);
        } catch (Exception e){
            Log.e("ServerActivity","getLocalIpAddress:"+e.toString());
            ip = null;
        }
        return ip;
    }
}
