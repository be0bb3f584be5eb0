/*
 * Shows SpO2 and heart-rate readings from a measurement started through BLEControlActivity, and a
 * battery indicator refreshed once a second. onCreate binds the views, wires the Start, Reset and
 * Home buttons and posts refreshTask, which re-posts itself every 1000 ms to update the battery
 * text, bar width and charging icon. Start and Reset stop that loop, send command 108 and show the
 * scanning animation with Home and Reset disabled. showData reads samples from ViewHelper and
 * places both arrows on their scales. When data[6] equals 0x0400, it re-enables the buttons, fills
 * in the heart rate and restarts the loop; onDestroy stops it again.
 */
package tw.org.raldetec.morsensor_2_1;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tw.org.raldetec.common.ViewHelper;
import tw.org.raldetec.display.ScreenMetrics;
import tw.org.raldetec.base.BaseExitActivity;
import tw.org.raldetec.control_activity.BLEControlActivity;
import tw.org.raldetec.morsensor_split_spo2.R;

/**
 * Shows SpO2 and heart-rate results. Its views are static, so showData and refreshTask can
 * be called without an instance but assume onCreate has run.
 */
public class SpO2ViewActivity_2_1 extends BaseExitActivity {
	/**
	 * Written only by refreshTask.
	 */
	static TextView batteryText;
	static ImageView batteryImage, chargingImage;

	/**
	 * Set to the latest instance in onCreate; requestExit finishes whatever it holds.
	 */
	static public Activity activity;
	private static final String TAG = "SpO2ViewActivity_2_1";

	static ImageView backgroundImage;// 背景圖片物件
	static TextView spo2Text;// SpO2 數值文字物件
	static TextView heartText; // 心跳數值文字物件
	static TextView spo2Arrow;
	static TextView heartArrow;

	static ImageView arrowHeartImage; // 心跳箭頭底圖
	static ImageView arrowSpo2Image; // SpO2箭頭底圖
	static ImageView spo2LogoImage;
	static ImageView heartLogoImage;

	static ImageButton startButton, resetButton, homeButton;// UI物件
	static LinearLayout startLayout, scanLayout, resultLayout;
	static LinearLayout spo2Layout; // SpO2內層Layout
	static LinearLayout heartLayout; // Heart內層Layout
	static LinearLayout heartRateMainLayout, heartRateLayout;

	// 搜尋動畫螢幕
	static WebView loadingWebView;

	/**
	 * Set true on every refreshTask run; the Start and Reset handlers check it before removing the
	 * pending callback.
	 */
	static boolean refreshing = false;
	/**
	 * A single handler shared by all instances; its callbacks run on the looper of the thread that
	 * initialises the class.
	 */
	static Handler refreshHandler = new Handler();
	/**
	 * Loaded at the end of onCreate; the buttons switch to the off icons, and showData switches
	 * back to the on icons.
	 */
	static Drawable resetIconOn, resetIconOff;
	static Drawable homeIconOn, homeIconOff;

	/**
	 * Replaced by ViewHelper.getSamples in showData. The code reads indices up to 6, so the
	 * array returned there must have at least seven entries.
	 */
	static float[] data = new float[6];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on while this screen is up.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 防止螢幕轉暗

		setContentView(R.layout.activity_sp_o2_view_2_1);
		setExitState(7);
		activity = this;

		batteryText = (TextView) findViewById(R.id.tv_bettery);
		batteryImage = (ImageView) findViewById(R.id.img_bettery);
		chargingImage = (ImageView) findViewById(R.id.img_Charging);
		backgroundImage = (ImageView) findViewById(R.id.imgBackground);
		ViewHelper.loadImage(activity, backgroundImage, R.drawable.spo2_bg_main);
		
		spo2Text = (TextView) findViewById(R.id.tv_spo2);// 取得SpO2-value文字顯示的物件
		heartText = (TextView) findViewById(R.id.tv_heart);// 取得HR-value文字顯示的物件
		spo2Arrow = (TextView) findViewById(R.id.tv_spo2_Arrow);
		heartArrow = (TextView) findViewById(R.id.tv_Heart_Arrow);
		
		arrowHeartImage = (ImageView) findViewById(R.id.imgArrowHeart);
		ViewHelper.loadImage(activity, arrowHeartImage, R.drawable.spo2_arrow_left);
		
		arrowSpo2Image = (ImageView) findViewById(R.id.imgArrowSpo2);
		ViewHelper.loadImage(activity, arrowSpo2Image, R.drawable.spo2_arrow_right);
		
		spo2LogoImage = (ImageView) findViewById(R.id.img_SpO2_LOGO);
		ViewHelper.loadImage(activity, spo2LogoImage, R.drawable.spo2_spo2icon);
		
