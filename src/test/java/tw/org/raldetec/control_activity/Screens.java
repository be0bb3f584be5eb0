package tw.org.raldetec.control_activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import tw.org.raldetec.morsensor_split_spo2.R;

/** Moves through the app's screens as Android would: each started activity is launched. */
public class Screens {

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Launches the activity that from started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static <T extends Activity> T next(Activity from) {
        return Screens.<T>launch(from).get();
    }

    public static String nextName(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    public static void tapDevice(Activity list, String name) {
        ListView devices = list.findViewById(R.id.new_devices);
        for (int i = 0; i < devices.getAdapter().getCount(); i++) {
            if (devices.getAdapter().getItem(i).toString().startsWith(name + "\n")) {
                tapRow(list, i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    public static void tapRow(Activity list, int row) {
        ListView devices = list.findViewById(R.id.new_devices);
        devices.performItemClick(devices.getAdapter().getView(row, devices.getChildAt(row), devices), row, row);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
