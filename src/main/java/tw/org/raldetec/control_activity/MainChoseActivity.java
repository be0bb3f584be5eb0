/*
 * Start screen that offers a BLE path and a WiFi path, each opening its device list. On creation
 * it loads a key through ProtocolConfig; any key other than "1234" skips the choice, opens
 * BLEControlActivity and finishes this screen. Every path that starts another screen first clears
 * BaseExitActivity.exiting, so a new session does not inherit the exit state that
 * BaseExitActivity's confirm handler sets.
 */
package tw.org.raldetec.control_activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import tw.org.raldetec.base.BaseExitActivity;
import tw.org.raldetec.common.ViewHelper;
import tw.org.raldetec.morsensor_split_spo2.R;
import tw.org.raldetec.protocol.ProtocolConfig;

public class MainChoseActivity extends Activity {

    public static Activity currentActivity;
    private static Context appContext;
    /**
     * Replaced in onCreate by ProtocolConfig.key and logged on every resume.
     */
    public static String protocolKey = "123";

    ImageView mainBackground;
    ImageView layoutBackground;
    ImageButton bleButton;
    ImageButton wifiButton;

    private boolean hasStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main_chose);
        currentActivity = this;
        // Static reference to this Activity, used by the button listeners as the Intent context.
        appContext = this;

        layoutBackground = (ImageView) findViewById(R.id.imglayout);
        mainBackground = (ImageView) findViewById(R.id.imgMain);
        bleButton = (ImageButton) findViewById(R.id.imgbtn_BLE);
        wifiButton = (ImageButton) findViewById(R.id.imgbtn_WIFI);

        ViewHelper.loadImage(currentActivity,layoutBackground, R.drawable.choice_words);
        ViewHelper.loadImage(currentActivity,mainBackground, R.drawable.choice_bg);

        bleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting a new session resets the flag that a confirmed exit in BaseExitActivity
                // sets to true.
                BaseExitActivity.exiting = false;
                Intent intent = new Intent();
                intent.setClass(appContext, BLEListActivity.class);
                startActivity(intent);
            }
        });

        wifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseExitActivity.exiting = false;
                Intent intent = new Intent();
                intent.setClass(appContext, WIFIListActivity.class);
                startActivity(intent);
            }
        });

        //load the protocol key; any key other than "1234" goes straight to BLEControlActivity
        ProtocolConfig.init(appContext, currentActivity);
        // The key is read right after init, which fills ProtocolConfig.key.
        protocolKey = ProtocolConfig.key;
        if (!protocolKey.equals("1234")) {
            BaseExitActivity.exiting = false;
            Intent intent = new Intent();
            intent.setClass(appContext, BLEControlActivity.class);
            startActivity(intent);
            // Finishing takes the chooser out of the back stack, so backing out of the control
            // screen does not return to it.
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("MainChoseActivity", "+ ON DESTROY MainChoseActivity +");
        // Swaps in an empty layout, as BLEListActivity does when it is destroyed.
        setContentView(R.layout.activity_null);
        // exiting is true only after a confirmed exit in BaseExitActivity and before any button
        // here resets it.
        if (BaseExitActivity.exiting) {
            finish();
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        Log.e("MainChoseActivity", "+ ON RESUME MainChoseActivity +" + protocolKey);
    }
}
