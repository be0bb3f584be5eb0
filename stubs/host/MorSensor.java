/*
 * Stand-in for the MorSensor device and for the phone's part of the host, under Robolectric's
 * Bluetooth shadows. The phone: Bluetooth on, BLE present, coarse location granted, location
 * providers on, Wi-Fi joined at this machine's loopback address, and BluetoothLeService bound as
 * the system would bind it. The device: it advertises under its name and address, takes the app's
 * GATT connection, and answers each written command as the device protocol says; with its Wi-Fi
 * module set up and TCP on, it connects to the server address it was given and answers there. Its
 * SpO2 data carry a synthetic pulse signal whose rate and SpO2 are this instance's parameters, so
 * the app computes the results itself.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowWifiInfo;

import tw.org.raldetec.protocol.BluetoothLeService;

public class MorSensor {
    static final UUID SERVICE = UUID.fromString("00001523-1212-efde-1523-785feabcd123");
    static final UUID COMMAND = UUID.fromString("00001525-1212-efde-1523-785feabcd123");
    static final UUID DATA = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int SAMPLES = 1024;

    public final String name;
    public final String address;
    final int major, minor;
    final boolean extended;
    final int[] sensors;
    /** A silent device takes the connection and the commands but never answers. */
    public boolean silent = false;
    public double pulsePerMinute = 75;
    public double spo2 = 95;
    public int batteryPercent = 80;
    /** Charging current in the battery register; not negative while charging. */
    public int chargingCurrent = 120;
    /** Every command the app wrote, in order. */
    public final List<byte[]> commands = new ArrayList<>();

    final Handler main = new Handler(Looper.getMainLooper());
    BluetoothGatt gatt;
    BluetoothGattCallback app;
    BluetoothGattCharacteristic data;

    public MorSensor(String name, String address, int major, int minor, boolean extended, int... sensors) {
        this.name = name;
        this.address = address;
        this.major = major;
        this.minor = minor;
        this.extended = extended;
        this.sensors = sensors;
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /** The phone's part: the state Robolectric starts with is the opposite of each. */
    public static void preparePhone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(adapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("MorLab");
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
    }

    /** Advertises to every scan that is running now. */
    public void advertise() {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        for (ScanCallback callback : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        }
    }

    private void accept(BluetoothGatt connection) {
        gatt = connection;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data = new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        data.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(data);
        service.addCharacteristic(command);
        ShadowBluetoothGatt shadow = shadowOf(connection);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(data);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                byte[] written = c.getValue().clone();
                commands.add(written);
                if (!silent) {
                    main.post(() -> answer(written));
                }
            }
        });
        main.post(() -> shadow.notifyConnection(address));
    }

    /** Sends one notification of 20 bytes. */
    protected void reply(int... values) {
        byte[] packet = new byte[20];
        for (int i = 0; i < values.length; i++) {
            packet[i] = (byte) values[i];
        }
        data.setValue(packet);
        app.onCharacteristicChanged(gatt, data, packet);
    }

    /** The device's answer to one command. Protected so that a run can make a device misbehave. */
    protected void answer(byte[] c) {
        int code = c[0] & 0xFF;
        switch (code) {
            case 0x03:
                reply(0x04, major, minor, 0);
                break;
            case 0x02: {
                int[] list = new int[2 + sensors.length];
                list[0] = 0x02;
                list[1] = sensors.length;
                System.arraycopy(sensors, 0, list, 2, sensors.length);
                reply(list);
                break;
            }
            case 0x12:
                readRegister(c);
                break;
            case 0x21:
            case 0x31:
                reply(code, c[1], c[2]);
                break;
            case 0x22:
                reply(code, c[1]);
                break;
            case 0x23:
                reply(code, c[1], c[2], c[3]);
                break;
            case 0xF3:
                reply(0xF3, c[1], 0x01);
                break;
            case 0xF1:
                reply(0xF1, c[1], (2 * SAMPLES) >> 8, (2 * SAMPLES) & 0xFF);
                break;
            case 0xF2:
                sendFrames(c[1]);
                break;
            case 0x41: // SSID and password, in parts
            case 0x42:
                reply(code, c[1]);
                break;
            case 0x43: { // the server's address; the answer is the device's own IP and MAC
                server = (c[1] & 0xFF) + "." + (c[2] & 0xFF) + "." + (c[3] & 0xFF) + "." + (c[4] & 0xFF);
                serverPort = ((c[5] & 0xFF) << 8) | (c[6] & 0xFF);
                int[] answer = {0x43, 127, 0, 0, 1, 0, 0, 0, 0, 0, 0};
                String[] mac = address.split(":");
                for (int i = 0; i < 6; i++) {
                    answer[5 + i] = Integer.parseInt(mac[i], 16);
                }
                reply(answer);
                break;
            }
            case 0x44:
                reply(code, c[1]);
                if (c[1] == 1) {
                    new Thread(this::serveTcp, name + " TCP").start();
                }
                break;
            default:
                // firmware 2.0 and later know no 0x05 (the old version query) nor any other code
                reply(0xE1, code);
                break;
        }
    }

    private void readRegister(byte[] c) {
        int register = ((c[2] & 0xFF) << 8) | (c[3] & 0xFF);
        switch (register) {
            case 0x00: // power management present: the extended protocol
                reply(0x12, c[1], c[2], c[3], 0, extended ? 0x01 : 0, extended ? 0x10 : 0);
                break;
            case 0x2C:
                reply(0x12, c[1], c[2], c[3], 0, 0, batteryPercent);
                break;
            case 0x14:
                reply(0x12, c[1], c[2], c[3], 0, chargingCurrent >> 8, chargingCurrent & 0xFF);
                break;
            default:
                reply(0x12, c[1], c[2], c[3]);
                break;
        }
    }

    /** 2048 frames from sequence 0: the first value is red in even sequences, IR in odd ones. */
    private void sendFrames(int sensor) {
        for (int seq = 0; seq < 2 * SAMPLES; seq++) {
            int[] pair = sample(seq / 2);
            String text = hex24(pair[seq % 2]) + "," + hex24(pair[1 - seq % 2]);
            int[] packet = new int[4 + text.length()];
            packet[0] = 0xF2;
            packet[1] = sensor;
            packet[2] = seq >> 8;
            packet[3] = seq & 0xFF;
            for (int i = 0; i < text.length(); i++) {
                packet[4 + i] = text.charAt(i);
            }
            reply(packet);
        }
    }

    /**
     * Red and IR readings of sample i at 100 samples a second. Their ratio of pulsing to steady
     * part, red over IR, is (110 - spo2) / 25, the ratio that the app turns into SpO2.
     */
    int[] sample(int i) {
        double wave = Math.sin(2 * Math.PI * pulsePerMinute / 60 * i / 100);
        double irDc = 400000, irSwing = 10000;
        double redDc = 300000, redSwing = redDc * (irSwing / irDc) * (110 - spo2) / 25;
        return new int[] {(int) Math.round(redDc + redSwing * wave), (int) Math.round(irDc + irSwing * wave)};
    }

    String server;
    int serverPort;

    /** Answers the app's 20-byte TCP commands until the server closes the connection. */
    private void serveTcp() {
        try (Socket socket = new Socket(server, serverPort)) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] c = new byte[20];
            int next = 0;
            while (true) {
                in.readFully(c);
                int code = c[0] & 0xFF;
                if (code == 0xA1) { // start: the number of samples that follow
                    next = 0;
                    out.write(new byte[] {(byte) 0xA1, c[1], (byte) (SAMPLES >> 8), (byte) SAMPLES});
                } else if (code == 0xA2) {
                    out.write(dataPacket(c[1], next));
                    next += ENTRIES;
                } else if (code == 0x81 && c[3] == 0x2C) {
                    out.write(new byte[] {(byte) 0x81, (byte) 0xAA, 0, 0x2C, 0, 0, (byte) batteryPercent});
                } else if (code == 0x81 && c[3] == 0x14) {
                    out.write(new byte[] {(byte) 0x81, (byte) 0xAA, 0, 0x14, 0,
                            (byte) (chargingCurrent >> 8), (byte) chargingCurrent});
                }
                out.flush();
            }
        } catch (IOException closed) {
            // the app's server closed the connection
        }
    }

    static final int PACKET = 0x0584, ENTRIES = (PACKET - 4) / 26;

    /**
     * A 1412-byte packet: a 4-byte head, then 26-byte entries of a 2-byte index and four 24-bit
     * readings in ASCII hex: red, IR, green and yellow. Green pulses as IR does; yellow is steady.
     */
    private byte[] dataPacket(byte sensor, int first) {
        byte[] packet = new byte[PACKET];
        packet[0] = (byte) 0xA2;
        packet[1] = sensor;
        packet[2] = (byte) (PACKET >> 8);
        packet[3] = (byte) PACKET;
        for (int e = 0; e < ENTRIES && first + e < SAMPLES; e++) {
            int i = first + e, at = 4 + 26 * e;
            int[] pair = sample(i);
            packet[at] = (byte) (i >> 8);
            packet[at + 1] = (byte) i;
            String text = hex24(pair[0]) + hex24(pair[1]) + hex24(pair[1]) + hex24(200000);
            for (int k = 0; k < 24; k++) {
                packet[at + 2 + k] = (byte) text.charAt(k);
            }
        }
        return packet;
    }

    static String hex24(int value) {
        return String.format(Locale.ROOT, "%06X", value & 0xFFFFFF);
    }
}
