/*
 * Gives every subclass a full-screen, title-less window that keeps the screen on, an exit
 * confirmation on the back key, and swipe classification of touch gestures. All state lives in
 * static fields, so every screen built on this class shares one exit state, one touch-down
 * position and one exiting flag. A subclass marks itself by calling setExitState with an index
 * into activityClasses. Confirming the dialog after that tears down the other screens through
 * their static hooks and relaunches the chooser with CLEAR_TOP.
 */
package tw.org.raldetec.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import tw.org.raldetec.control_activity.BLEControlActivity;
import tw.org.raldetec.control_activity.BLEListActivity;
import tw.org.raldetec.control_activity.MainChoseActivity;
import tw.org.raldetec.control_activity.MainTabActivity;
import tw.org.raldetec.control_activity.WIFIListActivity;
import tw.org.raldetec.control_activity.WiFiControlActivity;
import tw.org.raldetec.morsensor_2_1.SpO2ViewActivity_2_1;
import tw.org.raldetec.morsensor_split_spo2.SpO2ViewActivity;

//被子类继承
//a subclass gets an exit dialog on the back key and swipe detection on touch
public class BaseExitActivity extends Activity{

    /**
     * Static, so the position recorded on ACTION_DOWN by one screen is the one detectSwipe
     * compares against on the next ACTION_UP, whichever screen receives it.
     */
    private static float downX = 0f;
    private static float downY = 0f;
    private static float upX = 0f;
    private static float upY = 0f;

    /**
     * Array positions act as activity tags: setExitState writes activityExited at the same index,
     * and index 2 (MainChoseActivity) is both the default exitState and the screen relaunched
     * after a confirmed exit.
     */
    public static final Class[] activityClasses = {BLEControlActivity.class, BLEListActivity.class, MainChoseActivity.class, MainTabActivity.class, WiFiControlActivity.class, WIFIListActivity.class, SpO2ViewActivity.class, SpO2ViewActivity_2_1.class};
    /**
     * A static initializer reads the other screens' static fields once, when this class is loaded,
     * so entries may be null or outdated until the confirm handler rebuilds the array.
     */
    public static Activity[] activityInstances=new Activity[]{BLEControlActivity.activity, BLEListActivity.currentActivity, MainChoseActivity.currentActivity, MainTabActivity.mMainTabActivity, WiFiControlActivity.activity, WIFIListActivity.appActivity, SpO2ViewActivity.activity,SpO2ViewActivity_2_1.activity};
    public static boolean[] activityExited = new boolean[activityClasses.length];

    /**
     * Starts at the MainChoseActivity tag; while it stays 2, confirming the dialog only closes it
     * and tears nothing down.
     */
    private static int exitState = 2;
    private static boolean ready = true;
    /**
     * Read by other screens; MainChoseActivity resets it to false whenever it starts another
     * screen.
     */
    public static boolean exiting = false;

    private void requestExit() {
        showExitDialog();
    }

    private void recordDownPosition(float x, float y) {
        downX = x;
        downY = y;
    }

    private void onSwipe(int direction){
    }

    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage("確定要離開？");
        builder.setTitle("離開");
        builder.setPositiveButton("確認",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Log.e("ActivityForExtend", "確認");
                        // Re-reads the static fields at the moment of confirmation so the snapshot
                        // matches the screens that exist now.
                        activityInstances=new Activity[]{BLEControlActivity.activity, BLEListActivity.currentActivity, MainChoseActivity.currentActivity, MainTabActivity.mMainTabActivity, WiFiControlActivity.activity, WIFIListActivity.appActivity, SpO2ViewActivity.activity, SpO2ViewActivity_2_1.activity};
                        // Teardown needs a tag other than 2 set through setExitState; from the
                        // default state the confirm button has no further effect.
                        if (exitState != 2) {
                            // Set before the teardown, so that BLEControlActivity.requestExit shows
                            // no connection-error toast; MainChoseActivity.onDestroy checks it too.
                            exiting = true;
                            Log.e("ActivityForExtend", "mExit1");
                            WiFiControlActivity.closeServer();
                            Log.e("ActivityForExtend", "mExit2");
                            // Tears the BLE session down only on the BLE path (protocolType 1), and does
                            // so before BLEControlActivity.release() finishes that screen.
                            if (BLEControlActivity.protocolType == 1) ((BLEControlActivity) BLEControlActivity.activity).requestExit();
                            MainTabActivity.requestExit();
                            BLEControlActivity.release();
                            SpO2ViewActivity.requestExit();
                            SpO2ViewActivity_2_1.requestExit();
                            // Index 2 is MainChoseActivity; CLEAR_TOP finishes the activities
                            // stacked above an existing instance of it, and NEW_TASK is needed
                            // because the Intent uses the application context.
                            Intent intent = new Intent(getApplicationContext(), activityClasses[2]);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); //此方法可清除 Activity
                            startActivity(intent);
                        }
                        Log.e("ActivityForExtend", "確認2");
                    }
                });

        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Log.e("ActivityForExtend", "取消");
                    }
                });

        builder.create().show();
    }

    private void detectSwipe(float up_x, float up_y) {
        // Movements of 32 pixels or less on both axes count as taps and produce no swipe.
        final int minDistance = 32;
        final int ORIENTATION_UP = 0;
        final int ORIENTATION_DOWN = 1;
        final int ORIENTATION_LEFT = 2;
        final int ORIENTATION_RIGHT = 3;
        float deltaX = Math.abs(downX - up_x);
        float deltaY = Math.abs(downY - up_y);
        if (deltaX > minDistance || deltaY > minDistance) {
            // The larger axis decides the direction: down (100,100) and up (150,120) give deltaX
            // 50 and deltaY 20, so the horizontal branch runs and 150 > 100 yields RIGHT (3);
            // equal deltas fall to the vertical branch.
            if (deltaX > deltaY) {
                if (up_x > downX)
                    onSwipe(ORIENTATION_RIGHT);
                else
                    onSwipe(ORIENTATION_LEFT);
            } else {
                // Screen y grows downward, so a larger up_y means the finger moved down.
                if (up_y > downY)
                    onSwipe(ORIENTATION_DOWN);
                else
                    onSwipe(ORIENTATION_UP);
            }
        }
    }

    public static void logExitFinal(){
        Log.e("ActivityForExtend", "mExit3");
    }

    /**
     * set the Activity which is tagged by the activityTag
     * @param activityTag a id that represent an Activity
     */
    public void setExitState(int activityTag) {
        // Precondition: activityTag must be 0 to 7, a valid index into activityClasses, or the
        // array write throws ArrayIndexOutOfBoundsException; the tag stays in force for the next
        // confirmed exit, and nothing here clears activityExited.
        exitState = activityTag;
        activityExited[exitState] = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //full screen window without title that keeps the screen on
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must run before any content is set, so a subclass has to call
        // super.onCreate before its own setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * the back key asks whether to exit, other keys go to the default handling
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                requestExit();
                // The back key never reaches super.onKeyDown; showing the dialog is the only
                // action taken for it.
                handled = false;
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only DOWN and UP are handled, so intermediate move events have no effect on the
                // swipe decision.
                recordDownPosition(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                detectSwipe(event.getX(), event.getY());
                break;
        }
        return super.onTouchEvent(event);
    }
}
