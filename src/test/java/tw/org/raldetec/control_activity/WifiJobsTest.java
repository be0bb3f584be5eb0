/*
 * Runs the Wi-Fi path end to end with a simulated device. The chooser opens the Wi-Fi list, where
 * a row and the network settings are chosen. The server screen then opens BLE setup, which hands
 * the device those settings. Finally the device connects over real TCP to the app's server on the
 * loopback address. Tests wait on that network thread with until, which sleeps and idles the main
 * looper in turn. Each test starts from a prepared phone and a fresh device at ADDRESS, and the
 * server is closed after each test.
 */
package tw.org.raldetec.control_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.org.raldetec.control_activity.Screens.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import host.MorSensor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tw.org.raldetec.morsensor_split_spo2.R;
import tw.org.raldetec.protocol.WifiServerThread;

@RunWith(RobolectricTestRunner.class)
public class WifiJobsTest {
    static final String ADDRESS = "00:11:22:33:44:55";
    MorSensor device;

    @Before
    public void phone() {
        MorSensor.preparePhone();
        device = new MorSensor("MorSensor", ADDRESS, 2, 1, true, 0xA0, 0xA6);
    }

    @After
    public void closeServer() {
        WiFiControlActivity.closeServer();
    }

    /** A free port above 32767, whose high byte reads as negative. */
    static int freePort() {
        // Tries ports from 40000 upwards and returns the first one that binds; the probe socket is
        // closed on return, so the app's server can bind it. Example: 40000 is 0x9C40, whose high
        // byte 0x9C is -100 as a signed byte.
        for (int port = 40000; ; port++) {
            try (ServerSocket probe = new ServerSocket(port)) {
                return port;
            } catch (IOException taken) {
                // try the next one
            }
        }
    }

    /** Runs the main looper until the condition holds, while the TCP threads work. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds of 25 ms, about 10 seconds. After that, the final assertion fails if
        // the condition still does not hold.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static View withText(View view, String text) {
        // Depth-first search in child order: returns the first TextView whose text equals the
        // given one, or null when there is none.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    WIFIListActivity setupScreen() {
        MainChoseActivity chooser = Robolectric.buildActivity(MainChoseActivity.class).setup().get();
        // The Wi-Fi button starts WIFIListActivity. The advert is sent only after that screen is
        // set up, because it reaches only scans already running.
        chooser.findViewById(R.id.imgbtn_WIFI).performClick();
        WIFIListActivity list = next(chooser);
        device.advertise();
        idle();
        return list;
    }

    /** Selects the device, fills the settings and connects; returns the server screen. */
    WiFiControlActivity provision(String ssid) {
        WIFIListActivity list = setupScreen();
        tapDevice(list, "MorSensor");
        ((EditText) list.findViewById(R.id.ed_SSID)).setText(ssid);
        ((EditText) list.findViewById(R.id.ed_PWD)).setText("secret");
        ((EditText) list.findViewById(R.id.ed_Port)).setText(String.valueOf(freePort()));
        list.findViewById(R.id.imgbtn_connect).performClick();
        // The connect click starts the server screen, built here with the list's intent.
        return next(list);
    }

    @Test
    public void setupListsSelectsOneAndKeepsItsFields() {
        MorSensor second = new MorSensor("MorSensor", "00:11:22:33:44:66", 2, 1, true, 0xA0, 0xA6);
        MainChoseActivity chooser = Robolectric.buildActivity(MainChoseActivity.class).setup().get();
        chooser.findViewById(R.id.imgbtn_WIFI).performClick();
        ActivityController<WIFIListActivity> screen = launch(chooser);
        WIFIListActivity list = screen.get();
        device.advertise();
        second.advertise();
        idle();
        // Both adverts appear as rows. The fields start as SSID MorLab and IP 127…1, the same
        // values preparePhone gave the phone's Wi-Fi.
        assertEquals(2, ((ListView) list.findViewById(R.id.new_devices)).getAdapter().getCount());
        assertEquals("MorLab", text(list, R.id.ed_SSID));
        assertEquals("127", text(list, R.id.ed_IP1));
        assertEquals("1", text(list, R.id.ed_IP4));
        list.findViewById(R.id.imgbtn_connect).performClick();
        // Connecting with no row chosen only shows a toast and leaves the list open.
        assertEquals("請選擇欲連結之MorSensor！", ShadowToast.getTextOfLatestToast());
        assertFalse(list.isFinishing());

        // Only one row may be selected. Tapping row 1 while row 0 is selected is refused with a
        // toast. Tapping row 0 again clears it, so the last tap selects row 1 alone.
        tapRow(list, 0);
        tapRow(list, 1);
        assertEquals("最多僅可選取1個!", ShadowToast.getTextOfLatestToast());
        tapRow(list, 0);
        tapRow(list, 1);
        assertEquals(1, list.selectedIndexes.size());
        assertEquals(1, (int) list.selectedIndexes.get(0));

        ((EditText) list.findViewById(R.id.ed_PWD)).setText("secret");
        ((EditText) list.findViewById(R.id.ed_Port)).setText("8123");
        ((EditText) list.findViewById(R.id.ed_IP1)).setText("");
        // An empty IP field is refused with a toast, and nothing is started.
        list.findViewById(R.id.imgbtn_connect).performClick();
        assertEquals("請輸入IP及Port！", ShadowToast.getTextOfLatestToast());
        assertFalse(list.isFinishing());
        ((EditText) list.findViewById(R.id.ed_IP1)).setText("127");
        list.findViewById(R.id.imgbtn_connect).performClick();
        // With the IP restored, the started screen receives the one selected address.
        assertEquals(1, shadowOf(list).getNextStartedActivity()
                .getStringArrayListExtra(WIFIListActivity.EXTRA_DEVICE_ADDRESS).size());
        // The list is destroyed and a new one built. It shows the password and port entered
        // before, so those fields outlive the screen.
        screen.pause().stop().destroy();
        WIFIListActivity again = Robolectric.buildActivity(WIFIListActivity.class).setup().get();
        assertEquals("secret", text(again, R.id.ed_PWD));
        assertEquals("8123", text(again, R.id.ed_Port));
    }

