/*
 * Helpers let tests walk the app under Robolectric. The paused main looper is run by hand with
 * idle and wait. An activity that another one started is read from the starting activity's shadow
 * and built with its own intent. Device-list rows are clicked as a user would click them. launch,
 * next and nextName take the started intent off the shadow, so each start can be read only once.
 * The shared refusal scenario checks either list screen against the same Bluetooth, permission and
 * location states.
 */
package tw.org.raldetec.control_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import host.MorSensor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import tw.org.raldetec.morsensor_split_spo2.R;

/** Moves through the app's screens as Android would: each started activity is launched. */
public class Screens {

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void wait(int seconds) {
        // Advances the main looper's clock by the given seconds, running every delayed message
        // that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Launches the activity that from started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch(Activity from) {
        // If nothing was started, intent is null and the next line throws NullPointerException,
        // which fails the test.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // Building with the started intent lets the new screen read its extras as it would
            // after a real start.
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static <T extends Activity> T next(Activity from) {
        // The type witness passes the caller's T on; a wrong T shows up as a ClassCastException at
        // the caller's assignment.
        return Screens.<T>launch(from).get();
    }

    public static String nextName(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    public static void tapDevice(Activity list, String name) {
        ListView devices = list.findViewById(R.id.new_devices);
        for (int i = 0; i < devices.getAdapter().getCount(); i++) {
            // Rows read as the name, a newline, then further text. Matching on name plus "\n"
            // keeps "MorSensor" from matching a row named "MorSensor2".
            if (devices.getAdapter().getItem(i).toString().startsWith(name + "\n")) {
                tapRow(list, i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    public static void tapRow(Activity list, int row) {
        ListView devices = list.findViewById(R.id.new_devices);
        // performItemClick needs the row's view. getView is handed the current child to reuse,
        // which is null when that row is not laid out; the row is passed as both position and id.
        devices.performItemClick(devices.getAdapter().getView(row, devices.getChildAt(row), devices), row, row);
    }

    /**
     * The BLE and Wi-Fi device lists: refusing Bluetooth or the location permission closes the list; a
     * location dialog dismissed, then GPS alone switched on, lets the next resume scan.
     */
    public static void refusalsCloseTheListAndGpsAloneScans(Class<? extends Activity> type, MorSensor device) {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // With Bluetooth off, setup asks for it with ACTION_REQUEST_ENABLE, and a cancelled result
        // must finish the screen.
        shadowOf(adapter).setEnabled(false);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
        Intent enable = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(screen.get()).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertTrue("closed when Bluetooth is refused", screen.get().isFinishing());
        screen.pause().stop().destroy();

        shadowOf(adapter).setEnabled(true);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        screen = Robolectric.buildActivity(type).setup();
        // The denied permission result is delivered by hand with request code 0, and the screen
        // must finish.
        screen.get().onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue("closed when location is refused", screen.get().isFinishing());
        screen.pause().stop().destroy();

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager location = app.getSystemService(LocationManager.class);
        // With both providers off, the screen shows a location dialog. After it is cancelled and
        // only GPS is turned on, the next pause and resume must scan.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        screen = Robolectric.buildActivity(type).setup();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        screen.pause().resume();
        device.advertise();
        idle();
        // Exactly one row proves that the scan started on resume and received the single advert.
        assertEquals(1, ((ListView) screen.get().findViewById(R.id.new_devices)).getAdapter().getCount());
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
