/*
 * Robolectric tests that run the app end to end against a simulated MorSensor. They cover choosing
 * a device from the scan list or from a configured address, the service binding, and the choice
 * between SpO2ViewActivity_2_1 and SpO2ViewActivity by firmware. They also cover measurement
 * results, battery and charging polls, and sessions that end by timeout, by a missing SpO2 module
 * or through the back-key dialog. Screens supplies next(), idle(), wait(), text() and tapDevice();
 * each simulated device keeps every command it receives in commands.
 */
package tw.org.raldetec.control_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.org.raldetec.control_activity.Screens.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.io.FileOutputStream;

import host.MorSensor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tw.org.raldetec.morsensor_2_1.SpO2ViewActivity_2_1;
import tw.org.raldetec.morsensor_split_spo2.R;
import tw.org.raldetec.morsensor_split_spo2.SpO2ViewActivity;

@RunWith(RobolectricTestRunner.class)
public class BleJobsTest {
    static final String ADDRESS = "00:11:22:33:44:55";

    @Before
    public void phone() {
        MorSensor.preparePhone();
    }

    @After
    public void endSession() {
        // Ends any session still bound, so the next test does not start with a live service
        // binding.
        if (BLEControlActivity.serviceBound) {
            ((BLEControlActivity) BLEControlActivity.activity).requestExit();
        }
    }

    /** The chooser's BLE button, the list, a tap on the device; returns the session screen. */
    static Activity connectFromList(MorSensor device) {
        MainChoseActivity chooser = Robolectric.buildActivity(MainChoseActivity.class).setup().get();
        chooser.findViewById(R.id.imgbtn_BLE).performClick();
        Activity list = next(chooser);
        device.advertise();
        // Lets the scan deliver the advertisement before the tap.
        idle();
        tapDevice(list, device.name);
        Activity control = next(list);
        // Lets the control screen bind the service and exchange its first commands with the
        // device.
        idle();
        return control;
    }

    static void measure(Activity view, int button) {
        view.findViewById(button).performClick();
        idle();
    }

    @Test
    public void listShowsMorDevicesAndOnlyMorSensorConnects() {
        MorSensor device = new MorSensor("MorSensor", ADDRESS, 2, 1, true, 0xA0);
        MorSensor other = new MorSensor("MorBand", "00:11:22:33:44:66", 2, 1, true, 0xA0);
        // Only the two devices named Mor… are expected in the list; the Headset is not shown.
        new MorSensor("Headset", "00:11:22:33:44:77", 2, 1, true, 0xA0).advertise();
        MainChoseActivity chooser = Robolectric.buildActivity(MainChoseActivity.class).setup().get();
        chooser.findViewById(R.id.imgbtn_BLE).performClick();
        Activity list = next(chooser);
        device.advertise();
        other.advertise();
        idle();

        assertEquals(2, ((android.widget.ListView) list.findViewById(R.id.new_devices)).getAdapter().getCount());
        tapDevice(list, "MorBand");
        // Picking a device that is not a MorSensor shows a toast and leaves the list open.
        assertEquals("請選擇MorSensor Device!", ShadowToast.getTextOfLatestToast());
        assertFalse(list.isFinishing());
        tapDevice(list, "MorSensor");
        assertTrue(list.isFinishing());
        Activity control = next(list);
        // The chosen address is handed on to the control screen, which opens the 2.1 view once the
        // exchange is done.
        assertEquals(ADDRESS, BLEControlActivity.deviceAddress);
        idle();
        assertTrue(next(control) instanceof SpO2ViewActivity_2_1);
    }