		heartLogoImage = (ImageView) findViewById(R.id.img_HR_LOGO);
		ViewHelper.loadImage(activity, heartLogoImage, R.drawable.spo2_hr_icon);
		
		startButton = (ImageButton) findViewById(R.id.imgBtn_Start);//量測按鈕
		ViewHelper.loadImage(activity, startButton, R.drawable.spo2_starticon);
		
		homeButton = (ImageButton) findViewById(R.id.imgBtn_Home);//RESET BACK開始鈕
		ViewHelper.loadImage(activity, homeButton, R.drawable.spo2_home_icon);
		
		resetButton = (ImageButton) findViewById(R.id.imgBtn_Reset);//重測按鈕
		ViewHelper.loadImage(activity, resetButton, R.drawable.spo2_reset_icon);
		
		startLayout = (LinearLayout) findViewById(R.id.mLinearStart);
		scanLayout = (LinearLayout) findViewById(R.id.mLinearScan);
		resultLayout = (LinearLayout) findViewById(R.id.mLinearResult);
		spo2Layout = (LinearLayout) findViewById(R.id.mLinearSpo2); // SpO2內層Layout
		heartLayout = (LinearLayout) findViewById(R.id.mLinearHeart); // Heart內層Layout
		heartRateMainLayout = (LinearLayout) findViewById(R.id.mLayoutMainHeartRate);
		heartRateLayout = (LinearLayout) findViewById(R.id.mLinearHR);
		loadingWebView = (WebView) findViewById(R.id.webView1);

		startLayout.setVisibility(View.VISIBLE);// RESET BACK 開始UI顯示
		scanLayout.setVisibility(View.INVISIBLE);// 搜尋動畫UI不顯示
		resultLayout.setVisibility(View.INVISIBLE);// RESET BACK UI不顯示

		loadingWebView.setBackgroundColor(Color.TRANSPARENT);
		// The scanning animation is an asset GIF shown through an inline HTML page, centred in the
		// WebView.
		loadingWebView
				.loadDataWithBaseURL(
						null,
						"<center><img src='file:///android_asset/spo2_testing_gif.gif'></center>",
						"text/html", "utf-8", null);

