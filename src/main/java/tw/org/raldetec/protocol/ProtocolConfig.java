package tw.org.raldetec.protocol;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The protocol key and device address, read from protocol.properties: the app's private file of
 * that name where one was set up on the phone, otherwise the asset that ships with the app.
 */
public class ProtocolConfig {
    public static String key = "1234";
    public static String macAddress = "1234";

    public static void init(Context context, Activity activity) {
        Properties settings = new Properties();
        try {
            InputStream in;
            try {
                in = context.openFileInput("protocol.properties");
            } catch (FileNotFoundException e) {
                in = context.getAssets().open("protocol.properties");
            }
            settings.load(in);
            in.close();
        } catch (IOException e) {
            Log.e("ProtocolConfig", "protocol.properties: " + e);
        }
        key = settings.getProperty("key", key);
        macAddress = settings.getProperty("macAddress", macAddress);
        Log.i("ProtocolConfig", "key:" + key + " macAddress:" + macAddress);
    }
}
