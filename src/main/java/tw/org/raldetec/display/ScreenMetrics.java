package tw.org.raldetec.display;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * The display's size in pixels. The screens are laid out against a 1080-px-wide design, and scale
 * is the display width over that width.
 */
public class ScreenMetrics {
    public static int screenWidth;
    public static int screenHeight;
    public static int width;
    public static int height;
    public static float scale = 1f;

    public static void measure(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = width = metrics.widthPixels;
        screenHeight = height = metrics.heightPixels;
        scale = width / 1080f;
    }

    public static void init(Activity activity) {
        measure(activity);
    }
}
