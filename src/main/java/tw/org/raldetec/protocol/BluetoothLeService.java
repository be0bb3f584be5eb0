/*
 * Keeps one BluetoothGatt client for bound callers and turns its callbacks into broadcasts. A
 * caller binds through LocalBinder, calls initialize() and then connect(). The callback records
 * each new state and starts service discovery once connected. After
 * ACTION_GATT_SERVICES_DISCOVERED the caller can list services, switch notifications on and write
 * characteristics, and every notified value comes back as hex text. bluetoothGatt, deviceAddress
 * and connectionState are shared by connect(), close() and the callback, and unbinding closes the
 * client.
 */
package tw.org.raldetec.protocol;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * Holds the GATT connection to one MorSensor device and reports its events as broadcasts: the
 * connection state, the discovered services and each notified value, as upper-case hex in
 * EXTRA_DATA.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = "BluetoothLeService";

    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    /**
     * Standard Client Characteristic Configuration descriptor; writing it asks the peripheral to
     * start or stop notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private String deviceAddress;
    /**
     * Set to connecting by connect() before any callback arrives, overwritten by each state
     * change, and reset by close().
     */
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Stored first, so that a later connect() for the same address can tell a dropped link
            // from a live or pending one.
            connectionState = newState;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED, null);
                // Discovery is requested only after a connection; its result arrives in
                // onServicesDiscovered, and the log shows whether the request was accepted.
                Log.i(TAG, "Connected; service discovery:" + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate(ACTION_GATT_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure nothing is broadcast, so callers then get no
            // ACTION_GATT_SERVICES_DISCOVERED for this connection.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, null);
            } else {
                Log.w(TAG, "onServicesDiscovered status:" + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Every notification, from any characteristic, becomes one ACTION_DATA_AVAILABLE
            // broadcast.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic.getValue());
        }
    };

    private void broadcastUpdate(String action, byte[] value) {
        Intent intent = new Intent(action);
        // Connection broadcasts pass null and so carry no EXTRA_DATA at all.
        if (value != null) {
            StringBuilder hex = new StringBuilder(value.length * 2);
            for (byte b : value) {
                // A byte formatted with %02X prints its unsigned value, so {0x0A, -13} becomes
                // "0AF3": always two upper-case digits per byte.
                hex.append(String.format("%02X", b));
            }
            intent.putExtra(EXTRA_DATA, hex.toString());
        }
        sendBroadcast(intent);
    }

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closing here releases the client, so a caller that binds again must call connect()
        // again.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Returns false where there is no Bluetooth manager or adapter; connect() then refuses every
     * address.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
        return bluetoothAdapter != null;
    }

    /**
     * Connects to the device at address. A call for the device already in use leaves a live or
     * pending connection as it is, and reconnects a dropped one.
     */
    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) {
            return false;
        }
        if (address.equals(deviceAddress) && bluetoothGatt != null) {
            // Because of ||, bluetoothGatt.connect() runs only when the stored state is
            // disconnected; otherwise success is reported without a new request.
            return connectionState != BluetoothProfile.STATE_DISCONNECTED || bluetoothGatt.connect();
        }
        // Any other address, or no client yet, opens a new client with autoConnect false, so a
        // single direct connection attempt is made.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        // Set before connectGatt, so that a same-address call made before the first callback
        // counts as pending.
        connectionState = BluetoothProfile.STATE_CONNECTING;
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        deviceAddress = address;
        // True only means a client object exists; the link itself is reported later by
        // ACTION_GATT_CONNECTED.
        return bluetoothGatt != null;
    }

    public void disconnect() {
        if (bluetoothGatt != null) {
            // Only requests the disconnect: the client stays open, ACTION_GATT_DISCONNECTED
            // follows through the callback, and connect() can reuse it for the same address.
            bluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        // Clearing the address and state makes the next connect() open a new client, even for the
        // same device.
        deviceAddress = null;
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null before connect() and after close(); the list is complete only after
        // ACTION_GATT_SERVICES_DISCOVERED.
        return bluetoothGatt == null ? null : bluetoothGatt.getServices();
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (bluetoothGatt == null) {
            return;
        }
        // The local setting only routes notifications to this client; the descriptor write below
        // is what asks the device to send them.
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // A characteristic without the descriptor gets only the local setting.
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // False when there is no client or the write could not be started; the value must already
        // be set on the characteristic.
        return bluetoothGatt != null && bluetoothGatt.writeCharacteristic(characteristic);
    }
}
