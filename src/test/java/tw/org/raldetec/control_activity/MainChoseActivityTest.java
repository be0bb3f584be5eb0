/*
 * Builds the chooser screen and checks that, with the protocol key "1234", both the BLE and the
 * Wi-Fi buttons are visible.
 */
package tw.org.raldetec.control_activity;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.org.raldetec.morsensor_split_spo2.R;

@RunWith(RobolectricTestRunner.class)
public class MainChoseActivityTest {

    @Test
    public void shippedKeyShowsBleAndWifiButtons() {
        // setup() takes the activity through create, start and resume, so the buttons' visibility
        // is settled before it is read.
        MainChoseActivity activity = Robolectric.buildActivity(MainChoseActivity.class).setup().get();
        assertEquals("1234", MainChoseActivity.protocolKey);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgbtn_BLE).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgbtn_WIFI).getVisibility());
    }
}