		// 讓WebView不可操作
		loadingWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				// Only a button release is let through; everything else is consumed so the
				// animation view cannot be scrolled or tapped.
				if (action == MotionEvent.ACTION_BUTTON_RELEASE) {
					return false;
				} else {
					return true;
				}
			}
		});

		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops the repeating refresh while a measurement runs. showData restarts it
				// once data[6] reaches 0x0400.
				if (refreshing) {
					refreshHandler.removeCallbacks(refreshTask);
					refreshing = false;
				}

				// The reading comes back through showData. Until it does, Home and Reset stay
				// disabled and show their off icons.
				BLEControlActivity.sendCommand(108);

				startLayout.setVisibility(View.INVISIBLE);
				scanLayout.setVisibility(View.VISIBLE);
				resultLayout.setVisibility(View.INVISIBLE);// RESET BACK UI不顯示
				homeButton.setEnabled(false);
				resetButton.setEnabled(false);
				homeButton.setBackground(homeIconOff);
				resetButton.setBackground(resetIconOff);
				Log.d(TAG, "btn_Start");
			}
		});

		// Only returns to the start layout; it sends nothing and does not touch the refresh loop.
		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLayout.setVisibility(View.VISIBLE);// RESET BACK 開始UI顯示
				scanLayout.setVisibility(View.INVISIBLE);// 搜尋動畫UI不顯示
				resultLayout.setVisibility(View.INVISIBLE);// RESET BACK UI不顯示

				Log.d(TAG, "btn_Home");
			}
		});

		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does exactly what Start does: stops the loop, sends 108 and shows the scanning
				// view with both buttons disabled.
				if (refreshing) {
					refreshHandler.removeCallbacks(refreshTask);
					refreshing = false;
				}

				BLEControlActivity.sendCommand(108);

				startLayout.setVisibility(View.INVISIBLE);
				scanLayout.setVisibility(View.VISIBLE);
				resultLayout.setVisibility(View.INVISIBLE);
				homeButton.setEnabled(false);
				resetButton.setEnabled(false);
				homeButton.setBackground(homeIconOff);
				resetButton.setBackground(resetIconOff);
				Log.d(TAG, "btn_Reset");
			}
		});

		// Loaded before any click can be handled, since clicks are delivered only after onCreate
		// returns.
		Resources res = getResources();
		resetIconOn = res.getDrawable(R.drawable.spo2_reset_icon);
		resetIconOff = res.getDrawable(R.drawable.spo2_reset_icon_off);
		homeIconOn = res.getDrawable(R.drawable.spo2_home_icon);
		homeIconOff = res.getDrawable(R.drawable.spo2_home_icon_off);

		// refreshTask is one static Runnable, so removeCallbacks in the buttons and onDestroy
		// removes every pending post of it at once.
		refreshHandler.post(refreshTask);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_sp_o2_view, menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each return to the foreground shows the start layout again, even if a result was on
		// screen.
		startLayout.setVisibility(View.VISIBLE);// RESET BACK 開始UI顯示
		scanLayout.setVisibility(View.INVISIBLE);// 搜尋動畫UI不顯示
		resultLayout.setVisibility(View.INVISIBLE);// RESET BACK UI不顯示
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed with no action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	// 顯示資料數值
	public static void showData() {
		// Replaces the array on each call. Index 4 is SpO2, 5 is heart rate and 6 is the count
		// checked below.
		data = ViewHelper.getSamples();

		startLayout.setVisibility(View.INVISIBLE);
		scanLayout.setVisibility(View.INVISIBLE);// 搜尋動畫UI不顯示
		resultLayout.setVisibility(View.VISIBLE);
		heartLayout.setVisibility(View.INVISIBLE);

		// Below 85 the SpO2 arrow stays at the bottom of its scale; the text shows the value.
		float arrowSpo2 = data[4];
		if (data[4] < 85) {
			spo2Layout.setY(-10);
			arrowSpo2 = 85;
		}

		// A heart rate of 0 (none yet) or 20 (none found) keeps the heart layout hidden.
		if (data[5] != 0 && data[5] != 20) {
			heartLayout.setVisibility(View.VISIBLE);
		}

		// SpO2 text is shown on every call; the heart texts are cleared here and filled only in
		// the 0x0400 branch.
		spo2Text.setText(data[4] + "");
		spo2Arrow.setText(data[4] + "");
		heartText.setText("");
		heartArrow.setText("");

		// The offset is (100 - SpO2) × 39.3 × scale. For example, 95 at scale 2 gives 5 × 39.3 × 2
		// = 393 px, and a clamped value of 85 gives the largest offset, 15 × 39.3 × scale. Heart
		// rate uses (140 - HR) × 4.83 × scale, so 80 at scale 1 gives 289.8, truncated to 289.
		spo2Layout.setY((int) ((100 - arrowSpo2) * 39.3 * ScreenMetrics.scale));
		heartLayout.setY((int) ((140 - data[5]) * 4.83 * ScreenMetrics.scale));

		// Only an exact match with 0x0400 (1024) re-enables the buttons, writes the heart values
		// and restarts the refresh loop; any other count keeps the scan state.
		if (data[6] == 0x0400) {
			refreshHandler.post(refreshTask);

			homeButton.setBackground(homeIconOn);
			resetButton.setBackground(resetIconOn);
			homeButton.setEnabled(true);
			resetButton.setEnabled(true);

			heartText.setText(data[5] + "");
			heartArrow.setText(data[5] + "");
		}

		Log.d(TAG, "count:" + data[6] + " SpO2:" + data[4] + " HR:" + data[5]);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the loop and clears the flag so nothing keeps reposting after the views are gone.
		refreshing = false;
		refreshHandler.removeCallbacks(refreshTask);
		// Clears this screen's slot 6 in BaseExitActivity's activityExited.
		BaseExitActivity.activityExited[6] = false;
	}

	/**
	 * Static so it works without an instance; does nothing if no instance has been created.
	 */
	public static void requestExit() {
		Log.e(TAG, "mSpO2ViewActivity_2_1.finish()");
		if (activity != null)
			activity.finish();
	}

	static final Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			// Flagged at the start of every run, so the first post marks the loop active.
			refreshing = true;

			if (ViewHelper.charging)
				chargingImage.setVisibility(View.VISIBLE);
			else
				chargingImage.setVisibility(View.INVISIBLE);

			// The int cast truncates, so 87.9 shows as "87 %".
			batteryText.setText((int) ViewHelper.powerPercent + " %");

			ViewGroup.LayoutParams lp = batteryImage.getLayoutParams();
			// Bar width is 0.95 × percent ÷ scale; for example, 100 % at scale 2 gives 47.5,
			// stored as 47 px. After this the task re-posts itself with a 1000 ms delay.
			lp.width = (int) (0.95 * ViewHelper.powerPercent / ScreenMetrics.scale);
			batteryImage.setLayoutParams(lp);

			// 重複執行任務
			refreshHandler.postDelayed(this, 1000);
		}
	};
}
