package tw.org.raldetec.morsensor_split_spo2;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import tw.org.raldetec.morsensor_2_1.SpO2ViewActivity_2_1;

/**
 * The SpO2 view for firmware 2.0, or without the extended protocol: SpO2ViewActivity_2_1's screen
 * and measurement display without the battery row, under its own slot (6) of BaseExitActivity,
 * which the inherited onDestroy clears.
 */
public class SpO2ViewActivity extends SpO2ViewActivity_2_1 {
    static public Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SpO2ViewActivity_2_1.activity = null;
        activity = this;
        activityExited[7] = false;
        setExitState(6);
        // Nothing polls the battery on this firmware, so its row stays hidden.
        ((View) findViewById(R.id.tv_bettery).getParent()).setVisibility(View.GONE);
    }

    public static void requestExit() {
        Log.e("SpO2ViewActivity", "mSpO2ViewActivity.finish()");
        if (activity != null)
            activity.finish();
    }
}