    @Test
    public void configuredKeyAndAddressConnectDirectly() throws Exception {
        MorSensor device = new MorSensor("MorSensor", ADDRESS, 2, 1, true, 0xA0);
        // A protocol.properties in app storage is read before the bundled asset, so the chooser
        // finishes at once and opens the control screen for that address.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("protocol.properties", 0)) {
            out.write(("key=5678\nmacAddress=" + ADDRESS + "\n").getBytes());
        }
        MainChoseActivity chooser = Robolectric.buildActivity(MainChoseActivity.class).setup().get();
        assertTrue(chooser.isFinishing());
        Activity control = next(chooser);
        idle();
        assertEquals(ADDRESS, BLEControlActivity.deviceAddress);
        assertTrue(next(control) instanceof SpO2ViewActivity_2_1);
    }

    @Test
    public void firmware21MeasuresSpo2ThenHeartRateAndShowsBattery() {
        MorSensor device = new MorSensor("MorSensor", ADDRESS, 2, 1, true, 0xA0);
        device.batteryPercent = 64;
        Activity view = next(connectFromList(device));
        // One second is enough for the battery percentage and the charging state to be shown.
        Screens.wait(1);
        assertEquals("64 %", text(view, R.id.tv_bettery));
        assertTrue(view.findViewById(R.id.tv_bettery).isShown());
        assertEquals(View.VISIBLE, view.findViewById(R.id.img_Charging).getVisibility());

        measure(view, R.id.imgBtn_Start);
        assertEquals(View.VISIBLE, view.findViewById(R.id.mLinearResult).getVisibility());
        // Both readings must match what the simulated device sends, within the given tolerance.
        assertEquals(95f, Float.parseFloat(text(view, R.id.tv_spo2)), 0.3f);
        assertEquals(76.4f, Float.parseFloat(text(view, R.id.tv_heart)), 1f);

        view.findViewById(R.id.imgBtn_Home).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.mLinearStart).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.mLinearResult).getVisibility());

        // Readings outside the usual bands are shown as measured.
        device.chargingCurrent = -500;
        device.pulsePerMinute = 60;
        device.spo2 = 80;
        measure(view, R.id.imgBtn_Reset);
        assertEquals(80f, Float.parseFloat(text(view, R.id.tv_spo2)), 0.5f);
        assertEquals(60f, Float.parseFloat(text(view, R.id.tv_heart)), 1.5f);
        Screens.wait(3);
        // Within three seconds a charging poll has seen the negative current, and the charging
        // icon is hidden.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.img_Charging).getVisibility());

        // One charging poll every 2 s, however many measurements ended.
        int before = device.commands.size();
        Screens.wait(10);
        // Reads with 0x14 at entry 3 are reads of the charging register; over 10 seconds there are
        // 5 of them.
        assertEquals(5, device.commands.subList(before, device.commands.size()).stream()
                .filter(c -> c[0] == 0x12 && c[3] == 0x14).count());
    }

    @Test
    public void firmware20MeasuresInTheOtherView() {
        MorSensor device = new MorSensor("MorSensor", ADDRESS, 2, 0, false, 0xA0);
        Activity view = next(connectFromList(device));
        // Firmware 2.0 without the extended protocol opens SpO2ViewActivity, which hides the
        // battery row.
        assertEquals(SpO2ViewActivity.class, view.getClass());
        Screens.wait(1);
        assertFalse("no battery row", view.findViewById(R.id.tv_bettery).isShown());
        measure(view, R.id.imgBtn_Start);
        assertEquals(95f, Float.parseFloat(text(view, R.id.tv_spo2)), 0.3f);
        assertEquals(76.4f, Float.parseFloat(text(view, R.id.tv_heart)), 1f);
        for (byte[] command : device.commands) {
            // 0x2C at entry 3 marks a read of the battery-percentage register, which this firmware
            // must never receive.
            assertFalse("no battery polls without the extended protocol", command[0] == 0x12 && command[3] == 0x2C);
        }
    }

    @Test
    public void listClosesOnRefusalsAndScansOnGpsAlone() {
        // The scenario is held in Screens and takes the list class and a device.
        refusalsCloseTheListAndGpsAloneScans(BLEListActivity.class, new MorSensor("MorSensor", ADDRESS, 2, 1, true, 0xA0));
    }

    @Test
    public void leavingBeforeTheServiceConnectsReleasesIt() {
        new MorSensor("MorSensor", ADDRESS, 2, 1, true, 0xA0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BLEControlActivity.class)
                .putExtra(BLEListActivity.EXTRA_DEVICE_ADDRESS, ADDRESS);
        // The screen is stopped and destroyed before idle() lets the binding finish, so nothing it
        // registered may be left behind.
        Robolectric.buildActivity(BLEControlActivity.class, intent).create().start().stop().destroy();
        idle();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        assertFalse(BLEControlActivity.serviceBound);
    }

    @Test
    public void listWithoutSpo2ModuleReturnsToChooser() {
        // Module code 0x80 instead of 0xA0: the expected result is a toast, the control screen
        // finishing and the chooser opening again.
        Activity control = connectFromList(new MorSensor("MorSensor", ADDRESS, 2, 1, true, 0x80));
        assertTrue(ShadowToast.showedToast("請確定是否有安裝 血氧濃度感測模組 !!"));
        assertTrue(control.isFinishing());
        assertEquals(MainChoseActivity.class.getName(), nextName(control));
        assertFalse(BLEControlActivity.serviceBound);
    }

    @Test
    public void silentDeviceCountsDownAndExits() {
        MorSensor device = new MorSensor("MorSensor", ADDRESS, 2, 1, true, 0xA0);
        device.silent = true;
        Activity control = connectFromList(device);
        Screens.wait(4);
        // A silent device never answers, so the status line counts down and the session then
        // returns to the chooser.
        assertTrue(text(control, R.id.tv_Status).contains("2秒後關閉  2..."));
        Screens.wait(1);
        assertTrue(text(control, R.id.tv_Status).contains("1秒後關閉  1..."));
        Screens.wait(2);
        assertFalse(BLEControlActivity.serviceBound);
        assertEquals(MainChoseActivity.class.getName(), nextName(control));

        // The next session's device answers after 3 s, within its own countdown.
        MorSensor slow = new MorSensor("MorSensor", "00:11:22:33:44:66", 2, 1, true, 0xA0) {
            boolean first = true;

            @Override
            protected void answer(byte[] command) {
                if (first) {
                    first = false;
                    // Only the first answer is delayed by 3 s, which is within the countdown, so
                    // this session goes on to the 2.1 view.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> super.answer(command), 3000);
                } else {
                    super.answer(command);
                }
            }
        };
        Activity second = connectFromList(slow);
        Screens.wait(4);
        assertTrue(BLEControlActivity.serviceBound);
        assertTrue(next(second) instanceof SpO2ViewActivity_2_1);
    }

    @Test
    public void backKeyAsksAndConfirmEndsTheSession() {
        MorSensor device = new MorSensor("MorSensor", ADDRESS, 2, 1, true, 0xA0);
        Activity control = connectFromList(device);
        Activity view = next(control);

        view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("確定要離開？", shadowOf(dialog).getMessage().toString());
        // The negative button only closes the dialog; the view and the service stay as they were.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(view.isFinishing());
        assertTrue(BLEControlActivity.serviceBound);

        view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Confirming finishes both screens and unbinds, and the last command sent is 0x22, stop
        // transmission.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(view.isFinishing());
        assertTrue(control.isFinishing());
        assertFalse(BLEControlActivity.serviceBound);
        assertEquals(0x22, device.commands.get(device.commands.size() - 1)[0]);
        assertEquals(MainChoseActivity.class.getName(), nextName(view));
        // A chosen exit shows no connection-error toast.
        assertFalse(ShadowToast.showedToast("連線異常！\n請確認MorSensor狀態。"));
    }
}