    /** The server screen opens the BLE setup, whose result opens the tabs. */
    MainTabActivity tabsAfterSetup(WiFiControlActivity server) {
        assertTrue(WifiServerThread.running);
        // peek leaves the started request in place for next to launch. The request intent is still
        // needed to deliver the result back.
        Intent request = shadowOf(server).peekNextStartedActivityForResult().intent;
        BLEControlActivity control = next(server);
        idle();
        // BLE setup finishes by itself once the device has its settings. Its result code and
        // intent are then handed to the server screen, which starts the tabs.
        assertTrue(control.isFinishing());
        shadowOf(server).receiveResult(request, shadowOf(control).getResultCode(), shadowOf(control).getResultIntent());
        return next(server);
    }

    @Test
    public void provisionedDeviceConnectsAndIsMonitored() throws Exception {
        WiFiControlActivity server = provision("MorLab");
        MainTabActivity tabs = tabsAfterSetup(server);
        String ssid = "";
        // Each 0x41 command carries part of the SSID in the 18 bytes from offset 2. trim drops
        // each part's padding, so joining the parts rebuilds the name.
        for (byte[] command : device.commands) {
            if (command[0] == 0x41) {
                ssid += new String(command, 2, 18).trim();
            }
        }
        assertEquals("MorLab", ssid);
        // One output stream means the app's server has accepted the device's TCP connection.
        until(() -> WiFiControlActivity.outputStreams.size() == 1);

        View row = tabs.findViewById(R.id.linear_main);
        // The device row shows the last three parts of the address and a button for each sensor
        // code with its name, battery included.
        assertNotNull(withText(row, "33:44:55"));
        View sensor = withText(row, "0xA0\nSpO2");
        View battery = withText(row, "0xAA\nBattery");
        sensor.performClick();
        // The SpO2 run has ended once sensorStarted[0] is false again and the battery text holds a
        // percentage.
        until(() -> !WiFiControlActivity.sensorStarted[0] && MainTabActivity.tv_powers.get(0).getText().toString().contains("%"));
        // The synthetic signal is made for SpO2 95 and 75 beats a minute, so the app's own
        // computation must land within 0.3 and 0.5 of those values.
        assertEquals(95f, Float.parseFloat(text(tabs, R.id.tv_spo2_spo2)), 0.3f);
        assertEquals(75f, Float.parseFloat(text(tabs, R.id.tv_spo2_hr)), 0.5f);

        // A negative charging current must read as not charging, shown as 未充電 under 42 %.
        device.batteryPercent = 42;
        device.chargingCurrent = -20;
        battery.performClick();
        until(() -> MainTabActivity.tv_powers.get(0).getText().toString().equals("42 %\n未充電"));

        // Readings outside the usual bands are shown as measured.
        device.pulsePerMinute = 60;
        device.spo2 = 86;
        // Starting from the SpO2 image shows the testing text until the run ends. The tolerances
        // here are 0.5 and 1.
        tabs.findViewById(R.id.imgSpo2Start).performClick();
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.tv_testing).getVisibility());
        until(() -> !WiFiControlActivity.sensorStarted[0] && tabs.findViewById(R.id.tv_testing).getVisibility() == View.GONE);
        assertEquals(86f, Float.parseFloat(text(tabs, R.id.tv_spo2_spo2)), 0.5f);
        assertEquals(60f, Float.parseFloat(text(tabs, R.id.tv_spo2_hr)), 1f);

        // Back asks for confirmation. The positive button must stop the server and return to the
        // chooser.
        tabs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(tabs.isFinishing());
        assertFalse(WifiServerThread.running);
        assertEquals(MainChoseActivity.class.getName(), nextName(tabs));
    }

    @Test
    public void listClosesOnRefusalsAndScansOnGpsAlone() {
        refusalsCloseTheListAndGpsAloneScans(WIFIListActivity.class, device);
    }

    @Test
    public void longNamesGoInTwoPartsAndAFailedDeviceIsDropped() {
        // This device answers the server-address command 0x43 with an error, so setup fails after
        // the SSID and password were sent.
        device = new MorSensor("MorSensor", ADDRESS, 2, 1, true, 0xA0, 0xA6) {
            @Override
            protected void answer(byte[] command) {
                if (command[0] == 0x43) {
                    reply(0xE1, 0x43);
                } else {
                    super.answer(command);
                }
            }
        };
        WiFiControlActivity server = provision("MorLab-Upstairs-Guest");
        BLEControlActivity control = next(server);
        idle();
        // MorLab-Upstairs-Guest has 21 characters, more than the 18 one 0x41 part holds, so it is
        // sent in two parts.
        assertEquals(2, device.commands.stream().filter(c -> c[0] == 0x41).count());
        // The failure is reported for device 01 by toast, the server stops, and the app returns to
        // the chooser.
        assertTrue(ShadowToast.showedToast("MorSensor01連線異常！\n請確認Password及MorSensor狀態。"));
        assertFalse(WifiServerThread.running);
        assertEquals(MainChoseActivity.class.getName(), nextName(control));
    }
}
