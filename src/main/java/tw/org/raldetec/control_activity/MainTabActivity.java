package tw.org.raldetec.control_activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import tw.org.raldetec.base.BaseExitActivity;
import tw.org.raldetec.common.SensorCodes;
import tw.org.raldetec.common.ViewHelper;
import tw.org.raldetec.morsensor_split_spo2.R;
import tw.org.raldetec.protocol.WifiServerThread;

public class MainTabActivity extends BaseExitActivity {
    static String[] dataLines;
    static View showviews;
    private static int tabcount;
    public static Activity mMainTabActivity = null;
    public static List<String> tabNames;
    public static List<View> tabViews;

    public static void requestExit() {
        Log.e("MainTabActivity", "mMainTabActivity.finish()");
        if (mMainTabActivity != null) {
            mMainTabActivity.finish();
        }
    }

    private TabLayout tabs;
    public static int sensorTemp = 0;
    private Context mContext;
    private ViewPager viewPager;
    public static ViewGroup container;
    public static ImageButton spo2StartImg, brtReminderSetting;
    static List[] list = new ArrayList[5];
    static List[] list1 = new ArrayList[5];
    static List[] list2 = new ArrayList[5];
    static List[] list3 = new ArrayList[5];
    static List[] list4 = new ArrayList[5];
    static List[] list5 = new ArrayList[5];
    static List[] list6 = new ArrayList[5];
    static List[] list7 = new ArrayList[5];
    static List[] list8 = new ArrayList[5];
    static List[] list9 = new ArrayList[5];
    static List<TextView> spo2TextView = new ArrayList<>();
    static FrameLayout[] frameLayout = new FrameLayout[5];
    ImageView imgBtnLauncher;
    LinearLayout linearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tab);

        setExitState(3);
        Log.e("MainTabActivity", "-- onCreate MainTabActivity --");
        mContext = this;
        mMainTabActivity = this;
        tabcount = WiFiControlActivity.deviceAddresses.size() + 1;

        imgBtnLauncher = (ImageView) findViewById(R.id.imgMain);
        tabs = (TabLayout) findViewById(R.id.pager_tabs);

        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabNames = new ArrayList<>();
        tabViews = new ArrayList<>();
        tabNames.add("Main");

        Log.d("MainTabActivity", "list_connect_mac.size:" + WiFiControlActivity.deviceAddresses.size());
        for (int i = 0; i < WiFiControlActivity.deviceAddresses.size(); i++) {
            addTabView(WiFiControlActivity.deviceAddresses.get(i).substring(WiFiControlActivity.deviceAddresses.get(i).length() - 8));
        }
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new TabPagerAdapter());

        tabs.setupWithViewPager(viewPager);
    }

    static float sensorValue[][] = new float[5][20];
    Timer timer = new Timer();
    private static String[] mValue = new String[SensorCodes.slotCount];
    private static String[] mTempHumiValue = new String[SensorCodes.slotCount];
    private static String[] mUvValue = new String[SensorCodes.slotCount];
    private static String[] mInfoValue = new String[SensorCodes.slotCount];
    private static String[] mPowerValue = new String[SensorCodes.slotCount];
    private static String[] mChargingValue = new String[SensorCodes.slotCount];

    public static boolean[] device_start = new boolean[SensorCodes.slotCount];
    public static ArrayList<TextView> tv_powers = new ArrayList<>();
    public static ArrayList<TextView> tv_datas = new ArrayList<>();

    ArrayList<HashMap> arraylist = new ArrayList<>();

    /**
     * Adapter whose page views are built in getPageTitle and only placed by instantiateItem, so
     * both must see the same position order.
     */
    class TabPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return tabcount;
        }

        /**
         * Besides returning the title, this inflates the page for this position and appends it to
         * tabViews. instantiateItem reads tabViews.get(position), so the title for a position must
         * already have been requested before that page is instantiated.
         */
        @Override
        public CharSequence getPageTitle(final int position) {
            Log.e("MainTabActivity", "getPageTitle position:" + position);

            View layout = null;
            // Position 0 is the "Main" tab; position n shows device n-1, whose frame is
            // frames.get(n - 1).
            if (position != 0) {
                sensorTemp = SensorCodes.findKnownCode(SensorCodes.frames.get(position - 1));
            } else {
                sensorTemp = 0;
            }
            Log.e("MainTabActivity", "getPageTitle position:" + position + " tempSensor:" + sensorTemp);
            // Only the SPO2 and Main layouts are built here; any other sensor code leaves layout
            // null, and that null is still added to tabViews so indexes stay aligned with
            // positions.
            switch (sensorTemp) {
                case SensorCodes.SPO2:
                    layout = getLayoutInflater().inflate(R.layout.activity_sp_o2_view_3, container, false);
                    imgBtnLauncher = (ImageView) layout.findViewById(R.id.imgMain);
                    ViewHelper.loadImage(mContext, imgBtnLauncher, R.drawable.wifi_spo2_bg);
                    // spo2TextView order is fixed: 0 is SpO2, 1 is heart rate, 2 is the testing
                    // indicator. The click listener and showSpo2Data both index by these slots.
                    spo2TextView.add((TextView) layout.findViewById(R.id.tv_spo2_spo2));
                    spo2TextView.add((TextView) layout.findViewById(R.id.tv_spo2_hr));
                    spo2TextView.add((TextView) layout.findViewById(R.id.tv_testing));

                    spo2StartImg = (ImageButton) layout.findViewById(R.id.imgSpo2Start);
                    ViewHelper.loadImage(mContext, spo2StartImg, R.drawable.spo2_reset_icon);

                    // Restarting hides the start button and shows the testing indicator;
                    // showSpo2Data reverses this once the device reports it is no longer started.
                    spo2StartImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            spo2TextView.get(2).setVisibility(View.VISIBLE);
                            spo2StartImg.setVisibility(View.GONE);
                            device_start[position - 1] = true;
                            tv_datas.get(position - 1).setText("Start!");
                            WiFiControlActivity.sendCommand(position - 1, 0, SensorCodes.findKnownCode(SensorCodes.frames.get(position - 1)));
                            spo2TextView.get(0).setText("");
                            spo2TextView.get(1).setText("");
                        }
                    });
                    break;
                case 0:
                    layout = getLayoutInflater().inflate(R.layout.my_pager_items, container, false);
                    linearLayout = (LinearLayout) layout.findViewById(R.id.linear_main);
                    // Fills the Main page with one row per device. It also fills tv_datas and
                    // tv_powers, which the handler and the listeners index by device number.
                    addListView();
                    break;
            }

            tabViews.add(layout);
            return tabNames.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            Log.e("MainTabActivity", "instantiateItem position:" + position + " id:" + collection.getId());
            // Pads the container with children so that a child exists at index position before it
            // is replaced below.
            for (int i = collection.getChildCount() - 1; i < tabViews.size() - 1; i++) {
                collection.addView(getLayoutInflater().inflate(R.layout.my_pager_items, collection, false));
            }
            collection.removeViewAt(position);
            collection.addView(tabViews.get(position), position);
            return collection.getChildAt(position);
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            Log.e("MainTabActivity", "destroyItem position:" + position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object == view;
        }

        @Override
        public float getPageWidth(int position) {
            Log.d("MainTabActivity", "getPageWidth position:" + position);
            return super.getPageWidth(position);
        }
    }

    /**
     * Adds only the title; the page itself is built later in getPageTitle.
     */
    public static void addTabView(String name) {
        Log.e("MainTabActivity", "addTabView:" + name);
        tabNames.add(name);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("MainTabActivity", "MainTabActivity onDestroy");
        // After this, requestExit does nothing until another instance sets the field again.
        mMainTabActivity = null;

        // These fields are static and outlive this instance, so they are cleared here to keep the
        // next MainTabActivity from reusing views of this one.
        tabViews.clear();
        tabViews = null;
        tabNames.clear();
        tabNames = null;
        viewPager.removeAllViews();
        viewPager = null;
        tabs.removeAllViews();
        tabs = null;
        showviews = null;
        timer.cancel();
        Arrays.fill(device_start, false);
        tv_datas.clear();
        tv_powers.clear();
        arraylist.clear();
        spo2TextView.clear();
        Arrays.fill(list8, null);
        Arrays.fill(frameLayout, null);
        linearLayout.removeAllViews();

        spo2StartImg = null;
        brtReminderSetting = null;
        setContentView(R.layout.activity_null);
    }

    /**
     * what 1 carries sensor data, what 2 carries battery text. arg1 is the device index into
     * tv_datas or tv_powers, arg2 is the sensor code. Runs on the thread that loaded this class,
     * so view updates from updateSensorData go through here.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    tv_datas.get(msg.arg1).setText(msg.obj + "");

                    if (msg.arg2 == SensorCodes.TEMP_HUMI || msg.arg2 == SensorCodes.UV || msg.arg2 == SensorCodes.IRI ||
                            msg.arg2 == SensorCodes.SPO2 || msg.arg2 == SensorCodes.ALCOHOL || msg.arg2 == SensorCodes.COLOR
                            || msg.arg2 == SensorCodes.CO || msg.arg2 == SensorCodes.CO2 || msg.arg2 == SensorCodes.IRD ||
                            msg.arg2 == SensorCodes.USD || msg.arg2 == SensorCodes.ATMOSPHERE || msg.arg2 == SensorCodes.IMU || msg.arg2 == SensorCodes.MIC) {
                        showSpo2Data(msg.arg2, msg.arg1, msg.obj.toString());
                    }
                    break;
                case 2:
                    tv_powers.get(msg.arg1).setText(msg.obj + "");
                    break;
            }
        }
    };

    /**
     * Called with a device index that must be valid for the slotCount arrays and for tv_datas and
     * tv_powers. It stores the latest text, then posts it to mHandler rather than touching views
     * directly.
     */
    public static void updateSensorData(short sensor, int device, String data, float[] values) {
        if (sensor == SensorCodes.POWER_CHARGING || sensor == SensorCodes.POWER_PERCENTAGE) {
            // Battery text combines the power percentage with the charging state, so either
            // message alone refreshes the whole text using the last value of the other.
            if (sensor == SensorCodes.POWER_PERCENTAGE) {
                mInfoValue[device] = data;
                // Until a POWER_CHARGING message arrives, the charging state shows the "not
                // charging" text.
                if (mChargingValue[device] == null) {
                    mChargingValue[device] = "未充電";
                }
                mPowerValue[device] = mInfoValue[device] + "\n" + mChargingValue[device];
            } else if (sensor == SensorCodes.POWER_CHARGING) {
                mChargingValue[device] = data;
                mPowerValue[device] = mInfoValue[device] + "\n" + mChargingValue[device];
            }
            mHandler.sendMessage(mHandler.obtainMessage(2, device, sensor, mPowerValue[device]));
        } else if (sensor == SensorCodes.TEMP_HUMI) {
            mTempHumiValue[device] = data;
            mValue[device] = mTempHumiValue[device] + mUvValue[device];
            sensorValue[device] = values;
            mHandler.sendMessage(mHandler.obtainMessage(1, device, sensor, mValue[device]));
        } else if (sensor == SensorCodes.UV) {
            mUvValue[device] = data;
            mValue[device] = mTempHumiValue[device] + mUvValue[device];
            sensorValue[device] = values;
            mHandler.sendMessage(mHandler.obtainMessage(1, device, sensor, mValue[device]));
        } else {
            mValue[device] = data;
            sensorValue[device] = values;
            mHandler.sendMessage(mHandler.obtainMessage(1, device, sensor, mValue[device]));
        }
    }

    static String spo2Str;
    static String heartRateStr;

    /**
     * value holds one line per field, separated by "\n". For SPO2, line 0 carries the SpO2
     * number after a 6-character prefix and line 1 the heart rate after a 3-character prefix.
     */
    private static void showSpo2Data(int sensor, int device, String value) {
        dataLines = value.split("\n");
        if (sensor == SensorCodes.SPO2) {
            try {
                // Truncates to one decimal rather than rounding: 97.86 gives 978, then 97.8. If
                // either line is missing or unparsable, the exception is swallowed and the
                // previous strings stay shown.
                spo2Str = (int) (Float.parseFloat(dataLines[0].substring(6)) * 10) / 10f + "";
                heartRateStr = (int) (Float.parseFloat(dataLines[1].substring(3)) * 10) / 10f + "";
            } catch (Exception ee) {
            }
        }
        switch (sensor) {
            case SensorCodes.UV:
            case SensorCodes.IRD:
            case SensorCodes.USD:
            case SensorCodes.COLOR:
            case SensorCodes.CODE9E:
            case SensorCodes.CODE58:
            case SensorCodes.ATMOSPHERE:
            case SensorCodes.IMU:
            case SensorCodes.MIC:
            case SensorCodes.CO:
                break;
            case SensorCodes.SPO2:
                spo2TextView.get(0).setText(spo2Str);
                spo2TextView.get(1).setText(heartRateStr);
                // If the device has stopped, the testing indicator is hidden and the start button
                // is shown again so a new measurement can begin.
                if (!WiFiControlActivity.sensorStarted[device]) {
                    spo2TextView.get(2).setVisibility(View.GONE);
                    spo2StartImg.setVisibility(View.VISIBLE);
                }
                break;
            case SensorCodes.ALCOHOL:
            case SensorCodes.CODE82:
                break;
            case SensorCodes.POWER_CHARGING:
                break;
        }
    }


    /**
     * Builds one row per device, for i from 1 to tabcount-1, using deviceAddresses and frames at
     * index i-1. Rows are added in device order, so tv_datas and tv_powers are indexed by device
     * number.
     */
    public void addListView() {
        Log.d("MainTabActivity", "addListView:");
        linearLayout.removeAllViews();
        for (int i = 1; i < tabcount; i++) {
            Log.e("MainTabActivity", "MAC:" + WiFiControlActivity.deviceAddresses.get(i - 1) + " sensor:" + SensorCodes.codeDescription(SensorCodes.frames.get(i - 1)));
            HashMap hmap = new HashMap<>();
            View v = LayoutInflater.from(this).inflate(R.layout.tab_host, null);
            LinearLayout layout_device = (LinearLayout) v.findViewById(R.id.layout_device);
            TextView tv_address = (TextView) layout_device.findViewById(R.id.tv_device_address);
            // Shows only the last 8 characters of the address, the same text used as the tab
            // title.
            tv_address.setText(WiFiControlActivity.deviceAddresses.get(i - 1).substring(WiFiControlActivity.deviceAddresses.get(i - 1).length() - 8) + "");
            TextView tv_power = (TextView) layout_device.findViewById(R.id.tv_device_power);
            tv_power.setText("電池電量\n充電狀態");
            TextView tv_data = (TextView) layout_device.findViewById(R.id.tv_device_data);
            tv_data.setText("data");
            Button btn_sensor1 = (Button) layout_device.findViewById(R.id.btn_sensor1);
            btn_sensor1.setText(SensorCodes.codeDescription(SensorCodes.frames.get(i - 1)));
            btn_sensor1.setOnClickListener(clickHandler);
            // The view id doubles as the device index, and the battery button below gets index +
            // 10. This scheme relies on fewer than 10 devices.
            btn_sensor1.setId(i - 1);

            Button btn_sensor2 = (Button) layout_device.findViewById(R.id.btn_sensor2);
            btn_sensor2.setText("0xAA\nBattery");
            btn_sensor2.setOnClickListener(clickHandler);
            btn_sensor2.setId((i - 1) + 10);

            // Marks in ViewHelper which devices carry the A2, 86 or C8 sensor, keyed by device
            // index.
            if (SensorCodes.findKnownCode(SensorCodes.frames.get(i - 1)) == SensorCodes.ALCOHOL) {
                ViewHelper.chargingAlcohol[i - 1] = true;
            } else if (SensorCodes.findKnownCode(SensorCodes.frames.get(i - 1)) == SensorCodes.CO2) {
                ViewHelper.chargingCo2[i - 1] = true;
            } else if (SensorCodes.findKnownCode(SensorCodes.frames.get(i - 1)) == SensorCodes.IRI) {
                ViewHelper.chargingIri[i - 1] = true;
            }

            tv_powers.add(tv_power);
            tv_datas.add(tv_data);
            hmap.put(WiFiControlActivity.deviceAddresses.get(i - 1), tv_address);
            hmap.put(SensorCodes.frames.get(i - 1)[1] + "", btn_sensor1);

            arraylist.add(hmap);
            linearLayout.addView(v);
        }
    }

    // ids below 10 are sensor buttons, ids from 10 on are the matching battery buttons
    private View.OnClickListener clickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // id % 10 maps both the sensor button and its battery button to the same device index.
            short sensor = SensorCodes.findKnownCode(SensorCodes.frames.get(v.getId() % 10));
            Log.e("MainTabActivity", "clickHandler:" + v.getId() + " Sensor:" + sensor);
            if (v.getId() < 10) {
                Log.d("MainTabActivity", "clickHandler:" + v.getId() + " Start! device_start:" + device_start[v.getId()]);
                // A sensor is started at most once; later clicks do nothing until device_start is
                // reset, which onDestroy does for all devices.
                if (!device_start[v.getId()]) {
                    device_start[v.getId()] = true;
                    tv_datas.get(v.getId()).setText("Start!");
                    // sendCommand is run on a new thread rather than on the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            WiFiControlActivity.sendCommand(v.getId(), 0, SensorCodes.findKnownCode(SensorCodes.frames.get(v.getId())));
                        }
                    }).start();
                }
            } else {
                Log.d("MainTabActivity", "clickHandler:" + v.getId() + " receviceDelayStatus[" + v.getId() % 10 + "]:" + WifiServerThread.delayStatus[v.getId() % 10]);
                // For SPO2 and IRI devices that have already been started, the battery
                // request is not sent at all.
                if (!(sensor == SensorCodes.SPO2 || sensor == SensorCodes.IRI) || !device_start[v.getId() % 10]) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // When delayStatus is set for this device, one battery request
                            // is skipped; the flag is then cleared, so the next click sends it.
                            if (!WifiServerThread.delayStatus[v.getId() % 10]) {
                                WiFiControlActivity.sendCommand(v.getId() % 10, 0, SensorCodes.POWER_PERCENTAGE);
                            }
                            WifiServerThread.delayStatus[v.getId() % 10] = false;
                        }
                    }).start();
                }
            }
        }
    };

}
