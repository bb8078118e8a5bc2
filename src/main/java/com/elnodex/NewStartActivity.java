/*
 * Drives a flight control screen: it shows live video from the Wi-Fi camera library and, in
 * aircraft mode, sends a 10-byte control frame every 40 ms. The frame is built from the stick
 * values held in show1 (thro, elev, rudd, aile), the trim values in Seekbar_package, and the
 * DataN_M flag fields that buttons set. Remote mode (isRemote true) hides the flight controls and
 * keeps only video, the VR toggle, files and Wi-Fi. The directional pads write the stick fields
 * directly: a short step on touch, full scale after 1000 ms, and centre on release. One-shot
 * commands such as take-off, landing, stop and trim reset are set for a fixed time and then
 * cleared by a posted Runnable or a Handler message. onResume configures the library and starts
 * sending if already connected, CallbackConnectState starts sending on a later connect, and
 * onDestroy cancels the sender.
 */
package com.elnodex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvevan.lgwifilib.LogicWiFi;
import com.zenvevan.mysurfaceview.lgXxhView;
import com.zenvevan.utils.ToastUtils;
import com.elnodex.track.DrawingWithBezier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class NewStartActivity extends BaseActivity implements LogicWiFi.LogicWiFiInterface {
    /**
     * Layout containers. linearlayout is the top bar and d3layout holds the VR button, which is
     * shown only in remote mode.
     */
    private LinearLayout d3layout, linearlayout;
    private FrameLayout mainlayout, wholelayout;
    /**
     * Touch areas that wrap each directional image. They carry the press-key touch listeners and
     * are centred on the edges of the two stick areas in viewLocation.
     */
    private RelativeLayout up_left_ll, down_left_ll, rotation_left_ll, rotation_rigth_ll, turnleft_rigth_ll, turnright_rigth_ll, up_right_ll, down_rigth_ll;

    private ImageView d3, takeoff, landing, turnright_rigth, turnleft_rigth, rotation_rigth, rotation_left, up_left, down_left, up_right, down_rigth, mode, photo, record, wifi, speed, back, files, hide, resettune, gravity, stop;
    /**
     * trackball and turnup are static so that code outside this instance, such as the static
     * mHandler, can reach the latest instance's views.
     */
    public static ImageView trackball;
    public static ImageView turnup;
    private Seekbar_package package1, package2, package3, package4;
    private TextView record_time;
    /**
     * Virtual sticks. show1 holds all four channel values that sendMessage reads, whichever stick
     * is drawn on screen.
     */
    public static AirSld show1, show2;
    /**
     * Screen width and height taken from MyApplication. Every position in viewLocation is a
     * fraction of these two numbers.
     */
    private int X = MyApplication.width;
    private int Y = MyApplication.height;
    private lgXxhView video_view;
    private ImageView mMiddleThro_Grivity, tra_mid;
    private boolean gravitybool;
    /**
     * Channel values for a short press. A held pad sends 36 or 219 first, then Min 0 or Max 255
     * once the 1000 ms timer fires.
     */
    private final int mShortPressmin = 36;
    private final int mShortPressMax = 219;
    /**
     * Channel range 0..255 with centre 128. The release handlers and initcurrent2 return channels
     * to Middle.
     */
    private int Max = 255;
    private int Middle = 128;
    private int Min = 0;
    private Timer mPressLeftTTimer, mPressLeftBTimer, mPressLeftLTimer, mPressLeftRTimer;
    private Timer mPressRigthTTimer, mPressRigthBTimer, mPressRigthLTimer, mPressRigthRTimer;
    /**
     * Each flag is added into the frame byte given by its first digit, at the bit given by its
     * second digit. For example Data5_7speed is 128 (bit 7 of byte 5), Data7_6takeoff is 0x40 (bit
     * 6 of byte 7), and Data8_3landing is 0x08 (bit 3 of byte 8).
     */
    private int Data5_7speed, Data5_6mode, Data6_6photo, Data6_7record, Data8_3landing, Data8_5tinyreset;
    public int Data7_6takeoff, Data8_4onestop;
    /**
     * Static so the static mHandler can clear Data4_6rollover when the 3 s flip timer fires.
     * Data7_7head holds 128 when heading mode is on.
     */
    public static int Data7_7head, Data4_6rollover;

    /**
     * Directory prefixes for captures. File names are appended directly, so each path must end
     * with a separator. onCreate creates both folders if they are missing.
     */
    private String photopath = FileManageSys.get_snapshot_path(), videopath = FileManageSys.get_record_path();
    private SharedPreferences mFirstPrefence;
    private ImageView track;
    private DrawingWithBezier newtrackview;
    private LinearLayout trackrate_layout;

    private ImageView setheight;
    /**
     * Side length of the square stick areas, set to Y/2 in viewLocation. It is static because
     * other views may read it.
     */
    public static float size;
    public static boolean turnupbool;
    FrameLayout trunup_fl;
    private int topbntw;
    /**
     * Static flags shared across instances. isTrack switches the screen between normal sticks and
     * the track-drawing view.
     */
    public static boolean isLanding = false;
    public static boolean isTrack = false;
    private static final String TAG = "newStartActivity";
    /**
     * Points at the latest created activity so other classes can reach it. It is not cleared in
     * onDestroy.
     */
    public static NewStartActivity instance = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screen-on flag keeps the display awake for the whole flight while this window is
        // shown.
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_start);
        Log.e(TAG, "-------------->OnCreate");
        // The order matters here. initView must fill every view field before viewLocation sizes
        // them, userInfo must be assigned before slidercurrent reads the stored mode, and
        // slidercurrent must set show1.mode before initcurrent2 centres the sticks by mode.
        instance = this;
        initView();
        // The top bar is 10% of screen height and each top button is 1.6 times that wide. For Y =
        // 1080 the bar is 108 px and each button is (int)172.8 = 172 px.
        linearlayout.getLayoutParams().height = (int) (Y * 0.1);
        d3.getLayoutParams().width = (int) (Y * 0.1 * 1.6);
        photo.getLayoutParams().width = (int) (Y * 0.1 * 1.6);
        record.getLayoutParams().width = (int) (Y * 0.1 * 1.6);
        turnup.getLayoutParams().width = (int) (Y * 0.1 * 1.6);
        speed.getLayoutParams().width = (int) (Y * 0.1 * 1.6);
        back.getLayoutParams().width = (int) (Y * 0.1 * 1.6);
        stop.getLayoutParams().width = (int) (Y * 0.1 * 1.6);
        viewLocation();
        // "test_info" stores the stick mode under "values". The default shared preferences hold
        // the trim values that resettune rewrites.
        userInfo = getSharedPreferences("test_info", MODE_PRIVATE);
        userInfocount = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        slidercurrent();
        initcurrent2();
        // Remote mode shows only video-related controls, and no directional pads are wired in
        // initSource. The hide image is switched to its pressed state even though the button
        // itself is gone.
        if (isRemote == true) {
            hide.setVisibility(View.GONE);
            allViewHide();
            pressViewHide();
            wholelayout.setBackgroundResource(R.color.white);
            back.setVisibility(View.VISIBLE);
            wifi.setVisibility(View.VISIBLE);
            files.setVisibility(View.VISIBLE);
            hide.setImageResource(R.drawable.hide_press);
            d3layout.setVisibility(View.VISIBLE);
            d3.setVisibility(View.VISIBLE);
            d3.setOnClickListener(new D3Listener());
        } else {//飞机模式
            // Aircraft mode: the press pads, take-off, one-key landing and the long-press stop
            // button are shown and wired.
            wholelayout.setBackgroundResource(R.color.white);
            if (!gravitybool) {
                pressViewVisible();
                d3layout.setVisibility(View.GONE);
                d3.setVisibility(View.GONE);
                stop.setVisibility(View.VISIBLE);
                stop.setOnLongClickListener(new LandingLister());
                takeoff.setVisibility(View.VISIBLE);
                takeoff.setOnClickListener(new TakeOffListener());
                landing.setVisibility(View.VISIBLE);
                landing.setOnClickListener(new OneLandingKeyListener());
            }
            allViewVisible();
        }
        mFirstPrefence = getSharedPreferences(KEY_GUIDE_ACTIVITY, MODE_PRIVATE);
        mFirstPrefence.getBoolean("isFirst", true);
        // Reads the current connection once. WifiStateReceiver updates the wifi icon on later
        // signal-strength and Wi-Fi state broadcasts.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiInfo = wifiManager.getConnectionInfo();
        wifistatereceiver = new WifiStateReceiver(this, wifi);
        filter = new IntentFilter();
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // isConnect records that the receiver is registered, so it is registered once per
        // instance. onDestroy unregisters it under the same flag.
        if (!isConnect) {
            registerReceiver(wifistatereceiver, filter);
            isConnect = true;
        }
        File photofolder = new File(photopath);
        File videofolder = new File(videopath);
        // mkdirs also creates missing parent directories, so the first run can save photos and
        // videos. Its boolean result is not checked.
        if (!photofolder.exists()) {
            photofolder.mkdirs();
        }
        if (!videofolder.exists()) {
            videofolder.mkdirs();
        }
        // Runs last: it resets the toggle flags and attaches the listeners. Its touch listeners
        // exist only in aircraft mode.
        initSource();
    }

    /**
     * Hides all eight directional images and their touch areas. The touch areas also need GONE,
     * because they, not the images, receive touches.
     */
    public void pressViewHide() {
        up_left.setVisibility(View.GONE);
        down_left.setVisibility(View.GONE);
        rotation_left.setVisibility(View.GONE);
        rotation_rigth.setVisibility(View.GONE);
        up_right.setVisibility(View.GONE);
        down_rigth.setVisibility(View.GONE);
        turnleft_rigth.setVisibility(View.GONE);
        turnright_rigth.setVisibility(View.GONE);

        up_left_ll.setVisibility(View.GONE);
        down_left_ll.setVisibility(View.GONE);
        rotation_left_ll.setVisibility(View.GONE);
        rotation_rigth_ll.setVisibility(View.GONE);
        up_right_ll.setVisibility(View.GONE);
        down_rigth_ll.setVisibility(View.GONE);
        turnleft_rigth_ll.setVisibility(View.GONE);
        turnright_rigth_ll.setVisibility(View.GONE);

    }

    /**
     * Shows both pads. Every press-key listener calls this on each touch while gravity is off, so
     * the pads stay visible during use.
     */
    public void pressViewVisible() {
        up_left.setVisibility(View.VISIBLE);
        down_left.setVisibility(View.VISIBLE);
        rotation_left.setVisibility(View.VISIBLE);
        rotation_rigth.setVisibility(View.VISIBLE);


        up_left_ll.setVisibility(View.VISIBLE);
        down_left_ll.setVisibility(View.VISIBLE);
        rotation_left_ll.setVisibility(View.VISIBLE);
        rotation_rigth_ll.setVisibility(View.VISIBLE);


        up_right.setVisibility(View.VISIBLE);
        down_rigth.setVisibility(View.VISIBLE);
        turnleft_rigth.setVisibility(View.VISIBLE);
        turnright_rigth.setVisibility(View.VISIBLE);

        up_right_ll.setVisibility(View.VISIBLE);
        down_rigth_ll.setVisibility(View.VISIBLE);
        turnleft_rigth_ll.setVisibility(View.VISIBLE);
        turnright_rigth_ll.setVisibility(View.VISIBLE);
    }

    /**
     * Gravity layout for mode 2: the tilt overlay covers the right half of the screen (margin X/2
     * in GravityListener), so only the left pad stays visible.
     */
    public void gravityPressKeyState() {
        up_left.setVisibility(View.VISIBLE);
        down_left.setVisibility(View.VISIBLE);
        rotation_left.setVisibility(View.VISIBLE);
        rotation_rigth.setVisibility(View.VISIBLE);

        up_left_ll.setVisibility(View.VISIBLE);
        down_left_ll.setVisibility(View.VISIBLE);
        rotation_left_ll.setVisibility(View.VISIBLE);
        rotation_rigth_ll.setVisibility(View.VISIBLE);


        up_right.setVisibility(View.GONE);
        down_rigth.setVisibility(View.GONE);
        turnleft_rigth.setVisibility(View.GONE);
        turnright_rigth.setVisibility(View.GONE);

        up_right_ll.setVisibility(View.GONE);
        down_rigth_ll.setVisibility(View.GONE);
        turnleft_rigth_ll.setVisibility(View.GONE);
        turnright_rigth_ll.setVisibility(View.GONE);
    }

    /**
     * Gravity layout for mode 1: the overlay sits at margin 0 over the left half, so only the
     * right pad stays visible.
     */
    public void gravityPressKeyState1() {
        up_left.setVisibility(View.GONE);
        down_left.setVisibility(View.GONE);
        rotation_left.setVisibility(View.GONE);
        rotation_rigth.setVisibility(View.GONE);

        up_left_ll.setVisibility(View.GONE);
        down_left_ll.setVisibility(View.GONE);
        rotation_left_ll.setVisibility(View.GONE);
        rotation_rigth_ll.setVisibility(View.GONE);


        up_right.setVisibility(View.VISIBLE);
        down_rigth.setVisibility(View.VISIBLE);
        turnleft_rigth.setVisibility(View.VISIBLE);
        turnright_rigth.setVisibility(View.VISIBLE);

        up_right_ll.setVisibility(View.VISIBLE);
        down_rigth_ll.setVisibility(View.VISIBLE);
        turnleft_rigth_ll.setVisibility(View.VISIBLE);
        turnright_rigth_ll.setVisibility(View.VISIBLE);

    }

    /**
     * Preference file name for the first-run guide. onCreate reads its "isFirst" value.
     */
    private static final String KEY_GUIDE_ACTIVITY = "guide_activity";

    /**
     * Stops the 40 ms frame sender except in track or remote mode. Both references are nulled so
     * that a later sendMessage call, which only starts a sender while timersend is null, can
     * create a new one.
     */
    public void stopSendMsg() {
        Log.e(TAG, "stopSendMsg");
        if (timersend != null && mTimerTask != null) {// 数据发送及接收的任务Timer不为空的话，就将第一个控制发送及接收的Timer关闭，
            if (isTrack) {//如果是轨迹模式就不关闭发送数据线程
                return;
            }
            if (isRemote) {//如果是视频模式就暂时不关闭发送数据的线程Timer
                return;
            }
            timersend.cancel();
            timersend = null;
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }


    /**
     * Turns all toggles off and clears the flag bytes so each new screen starts with no pending
     * command. Data5_6mode, Data8_4onestop and Data8_5tinyreset are not touched here.
     */
    private void initSource() {
        setheightbool = false;
        speedbool = false;
        headbool = false;
        turnupbool = false;
        gravitybool = false;

        // These four buttons are wired in both modes. In remote mode gravity, setheight and mode
        // are hidden, so only hide can be reached, and it is hidden too.
        gravity.setOnClickListener(new GravityListener());
        hide.setOnClickListener(new HideListener());
        setheight.setOnClickListener(new HeigthListener());
        mode.setOnClickListener(new ModeListener());

        Data5_7speed = 0;
        Data6_6photo = 0;
        Data6_7record = 0;
        Data7_6takeoff = 0;
        Data7_7head = 0;
        Data4_6rollover = 0;
        Data8_3landing = 0;


        if (!isRemote) {//如果是飞机模式就为所有的实践添加监听事件
            up_left_ll.setOnTouchListener(new PressKeyLeftTTouch());
            down_left_ll.setOnTouchListener(new PressKeyLeftBTouch());
            rotation_left_ll.setOnTouchListener(new PressKeyLeftLTouch());
            rotation_rigth_ll.setOnTouchListener(new PressKeyLeftRTouch());


            up_right_ll.setOnTouchListener(new PressKeyRigthTTouch());
            down_rigth_ll.setOnTouchListener(new PressKeyRigthBTouch());
            turnleft_rigth_ll.setOnTouchListener(new PressKeyRigthLTouch());
            turnright_rigth_ll.setOnTouchListener(new PressKeyRigthRTouch());
        }
    }

    /**
     * Looks up every view by id. Many targets are static fields (show1, show2, upl, head,
     * trackball, turnup), so they always refer to the views of the most recently created instance.
     */
    private void initView() {
        wholelayout = (FrameLayout) findViewById(R.id.wholelayout);

        newtrackview = (DrawingWithBezier) findViewById(R.id.newtrackview);
        trackball = (ImageView) findViewById(R.id.newtrackball);
        tra_mid = (ImageView) findViewById(R.id.newtra_mid);

        landing = (ImageView) findViewById(R.id.landing);
        takeoff = (ImageView) findViewById(R.id.takeoff);

        show1 = (AirSld) findViewById(R.id.show1);
        show2 = (AirSld) findViewById(R.id.show2);
        upl = (TextView) findViewById(R.id.upl);
        leftl = (TextView) findViewById(R.id.leftl);
        upr = (TextView) findViewById(R.id.upr);
        leftr = (TextView) findViewById(R.id.leftr);
        track = (ImageView) findViewById(R.id.track);
        up_left = (ImageView) findViewById(R.id.left_up_img);
        down_left = (ImageView) findViewById(R.id.left_down_img);
        rotation_left = (ImageView) findViewById(R.id.left_left_img);
        rotation_rigth = (ImageView) findViewById(R.id.left_right_img);
        up_right = (ImageView) findViewById(R.id.turnup_right_img);
        down_rigth = (ImageView) findViewById(R.id.turndown_right_img);
        turnleft_rigth = (ImageView) findViewById(R.id.turnleft_right_img);
        turnright_rigth = (ImageView) findViewById(R.id.turnright_right_img);
        up_left_ll = (RelativeLayout) findViewById(R.id.left_up_ll);
        down_left_ll = (RelativeLayout) findViewById(R.id.left_down_ll);
        rotation_left_ll = (RelativeLayout) findViewById(R.id.left_left_ll);
        rotation_rigth_ll = (RelativeLayout) findViewById(R.id.left_right_ll);
        up_right_ll = (RelativeLayout) findViewById(R.id.turnup_right_ll);
        down_rigth_ll = (RelativeLayout) findViewById(R.id.turndown_right_ll);
        turnleft_rigth_ll = (RelativeLayout) findViewById(R.id.turnleft_right_ll);
        turnright_rigth_ll = (RelativeLayout) findViewById(R.id.turnright_right_ll);
        //重力感应
        mMiddleThro_Grivity = (ImageView) findViewById(R.id.middle_grivtiybg);
        trackrate_layout = (LinearLayout) findViewById(R.id.newtrackrate_layout);
        linearlayout = (LinearLayout) findViewById(R.id.aircraftlayout);

        mainlayout = (FrameLayout) findViewById(R.id.mainlayout);
        d3 = (ImageView) findViewById(R.id.d3);
        d3layout = (LinearLayout) findViewById(R.id.vrlayout);
        photo = (ImageView) findViewById(R.id.take_photo);
        record = (ImageView) findViewById(R.id.record);
        turnup = (ImageView) findViewById(R.id.turnup);

        speed = (ImageView) findViewById(R.id.speed2);
        stop = (ImageView) findViewById(R.id.stop);
        back = (ImageView) findViewById(R.id.back);
        resettune = (ImageView) findViewById(R.id.resettune);
        hide = (ImageView) findViewById(R.id.hide);
        files = (ImageView) findViewById(R.id.files);
        gravity = (ImageView) findViewById(R.id.gravity);
        wifi = (ImageView) findViewById(R.id.wifi);
        setheight = (ImageView) findViewById(R.id.setheight);
        head = (ImageView) findViewById(R.id.head);
        mode = (ImageView) findViewById(R.id.mode);
        record_time = (TextView) findViewById(R.id.record_time);
        video_view = (lgXxhView) findViewById(R.id.sView);
        package1 = (Seekbar_package) findViewById(R.id.package1);
        package2 = (Seekbar_package) findViewById(R.id.package2);
        package3 = (Seekbar_package) findViewById(R.id.package3);
        package4 = (Seekbar_package) findViewById(R.id.package4);

    }

    /**
     * Builds FrameLayout params with top-left margins and zero right and bottom margins; doubles
     * are truncated to int. A width or height of 0 keeps WRAP_CONTENT. Callers that pass
     * LayoutParams.WRAP_CONTENT (-2) store -2, which is the same constant.
     */
    private FrameLayout.LayoutParams setlayout(double marginleft, double margintop, double width, double height) {

        FrameLayout.LayoutParams paramsz = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsz.setMargins((int) marginleft, (int) margintop, 0, 0);
        if (width != 0)
            paramsz.width = (int) width;
        if (height != 0)
            paramsz.height = (int) height;
        return paramsz;

    }

    /**
     * Like setlayout, but it applies the params to the view itself and treats 0 as a real size.
     */
    private void setLLlayout(double marginleft, double margintop, double width, double height, View view) {

        FrameLayout.LayoutParams paramsz = new FrameLayout.LayoutParams((int) width, (int) height);
        paramsz.setMargins((int) marginleft, (int) margintop, 0, 0);
        view.setLayoutParams(paramsz);

    }

    /**
     * RelativeLayout version of setlayout for the images inside the press-key containers. Callers
     * add CENTER_IN_PARENT so each image is centred in its touch area.
     */
    private RelativeLayout.LayoutParams setlayoutPress(double marginleft, double margintop, double width, double height) {

        RelativeLayout.LayoutParams paramszpress = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramszpress.setMargins((int) marginleft, (int) margintop, 0, 0);
        if (width != 0)
            paramszpress.width = (int) width;
        if (height != 0)
            paramszpress.height = (int) height;
        return paramszpress;

    }

    /**
     * Places every control from screen size alone. Traced for X = 1920 and Y = 1080: size is 540,
     * margintop is 270, and the left stick area spans x 211.2..751.2 from y 270.
     */
    public void viewLocation() {
        int topw = (int) (Y * 0.1);
        topbntw = (int) (topw * 1.6);

        linearlayout.getLayoutParams().height = (int) (Y * 0.1);
        d3.getLayoutParams().width = (int) (Y * 0.1 * 1.6);
        photo.getLayoutParams().width = (int) (Y * 0.1 * 1.6);
        record.getLayoutParams().width = (int) (Y * 0.1 * 1.6);
        turnup.getLayoutParams().width = (int) (Y * 0.1 * 1.6);
        speed.getLayoutParams().width = (int) (Y * 0.1 * 1.6);
        back.getLayoutParams().width = (int) (Y * 0.1 * 1.6);
        stop.getLayoutParams().width = (int) (Y * 0.1 * 1.6);

        // Density converts the 40 dp and 190 dp seek-bar sizes to pixels, rounding with +0.5f. At
        // density 2, seekbarheight is 80 and seekbarwidth is 380.
        float scale = getResources().getDisplayMetrics().density;

        // Side buttons are 12% of Y wide with a 1.6:1 aspect, so Y = 1080 gives 129.6 × 81.
        double bntW = Y * 0.12;
        double bntH = Y * 0.12 / 1.6;


        // The record timer label sits in the bottom-left corner. For 1080 px its top is 1080 - 30
        // - 54 = 996.
        FrameLayout.LayoutParams params = setlayout((int) (X * 0.01),
                (int) (Y - 30 - Y * 0.05), LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        record_time.setTextSize(0, (float) textSize);
        record_time.setLayoutParams(params);

        // The take-off background is 2/5 of the width and centred, so X = 1920 gives width 768 at
        // left 576. The params this returns are not applied to any view.
        int mTakeOffBgWidth = 2 * X / 5;
        int mTakeoffBgLeft = (X - mTakeOffBgWidth) / 2;
        double mHeadMarginTop = Y - bntH;
        setlayout(mTakeoffBgLeft,
                (int) (Y - 15 - Y * 0.05 - Y * 0.35 / 1.5),
                mTakeOffBgWidth, (int) (Y * 0.15));


        // The landing button is 7% × 14% of the screen and centred horizontally. For 1920 × 1080
        // it is 134 × 151 at left 892, top (int)(1080 - 162 - 194.4) = 723.
        FrameLayout.LayoutParams paramsonekey = new FrameLayout.LayoutParams(
                (int) (X * 0.07), (int) (Y * 0.14));
        paramsonekey.setMargins((int) (X / 2 - X * 0.07 / 2),
                (int) (Y - Y * 0.15 - Y * 0.18), 0, 0);
        landing.setLayoutParams(paramsonekey);

        FrameLayout.LayoutParams paramsonekeytakeoff = new FrameLayout.LayoutParams(
                (int) (X * 0.07), (int) (Y * 0.14));
        // The take-off button uses the same size and column as landing, with its top at half the
        // screen height (540 for Y = 1080).
        paramsonekeytakeoff.setMargins((int) (X / 2 - X * 0.07 / 2), Y / 2, 0, 0);
        takeoff.setLayoutParams(paramsonekeytakeoff);


        // Gravity sits one button height above the bottom-left offset; resettune is one more
        // button height plus 1% of Y above it. For 1080 that gives tops 928.5 and 836.
        FrameLayout.LayoutParams paramsg = setlayout((X * 0.01),
                (Y - 30 - Y * 0.05 - Y * 0.12 / 1.6), bntW, bntH);
        gravity.setLayoutParams(paramsg);

        FrameLayout.LayoutParams paramres = setlayout((int) (X * 0.01),
                (int) (Y - 30 - Y * 0.05 - Y * 0.12 / 1.6 * 2 - Y * 0.01),
                bntW, bntH);
        resettune.setLayoutParams(paramres);
        // Files and wifi are right-aligned: left = X - 1% of X - button width. mHeadMarginTop = Y
        // - bntH puts wifi flush with the bottom and files one button plus a 1% gap above it.
        FrameLayout.LayoutParams paramfil = setlayout((X - X * 0.01 - Y * 0.12),
                mHeadMarginTop - bntH - Y * 0.01, bntW, bntH);
        files.setLayoutParams(paramfil);
        FrameLayout.LayoutParams paramwif = setlayout(
                (X - X * 0.01 - Y * 0.12), mHeadMarginTop, bntW, bntH);
        wifi.setLayoutParams(paramwif);
        int seekbarheight = (int) (40 * scale + 0.5f);
        // Head, mode and track form a bottom row at 38%, 46% and 54% of the width, each 95% of a
        // side button wide.
        FrameLayout.LayoutParams paramshea = setlayout(0.38 * X, mHeadMarginTop, bntW * 0.95, bntH);
        head.setLayoutParams(paramshea);
        FrameLayout.LayoutParams paramsmod = setlayout(0.46 * X, mHeadMarginTop, bntW * 0.95, bntH);
        mode.setLayoutParams(paramsmod);
        track.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams paramsTrack = setlayout(0.54 * X, mHeadMarginTop, bntW * 0.95, bntH);
        track.setLayoutParams(paramsTrack);


        // The video surface fills the whole screen behind every other control.
        video_view.getLayoutParams().width = X;
        video_view.getLayoutParams().height = Y;

        int seekbarwidth = (int) (190 * scale + 0.5f);
        FrameLayout.LayoutParams paramsbar1 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // package1 is placed from the right edge using half the bar width and half its height, 10
        // px in, with a right margin of -X. package4 mirrors it at left -seekbarheight. Both have
        // the same vertical position: 2.8/6 of Y minus a quarter of the bar height.
        paramsbar1.setMargins(X - seekbarwidth / 2 - seekbarheight / 2 - 10,
                (int) ((Y * 2.8 / 6 - seekbarheight / 4)), -X, 0);
        package1.setLayoutParams(paramsbar1);
        // The bottom trim bars both sit 15 px plus one bar height above the bottom. package3
        // starts at the middle plus 4% of X plus 14% of Y.
        FrameLayout.LayoutParams paramsbar2 = setlayout(X * 0.1, Y - 15 - seekbarheight, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        package2.setLayoutParams(paramsbar2);
        FrameLayout.LayoutParams paramsbar3 = setlayout((int) (0.5 * X + X * 0.02 * 2 + Y * 0.14), Y - 15 - seekbarheight, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        package3.setLayoutParams(paramsbar3);
        FrameLayout.LayoutParams paramsbar4 = setlayout(-seekbarheight,
                (int) ((Y * 2.8 / 6 - seekbarheight / 4)), LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        package4.setLayoutParams(paramsbar4);

        // Pad image sizes. Up and down images for 1080 px are (int)97.2 = 97 × (int)48.6 = 48;
        // side images are 86.4 tall and 46.656 wide.
        double width = (int) (Y * 0.09), height = (int) (Y * 0.045);
        double heightLeft = Y * 0.08, widthLeft = heightLeft * 0.54;
        // Y / 2 is integer division before widening, so an odd height such as 1081 still gives
        // 540.
        size = Y / 2;
        // Press-area geometry for 1080 px: a 145.5 × 155.52 touch box. Side boxes are centred on
        // the stick's vertical middle at top 462.24. The up box top is 270 - (155.52 - 48) / 2 =
        // 216.24, and the down box top is 270 + 540 - 77.76 - 24 = 708.24.
        double pressTopMarginTop = margintop * 0.8;
        double pressLayoutW = width * 1.5;
        double pressLayoutH = heightLeft * 1.8;
        double pressKeyLeftMarginTop = Y / 2 - pressLayoutH / 2;
        double pressKeyTopMarginTop = margintop - (pressLayoutH - height) / 2;
        double pressKeyButtomMargintop = margintop + size - (pressLayoutH / 2) - (height / 2);
        // Centres the box on the left stick: 211.2 + 270 - 72.75 = 408.45, so the box centre is
        // 481.2, the middle of 211.2..751.2.
        double pressKeyMarginLeft = (0.11 * X) + size / 2 - pressLayoutW / 2;
        FrameLayout.LayoutParams paramsl = setlayout(0.11 * X, margintop, size, Y / 2);
        show1.setLayoutParams(paramsl);
        // Y * 7 / 100 is integer arithmetic (7560 / 100 = 75 for Y = 1080), which centres a label
        // about 75 px wide over the stick.
        FrameLayout.LayoutParams params2 = setlayout((0.11 * X) + (size - Y * 7 / 100) / 2,
                pressTopMarginTop,
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        upl.setTextSize(0, (float) (Y * 0.035));
        upl.setGravity(Gravity.CENTER);
        upl.setLayoutParams(params2);


        // Y * 7 / 200 is also integer (37 for 1080 px), so this label's top is 270 + (540 - 37) /
        // 2 = 521.5.
        FrameLayout.LayoutParams params3 = setlayout((0.41 * X),
                (int) (margintop + (size - Y * 7 / 200) / 2),
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        leftl.setTextSize(0, (float) (Y * 0.035));
        leftl.setGravity(Gravity.CENTER);
        leftl.setLayoutParams(params3);
        RelativeLayout.LayoutParams paramsTurnUp = setlayoutPress(0, 0, width, height);
        paramsTurnUp.addRule(RelativeLayout.CENTER_IN_PARENT);
        up_left.setLayoutParams(paramsTurnUp);

        FrameLayout.LayoutParams up_left_ll_params = setlayout(pressKeyMarginLeft, pressKeyTopMarginTop, pressLayoutW, pressLayoutH);
        up_left_ll.setLayoutParams(up_left_ll_params);


        paramsRation_left = setlayoutPress(0, 0, widthLeft, heightLeft);
        paramsRation_left.addRule(RelativeLayout.CENTER_IN_PARENT);
        rotation_left.setLayoutParams(paramsRation_left);

        // The box is shifted so the side image centre lands on the stick's left edge. For 1080 px
        // that is 211.2 - (145.5 - 46.656) / 2 = 161.778.
        double magrinLeftRation = marginleft - (pressLayoutW - widthLeft) / 2;
        FrameLayout.LayoutParams paramsRation_left_ll = setlayout(magrinLeftRation, pressKeyLeftMarginTop, pressLayoutW, pressLayoutH);
        rotation_left_ll.setLayoutParams(paramsRation_left_ll);


        paramsRation_right = setlayoutPress(0, 0, widthLeft, heightLeft);
        paramsRation_right.addRule(RelativeLayout.CENTER_IN_PARENT);
        rotation_rigth.setLayoutParams(paramsRation_right);

        // Mirror of the left-edge placement for the stick's right edge: 211.2 + 540 - 72.75 -
        // 23.328 = 655.122 for 1080 px.
        double magrinLeftRation1 = marginleft + size - (pressLayoutW / 2) - (widthLeft / 2);
        FrameLayout.LayoutParams paramsRation_right_ll = setlayout(magrinLeftRation1, pressKeyLeftMarginTop, pressLayoutW, pressLayoutH);
        rotation_rigth_ll.setLayoutParams(paramsRation_right_ll);

        /////////////turn down ///////////////
        RelativeLayout.LayoutParams paramsTurndown = setlayoutPress(0, 0, width, height);
        paramsTurndown.addRule(RelativeLayout.CENTER_IN_PARENT);
        down_left.setLayoutParams(paramsTurndown);
        FrameLayout.LayoutParams paramsTurndown_ll = setlayout(pressKeyMarginLeft, pressKeyButtomMargintop, pressLayoutW, pressLayoutH);
        down_left_ll.setLayoutParams(paramsTurndown_ll);
        //////////right//////////////
        double show2MarginLeft = X * 0.6;
        double rightUpDoW = (size / 2) + show2MarginLeft - (pressLayoutW / 2);
        RelativeLayout.LayoutParams params5 = setlayoutPress(0, 0, width, height);
        params5.addRule(RelativeLayout.CENTER_IN_PARENT);
        up_right.setLayoutParams(params5);
        FrameLayout.LayoutParams paramsup_right_ll = setlayout(rightUpDoW, pressKeyTopMarginTop, pressLayoutW, pressLayoutH);
        up_right_ll.setLayoutParams(paramsup_right_ll);

        paramsTurnRigthL = setlayoutPress(0, 0, widthLeft, heightLeft);
        paramsTurnRigthL.addRule(RelativeLayout.CENTER_IN_PARENT);
        turnleft_rigth.setLayoutParams(paramsTurnRigthL);
        double pressKeyMarginLeft1 = show2MarginLeft - (pressLayoutW - widthLeft) / 2;
        FrameLayout.LayoutParams paramsTurnRigthL_ll = setlayout(pressKeyMarginLeft1, pressKeyLeftMarginTop, pressLayoutW, pressLayoutH);
        turnleft_rigth_ll.setLayoutParams(paramsTurnRigthL_ll);


        RelativeLayout.LayoutParams paramsTurnRightR = setlayoutPress(0, 0, widthLeft, heightLeft);
        paramsTurnRightR.addRule(RelativeLayout.CENTER_IN_PARENT);
        turnright_rigth.setLayoutParams(paramsTurnRightR);

        double magrinLeftTurnRigth = size + show2MarginLeft - (pressLayoutW / 2) - (widthLeft / 2);
        FrameLayout.LayoutParams paramsTurnRightR_ll = setlayout(magrinLeftTurnRigth, pressKeyLeftMarginTop, pressLayoutW, pressLayoutH);
        turnright_rigth_ll.setLayoutParams(paramsTurnRightR_ll);

        RelativeLayout.LayoutParams paramsDownR = setlayoutPress(0, 0, width, height);
        paramsDownR.addRule(RelativeLayout.CENTER_IN_PARENT);
        down_rigth.setLayoutParams(paramsDownR);
        FrameLayout.LayoutParams paramsDownR_ll = setlayout(rightUpDoW, pressKeyButtomMargintop, pressLayoutW, pressLayoutH);
        down_rigth_ll.setLayoutParams(paramsDownR_ll);
        ////////////////////////
        FrameLayout.LayoutParams paramsr = setlayout(show2MarginLeft, margintop, size, size);
        show2.setLayoutParams(paramsr);

        FrameLayout.LayoutParams uprparams = setlayout(rightUpDoW + (float) (Y * 0.035), pressTopMarginTop, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        upr.setTextSize(0, (float) (Y * 0.035));
        upr.setGravity(Gravity.CENTER);
        upr.setLayoutParams(uprparams);
        // The right-stick side label sits left of show2 by three label heights (3 × 37.8 = 113.4
        // px for 1080).
        FrameLayout.LayoutParams params6 = setlayout(show2MarginLeft - (Y * 0.035 * 3),
                (int) (margintop + (size - Y * 7 / 200) / 2),
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        leftr.setTextSize(0, (float) (Y * 0.035));
        leftr.setGravity(Gravity.CENTER);
        leftr.setLayoutParams(params6);

        // The track speed bar sits at 5% of X, 15% of Y above the bottom, 1.5 stick sizes wide.
        // For 1080 px it is 810 × 121.5.
        FrameLayout.LayoutParams paramstramid = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramstramid.setMargins((int) (0.05 * X), (int) (Y - Y * 0.15), 0, 0);
        paramstramid.width = (int) (size * 1.5);
        paramstramid.height = (int) ((size * 1.5) * 0.15);
        trackrate_layout.setLayoutParams(paramstramid);


    }

    /**
     * Performs a blocking GET with a 5 s connect timeout. It returns the body decoded as UTF-8
     * only for status 200, and null for any other status or any IOException. The second
     * getResponseCode call reuses the response already read. Because of the network access,
     * Android requires calling it off the main thread.
     */
    private String getHtml(String path) {
        try {
            URL url = new URL(path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            System.out.println("connection.getResponseCode() = " + connection.getResponseCode());
            if (connection.getResponseCode() == 200) {
                byte[] data = read(connection.getInputStream());
                return new String(data, "UTF-8");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies the stream in 1 KB chunks until read returns -1, then closes it. The whole body is
     * held in memory. If read throws, the exception propagates and the close is skipped.
     */
    private byte[] read(InputStream inStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, len);
        }
        inStream.close();
        return outputStream.toByteArray();
    }

    /**
     * rate is the track speed step, kept in 0..2 by onTrackClick. recordTime is written on the
     * record timer thread and shown by UI_Handler. hideswitch is true while the controls are
     * hidden by the hide button.
     */
    private boolean isRecord = false;
    private int rate = 0;
    private String recordTime = "";
    private boolean hideswitch = false;

    private void stopVideo() {// 关闭录像
        // A nonzero RecordState means a recording is in progress. The label is reset and the
        // duration poller stopped only in that case.
        if (mLogicWiFi.RecordState() != 0) {
            mLogicWiFi.StopRecord();
            record.setImageResource(R.drawable.record_off);
            record_time.setVisibility(View.GONE);
            record_time.setText("00:00");
            StopTimerTask();
        }
    }

    private void startVideo() {// 开启录像
        // Starts only when idle and connected. The clip and a 150 × 150 thumbnail share one
        // timestamp base name in videopath, for example <time>.mp4 and <time>.jpg.
        if (mLogicWiFi.RecordState() == 0 && mLogicWiFi.IsConnect() == 1) {
            Date date = new Date();
            String time = FileManageSys.y_sformat.format(date);
            name = videopath + time + ".mp4";
            String thumName = videopath + time + ".jpg";
            record.setImageResource(R.drawable.record_press);
            mLogicWiFi.StartRecord(false, name);
            mLogicWiFi.CapturePhoto(thumName, 150, 150);
            record_time.setVisibility(View.VISIBLE);
            record_time.setText("00:00");
            StartTimerTask();
        }
    }

    private String name;

    /**
     * Dispatches on the clicked view's id. Ids not listed here are ignored.
     */
    public void onClick(final View view) {
        System.out.println("view.getId(): " + view.getId());
        Intent mIntent;
        switch (view.getId()) {
            case R.id.take_photo:
                takePhoto();
                break;
            case R.id.record:
                // Recording toggles on the library's own state rather than a local flag, so a
                // press after an external stop starts a new clip.
                isRecord = (mLogicWiFi.RecordState() == 0);
                if (isRecord) {
                    startVideo();
                } else {
                    stopVideo();
                }
                break;
            case R.id.back:
                // In track mode, back restores the normal controls instead of closing the screen.
                // With gravity on, the right stick and pad are hidden again because the tilt
                // overlay replaces them.
                if (isTrack) {
                    isTrack = false;
                    allViewVisible();
                    rightPressKeyVisible();
                    stop.setVisibility(View.VISIBLE);
                    trackrate_layout.setVisibility(View.GONE);
                    newtrackview.setVisibility(View.GONE);
                    DrawingWithBezier.endAnimer();
                    stop.setImageResource(R.drawable.btnstop_nor);
                    if (gravitybool) {
                        mMiddleThro_Grivity.setVisibility(View.VISIBLE);
                        show2.setVisibility(View.GONE);
                        rightPressKeyInvisble();
                    }
                    break;
                } else {
                    // Closes the screen with a slide-down transition. Cleanup happens in onPause
                    // and onDestroy.
                    finish();
                    overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
                }
                break;
            case R.id.files:
                mIntent = new Intent(this, FilesActivity.class);
                startActivity(mIntent);
                overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_top);
                break;
        }
    }

    /**
     * Hides the right directional pad and its touch areas; used when track mode takes over the
     * right side.
     */
    private void rightPressKeyInvisble() {
        up_right.setVisibility(View.GONE);
        down_rigth.setVisibility(View.GONE);
        turnleft_rigth.setVisibility(View.GONE);
        turnright_rigth.setVisibility(View.GONE);

        up_right_ll.setVisibility(View.GONE);
        down_rigth_ll.setVisibility(View.GONE);
        turnleft_rigth_ll.setVisibility(View.GONE);
        turnright_rigth_ll.setVisibility(View.GONE);

    }

    private void rightPressKeyVisible() {
        up_right.setVisibility(View.VISIBLE);
        down_rigth.setVisibility(View.VISIBLE);
        turnleft_rigth.setVisibility(View.VISIBLE);
        turnright_rigth.setVisibility(View.VISIBLE);

        up_right_ll.setVisibility(View.VISIBLE);
        down_rigth_ll.setVisibility(View.VISIBLE);
        turnleft_rigth_ll.setVisibility(View.VISIBLE);
        turnright_rigth_ll.setVisibility(View.VISIBLE);

    }

    /**
     * Steps the track speed within 0..2 and shows it on tra_mid via its image level. The animation
     * time is (2 + rate) × 2.3, so rates 0, 1 and 2 give 4.6, 6.9 and 9.2.
     */
    public void onTrackClick(View view) {
        switch (view.getId()) {
            case R.id.newtra_sub:
                rate--;
                if (rate <= 0) {
                    rate = 0;
                }
                tra_mid.setImageLevel(rate);
                DrawingWithBezier.Translate_Time = ((2 + rate) * 2.3);
                break;
            case R.id.newtra_add:
                rate++;
                if (rate >= 2) {
                    rate = 2;
                }
                tra_mid.setImageLevel(rate);
                DrawingWithBezier.Translate_Time = ((2 + rate) * 2.3);
                break;
        }
    }

    public void onClickFunc(View view) {
        switch (view.getId()) {
            case R.id.speed2:
                // Speed toggles bit 7 of byte 5 (value 128), and the icon shows the current state.
                if (!speedbool) {
                    speedbool = true;
                    Data5_7speed = 128;
                    speed.setImageResource(R.drawable.highspeed);
                } else {
                    speedbool = false;
                    Data5_7speed = 0;
                    speed.setImageResource(R.drawable.lowspeed);
                }
                break;
            case R.id.turnup:
                // A flip can be armed only when throttle is above 0. Arming puts 64 into byte 4
                // for at most 3 s; the turnup timer or the next directional press clears it.
                if (show1.thro > 0) {
                    turnupbool = (turnupbool ? false : true);
                    if (turnupbool) {
                        Data4_6rollover = 64;
                        turnup.setImageResource(R.drawable.turnup_press);
                        StartTurnupTimer();
                    } else {
                        StopTurnupTimer();
                        Data4_6rollover = 0;
                        turnup.setImageResource(R.drawable.turnup_off);
                    }
                } else {
                    return;
                }
                break;
            case R.id.resettune:
                // Trim reset: stores 32 for elev, rudd and aile, redraws all four trim bars, and
                // sends 32 in byte 8 for 3 s. During those 3 s the button is disabled so the pulse
                // cannot be restarted.
                resettune.setEnabled(false);
                resettune.setImageResource(R.drawable.resettune_press);
                userInfocount.edit().putInt("elev", 32).apply();
                userInfocount.edit().putInt("rudd", 32).apply();
                userInfocount.edit().putInt("aile", 32).apply();
                package1.initView();
                package2.initView();
                package3.initView();
                package4.initView();

                Data8_5tinyreset = 32;
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        resettune.setEnabled(true);
                        resettune.setImageResource(R.drawable.resettune_off);
                        Data8_5tinyreset = 0;
                    }
                };
                Handler handD = new Handler();
                handD.postDelayed(r, 3000);

                break;
            case R.id.head:
                // Heading mode toggles bit 7 of byte 7 (value 128).
                if (!headbool) {
                    headbool = true;
                    Data7_7head = 128;
                    head.setImageResource(R.drawable.head_press);
                } else {
                    headbool = false;
                    Data7_7head = 0;
                    head.setImageResource(R.drawable.head_off);
                }
                break;
            case R.id.track:
                // Enters track mode only when not already in it. The left stick stays for throttle
                // while the drawing view, stop, record, photo and back remain.
                // DrawingWithBezier.initballp is called to set up the path ball.
                if (!isTrack) {
                    isTrack = true;
                    allViewHide();
                    rightPressKeyInvisble();
                    upl.setVisibility(View.VISIBLE);
                    leftl.setVisibility(View.VISIBLE);
                    newtrackview.setVisibility(View.VISIBLE);
                    record.setVisibility(View.VISIBLE);
                    photo.setVisibility(View.VISIBLE);
                    back.setVisibility(View.VISIBLE);
                    show1.setVisibility(View.VISIBLE);
                    stop.setVisibility(View.VISIBLE);
                    trackrate_layout.setVisibility(View.VISIBLE);
                    DrawingWithBezier.initballp();
                    stop.setImageResource(R.drawable.btnstop_nor);
                    if (gravitybool) {
                        mMiddleThro_Grivity.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    /**
     * Mirrors trim values at or below 31 as 32 - value, capped at 31; values 32 and above pass
     * through. For example 10 → 22, 31 → 1, 0 → 32 → 31, and 40 → 40.
     */
    public int getSeekbarValue(int value) {

        int tmpvalue = value;
        if (tmpvalue <= 31) {
            tmpvalue = 31 - tmpvalue + 1;
            if (tmpvalue > 31) {
                tmpvalue = 31;
            }
        }
        return tmpvalue;
    }

    /**
     * Starts the frame sender only while timersend is null, so repeated calls from onResume and
     * CallbackConnectState create one sender. The task runs every 40 ms (25 frames per second) on
     * the Timer thread. It reads fields that the UI thread and the press-key timers update.
     */
    public void sendMessage() {
        if (timersend == null) {
            timersend = new Timer();
            timersend.schedule(mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Throttle is sent raw; the byte cast keeps the low 8 bits, so 0..255 map
                    // directly.
                    targets[0] = (byte) show1.thro;
                    // Elevation encoding: above centre becomes value - 128 (219 → 91), below
                    // centre becomes 255 - value (36 → 219, 0 → 255), and exactly 128 stays 128.
                    if (show1.elev > 128)
                        targets[1] = (byte) (show1.elev - 128);
                    else if (show1.elev < 128)
                        targets[1] = (byte) (255 - show1.elev);
                    else targets[1] = (byte) show1.elev;
                    // Rudder keeps values of 128 and above, and values below centre become 127 -
                    // value. For example 36 → 91 and 0 → 127, so left deflection lands in 0..127.
                    if (show1.rudd >= 128)
                        targets[2] = (byte) (show1.rudd);
                    else targets[2] = (byte) (127 - show1.rudd);
                    // Aileron uses the same encoding as rudder: 219 stays 219, and 36 becomes 91.
                    if (show1.aile >= 128)
                        targets[3] = (byte) (show1.aile);
                    else targets[3] = (byte) (127 - show1.aile);
                    // Byte 4 is 32 with no flip and 96 (32 + 64) while a flip is armed.
                    targets[4] = (byte) ((Data4_6rollover + 32) & 0xff);

                    // Bytes 5 to 7 add the mirrored trim to the flag bits. The & 0xff wraps any
                    // sum above 255 instead of failing.
                    targets[5] = (byte) ((getSeekbarValue(Seekbar_package.elev)
                            + Data5_6mode + Data5_7speed) & 0xff);
                    targets[6] = (byte) ((getSeekbarValue(Seekbar_package.rudd)
                            + Data6_6photo + Data6_7record) & 0xff);
                    targets[7] = (byte) ((getSeekbarValue(Seekbar_package.aile)
                            + Data7_6takeoff + Data7_7head) & 0xff);
                    // Byte 8 combines landing (0x08), stop (0x10) and trim reset (0x20). Each is a
                    // separate bit, so the sum equals the bitwise OR.
                    targets[8] = (byte) (Data8_5tinyreset + Data8_4onestop + Data8_3landing);
                    // 校验位：前9个字节异或后加0x55
                    targets[9] = (byte) ((targets[0] ^ targets[1] ^ targets[2] ^ targets[3] ^ targets[4] ^ targets[5] ^ targets[6] ^ targets[7] ^ targets[8]) + 0x55);
                    // Protocols below 3 always send. Protocol 3 sends only while the library holds
                    // the control privilege, and any higher protocol never sends. EnableSendData
                    // mirrors that decision on every tick.
                    if ((mLogicWiFi.Protocol() == 3 && mLogicWiFi.IsCtrlPrivilege()) ||
                            mLogicWiFi.Protocol() < 3) {
                        mLogicWiFi.EnableSendData = true;
                        mLogicWiFi.SendCtrlData(targets, targets.length);
                    } else {
                        mLogicWiFi.EnableSendData = false;
                    }
                }
            }, 0, 40);
        }
    }

    /**
     * Singleton library instance, so the connection, player and recorder state are shared with
     * every other screen that uses LogicWiFi.
     */
    private LogicWiFi mLogicWiFi = LogicWiFi.getInstance();

    /**
     * Read when the activity object is constructed, from MainActivity's preferences. It defaults
     * to remote mode when unset.
     */
    boolean isRemote = MainActivity.mRemotePreferen.getBoolean("mRemote", true);//获取是否是遥控模式，true遥控模式，false为飞机模式

    /**
     * Registers this activity for library callbacks and sets timeouts and buffering before
     * StartPlay begins the video thread. Running on every resume makes callbacks target the screen
     * currently in front.
     */
    private void initLogicLib() {// 初始化库
        mLogicWiFi.Interface = this;// 设置接口
        mLogicWiFi.ConnetTimeOut = 500;// 链接超时时间ms
        mLogicWiFi.RecvTimeOutMs = 4000;// 接收超时时间ms
        mLogicWiFi.DecodeType = 1;

        mLogicWiFi.ListBufferType = 1;
        mLogicWiFi.ListCount = 5;
        mLogicWiFi.EnableSendData = false;
        mLogicWiFi.AudioPlay = 50;
        mLogicWiFi.AudioCapture = false;
        mLogicWiFi.AudioRecType = 2;
        mLogicWiFi.AudioPushType = 2;

        mLogicWiFi.AutoGetPriv = true;
        mLogicWiFi.EableFlyDbugData = false;
        mLogicWiFi.StartPlay(0, 0);// 开启播放视频线程

    }

    @Override
    protected void onResume() {
        super.onResume();
        initLogicLib();// 初始化库，包括设置回调函数，设置缓存数据类型，开启播放线程
        // Starts sending at once only when already connected. Otherwise CallbackConnectState
        // starts it when status 1 arrives.
        if (!isRemote) {
            if (mLogicWiFi.IsConnect() == 1) {
                sendMessage();
            }
        }
    }

    /**
     * Stick layout read from "values": mode 1 puts throttle on the right stick, mode 2 on the
     * left. It is static so the touch listeners and other classes read the same value.
     */
    public static int selectmode;
    SharedPreferences userInfo;

    /**
     * Applies the stored stick mode to stick modes, labels, the mode icon and the trim bar roles,
     * defaulting to 2. A stored value other than 1 or 2 leaves every setting unchanged.
     */
    private void slidercurrent() {
        selectmode = userInfo.getInt("values", 2);
        // Mode 1: show1 draws mode 3 and show2 mode 4. The left label reads forward/back and the
        // right label throttle. package4 takes setmode 4 while package1 is not reassigned.
        if (selectmode == 1) {
            Data5_6mode = 0;
            show1.mode = 3;
            show2.mode = 4;

            upl.setText(R.string.fb);
            upr.setText(R.string.throttle);
            leftr.setText(R.string.lr);
            leftl.setText(R.string.lrside);
            mode.setImageResource(R.drawable.mode1);

            package2.setmode = 2;
            package3.setmode = 3;
            package4.setmode = 4;
            package1.initView();
            package2.initView();
            package4.initView();
        }
        // Mode 2: show1 is mode 2 and show2 mode 1, with throttle on the left. package1 is set to
        // mode 1.
        if (selectmode == 2) {
            Data5_6mode = 0;
            show1.mode = 2;
            show2.mode = 1;

            upl.setText(R.string.throttle);
            upr.setText(R.string.fb);
            leftr.setText(R.string.lr);
            leftl.setText(R.string.lrside);
            mode.setImageResource(R.drawable.mode2);
            package1.setmode = 1;
            package2.setmode = 2;
            package3.setmode = 3;
            package1.initView();
            package2.initView();
            package3.initView();
        }
    }

    /**
     * Centres all four channels at 128 and places both stick knobs at the middle of their size ×
     * size area. A knob at (size - radius) / 2 is centred because its drawn extent is radius.
     */
    private void initcurrent2() {
        show1.elev = 128;
        show1.rudd = 128;
        show1.thro = 128;
        show1.aile = 128;

        show1.currentX = (size - show1.radius) / 2;
        show1.postInvalidate();
        show2.currentY = (size - show1.radius) / 2;
        show2.currentX = (size - show1.radius) / 2;
        show2.postInvalidate();
        if (show1.mode == 2 || show1.mode == 3) {
            show1.currentY = (size - show1.radius) / 2;
            show1.currentX = (size - show1.radius) / 2;
            show1.postInvalidate();
        }
        if (show2.mode == 1 || show2.mode == 4) {
            show2.currentY = (size - show1.radius) / 2;
            show2.currentX = (size - show1.radius) / 2;
            show2.postInvalidate();
        }
    }

    /**
     * After a mode switch, re-centres only the stick whose mode matches. Because of the else,
     * show2 is re-centred only when show1 matched neither mode 2 nor 3.
     */
    private void othercurrent2() {
        if (show1.mode == 2 || show1.mode == 3) {
            show1.currentY = (size - show2.radius) / 2;
            show1.currentX = (size - show1.radius) / 2;
            show1.postInvalidate();
        } else if (show2.mode == 1 || show2.mode == 4) {
            show2.currentY = (size - show1.radius) / 2;
            show2.currentX = (size - show1.radius) / 2;
            show2.postInvalidate();
        }
    }

    /**
     * Static so the static mHandler and the press-key code can stop the pending flip reset.
     */
    public static Timer turnuptimer;

    /**
     * One-shot timer: after 3000 ms it posts TIME_TURNUP, so the flag and the icon are reset on
     * the handler's thread rather than the Timer thread.
     */
    public static void StartTurnupTimer() {
        turnuptimer = new Timer();
        turnuptimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = TIME_TURNUP;
                mHandler.sendMessage(message);
            }
        }, 3000);
    }

    /**
     * Cancelling twice is harmless. The reference is kept, so a later Start replaces it.
     */
    public static void StopTurnupTimer() {
        if (turnuptimer != null) {
            turnuptimer.cancel();
        }
    }

    @SuppressLint("HandlerLeak")
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TIME_TURNUP:
                    StopTurnupTimer();
                    Data4_6rollover = 0;
                    turnup.setImageResource(R.drawable.turnup_off);
                    turnupbool = false;
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void CallbackSdCarState(LogicWiFi.lgSdCarStatusInFo SCSInFo) {

    }

    @Override
    public void CallbackSdCarBasicInFo(LogicWiFi.lgSdCarBasicInFo InFo) {

    }

    @Override
    public void CallbackSdCarDlState(LogicWiFi.lgSdCarDlState ScdlStatus) {

    }

    @Override
    public void CallbackSdCarFileInFo(LogicWiFi.lgSdCarFileInFo FileNodeArray) {

    }

    @Override
    public void CallbackConnectState(int status) {
        if (status == 1) {
            if (!isRemote) {
                sendMessage();
            }
        }
    }

    @Override
    public void CallbackParameters(LogicWiFi.lgRecvInFo[] RecvInFoArray) {

    }

    @Override
    public void CallbackStream(LogicWiFi.lgFrameInFo InFo, byte[] FrameBuf) {
        //判断是否获取到了宽和高，以及帧数据
        if (InFo.Height > 0 && InFo.Width > 0 && FrameBuf.length > 0) {
            video_view.doFrame(InFo, FrameBuf);
        }
    }

    @Override
    public void CallbackCapturePhoto(String FullFileName) {

    }

    @Override
    public void CallbackH264Stream(LogicWiFi.lgH264StreamInFo InFo, byte[] Data) {

    }

    @Override
    public void CallbackBroadcastInFo(LogicWiFi.lgBroadcastInFo bInFo) {

    }

    @Override
    public void CallbackRecYuv(byte[] Data, int w, int h) {

    }

    @Override
    public void CallbackUpgrade(int Percent, int statie) {

    }

    /**
     * Polls the record duration every 500 ms on the timer thread, then posts TIME_UPDATE so the
     * label is changed on the UI handler's thread.
     */
    public void StartTimerTask() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                long time = mLogicWiFi.RecordTimes();
                recordTime = lgformatTime(time);
                UI_Handler.sendEmptyMessage(TIME_UPDATE);
            }
        }, 0, 500);
    }

    /**
     * Static so that both stop paths can reach the shared record timer. The timer is not nulled,
     * so it is only started again through StartTimerTask.
     */
    public static void StopTimerTask() {
        if (timer != null) {
            timer.cancel();
        }
    }

    public static Timer timer;

    @SuppressLint("HandlerLeak")
    public Handler UI_Handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TIME_UPDATE:
                    record_time.setText(recordTime);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Formats milliseconds as zero-padded MM:SS with no hour field. For example 125000 → "02:05",
     * and 3725000 → "62:05" because minutes keep counting past 59.
     */
    public static String lgformatTime(long msTime) {
        long s = msTime / 1000 % 60;
        long m = msTime / (1000 * 60);
        String format = "";
        if (m < 10) {
            format = "0" + m;
        } else {
            format = "" + m;
        }
        format += ":";
        if (s < 10) {
            format += "0" + s;
        } else {
            format += "" + s;
        }
        return format;
    }

    private void takePhoto() {
        // Captures only while connected. The timestamped name uses the same format as recordings,
        // and the toast appears as soon as the capture is requested.
        if (mLogicWiFi.IsConnect() == 1) {
            Date pdate = new Date();
            String ptime = FileManageSys.y_sformat.format(pdate);
            String photoName = photopath + ptime + ".jpg";
            mLogicWiFi.CapturePhoto(photoName, 0, 0);// 保存抓图
            Toast.makeText(this, "Save successfully ...", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * True while wifistatereceiver is registered; it is not the link state.
     */
    private boolean isConnect = false;

    public NewStartActivity() {
        super();
    }

    private WifiStateReceiver wifistatereceiver = null;
    public static WifiInfo wifiInfo;
    IntentFilter filter;

    /**
     * In gravity mode, hides the stick that the tilt overlay replaces: the right stick in mode 2,
     * the left in mode 1. Its labels go with it.
     */
    public void gravityHideSilder() {
        if (selectmode == 2) {
            show2.setVisibility(View.GONE);
            upr.setVisibility(View.GONE);
            leftr.setVisibility(View.GONE);
        } else if (selectmode == 1) {
            show1.setVisibility(View.GONE);
            upl.setVisibility(View.GONE);
            leftl.setVisibility(View.GONE);
        }
    }

    class HideListener implements OnClickListener {

        @Override
        public void onClick(View arg0) {
            // First press hides every control and pad. The next press restores the controls and
            // rebuilds the pad layout that fits the current mode and gravity state.
            if (!hideswitch) {
                allViewHide();
                pressViewHide();
                hide.setImageResource(R.drawable.hide_press);
                if (gravitybool) {
                    mMiddleThro_Grivity.setVisibility(View.GONE);
                }
                hideswitch = true;
            } else {
                allViewVisible();

                if (selectmode == 2) {
                    if (gravitybool) {
                        gravityPressKeyState();
                        mMiddleThro_Grivity.setVisibility(View.VISIBLE);
                        gravityHideSilder();
                    } else {
                        pressViewVisible();
                    }
                } else {
                    if (gravitybool) {
                        gravityPressKeyState1();
                        mMiddleThro_Grivity.setVisibility(View.VISIBLE);
                        gravityHideSilder();
                    } else {
                        pressViewVisible();
                    }
                }
                hideswitch = false;
            }
        }

    }

    class D3Listener implements OnClickListener {
        @Override
        public void onClick(View arg0) {
            // Toggles side-by-side VR drawing in the video view; the black background frames the
            // two views.
            video_view.EnableVR = !video_view.EnableVR;
            if (video_view.EnableVR) {
                wholelayout.setBackgroundColor(getResources().getColor(R.color.black));
                d3.setImageResource(R.drawable.d3_press);
            } else {
                wholelayout.setBackgroundResource(R.color.white);
                d3.setImageResource(R.drawable.d3_off);
            }
        }
    }

    Accelerate acc;
    SharedPreferences userInfocount;

    /**
     * Called from the directional pads. While a flip is armed, the first press cancels the 3 s
     * timer and clears the flag 200 ms later, so the frames in between carry both the flip bit and
     * the direction. The static isTimeout guard means more presses in that window schedule no
     * extra reset.
     */
    public void keyPressturnup() {
        if (turnupbool) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    Data4_6rollover = 0;
                    turnup.setImageResource(R.drawable.turnup_off);
                    turnupbool = false;
                    isTimeout = false;
                }
            };
            if (!isTimeout) {
                isTimeout = true;
                StopTurnupTimer();
                Handler handD = new Handler();
                handD.postDelayed(r, 200);
            }
        }
    }

    /**
     * Hides every flight control and disables turnup. Visibility alone is restored by
     * allViewVisible.
     */
    public void allViewHide() {
        track.setVisibility(View.GONE);
        show1.setVisibility(View.GONE);
        show2.setVisibility(View.GONE);
        leftl.setVisibility(View.GONE);
        upl.setVisibility(View.GONE);
        leftr.setVisibility(View.GONE);
        upr.setVisibility(View.GONE);
        package1.setVisibility(View.GONE);
        package2.setVisibility(View.GONE);
        package3.setVisibility(View.GONE);
        package4.setVisibility(View.GONE);
        speed.setVisibility(View.GONE);
        gravity.setVisibility(View.GONE);
        files.setVisibility(View.GONE);
        wifi.setVisibility(View.GONE);
        back.setVisibility(View.GONE);
        resettune.setVisibility(View.GONE);
        stop.setVisibility(View.GONE);
        mode.setVisibility(View.GONE);
        head.setVisibility(View.GONE);
        setheight.setVisibility(View.GONE);
        landing.setVisibility(View.GONE);
        turnup.setVisibility(View.GONE);
        turnup.setEnabled(false);
        takeoff.setVisibility(View.GONE);
        stop.setVisibility(View.GONE);
    }

    /**
     * Shows every flight control. Only one side trim bar is visible, chosen by mode; the pads are
     * handled separately.
     */
    public void allViewVisible() {
        landing.setVisibility(View.VISIBLE);
        track.setVisibility(View.VISIBLE);
        show1.setVisibility(View.VISIBLE);
        show2.setVisibility(View.VISIBLE);
        leftl.setVisibility(View.VISIBLE);
        upl.setVisibility(View.VISIBLE);
        leftr.setVisibility(View.VISIBLE);
        upr.setVisibility(View.VISIBLE);
        // Mode 1 trims the elevator on package4 (left), mode 2 on package1 (right).
        package1.setVisibility(selectmode == 1 ? View.GONE : View.VISIBLE);
        package2.setVisibility(View.VISIBLE);
        package3.setVisibility(View.VISIBLE);
        package4.setVisibility(selectmode == 1 ? View.VISIBLE : View.GONE);
        speed.setVisibility(View.VISIBLE);
        gravity.setVisibility(View.VISIBLE);//重力感应
        files.setVisibility(View.VISIBLE);//相册
        wifi.setVisibility(View.VISIBLE);
        back.setVisibility(View.VISIBLE);
        resettune.setVisibility(View.VISIBLE);//微调
        mode.setVisibility(View.VISIBLE);
        head.setVisibility(View.VISIBLE);//方向指向
        setheight.setVisibility(View.VISIBLE);
        turnup.setVisibility(View.VISIBLE);
        takeoff.setVisibility(View.VISIBLE);//起飞
        stop.setVisibility(View.VISIBLE);
    }

    class HeigthListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Works only when throttle is above 0. The first click sets throttle to 64 and shows
            // the pads in the layout for the current gravity and mode. The second click only hides
            // the pads.
            if (show1.thro > 0) {
                if (!setheightbool) {
                    setheightbool = true;
                    show1.thro = 64;
                    pressViewVisible();

                    if (gravitybool) {
                        if (selectmode == 2) {
                            gravityPressKeyState();
                        } else
                            gravityPressKeyState1();
                    }
                } else {
                    setheightbool = false;
                    pressViewHide();
                }
            } else {
                return;
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Resets the stored stick mode to 2 so the next screen created starts in mode 2, whatever
        // was chosen in this session.
        userInfo.edit().putInt("values", 2).apply();
        stopVideo();
        // Leaving the screen turns tilt control off and brings back both sticks, their labels and
        // the pads, so the next resume starts without gravity.
        if (gravitybool) {
            acc.endGravity();
            gravity.setImageResource(R.drawable.gravity_off);
            gravitybool = false;

            pressViewVisible();
            show2.setVisibility(View.VISIBLE);
            upr.setVisibility(View.VISIBLE);
            leftr.setVisibility(View.VISIBLE);
            show1.setVisibility(View.VISIBLE);
            upl.setVisibility(View.VISIBLE);
            leftl.setVisibility(View.VISIBLE);
            mMiddleThro_Grivity.setVisibility(View.GONE);

        }
    }

    @Override
    protected void onDestroy() {
        // Track mode ends with this screen (isTrack is static). The send timer's task belongs to
        // this instance, so it is cancelled in aircraft mode; remote mode never starts one.
        isTrack = false;
        if (timersend != null && mTimerTask != null) {// 数据发送及接收的任务Timer不为空的话，就将第一个控制发送及接收的Timer关闭，
            // 取消正在进行的任务，视频模式下不关闭发送数据的线程Timer
            if (!isTrack && !isRemote) {
                timersend.cancel();
                timersend = null;
                mTimerTask.cancel();
                mTimerTask = null;
            }
        }
        if (mLogicWiFi.RecordState() != 0) {
            record_time.setVisibility(View.GONE);
            record_time.setText(R.string.time);
            record.setImageResource(R.drawable.record_off);
            StopTimerTask();
        }
        // Releases both sticks and stops the video thread started by initLogicLib. The receiver is
        // unregistered only if onCreate registered it.
        show1.exitSld();
        show2.exitSld();
        mLogicWiFi.StopPlay();
        if (isConnect) {
            isConnect = false;
            unregisterReceiver(wifistatereceiver);
            wifi.setImageLevel(0);
        }
        super.onDestroy();
    }

    class ModeListener implements OnClickListener {
        @Override
        public void onClick(View arg0) {
            Log.e("view clic", "mode:" + selectmode);
            // Switching is refused while gravity is on because the overlay layout depends on the
            // mode. The new mode is written before slidercurrent so that it reads the new value.
            if (!gravitybool) {
                if (selectmode == 1) {
                    Log.e("view clic", "---1-");
                    userInfo.edit().putInt("values", 2).commit();
                    package4.setVisibility(View.GONE);
                    package1.setVisibility(View.VISIBLE);
                    slidercurrent();
                    othercurrent2();
                    mode.setImageResource(R.drawable.mode2);
                } else if (selectmode == 2) {
                    userInfo.edit().putInt("values", 1).commit();
                    Log.e("view clic", "---2-");
                    package4.setVisibility(View.VISIBLE);
                    package1.setVisibility(View.GONE);
                    slidercurrent();
                    othercurrent2();
                    mode.setImageResource(R.drawable.mode1);
                }
            } else {
                ToastUtils.show(NewStartActivity.this, "Please turn off the gravity and try again!");
            }
        }
    }

    class TakeOffListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Take-off sets bit 6 of byte 7 for 1000 ms, about 25 frames at 40 ms, and clears any
            // pending landing bit so both are never sent together.
            Data7_6takeoff |= 0x40;
            Data8_3landing = Data8_3landing & 0;
            takeoff.setImageResource(R.drawable.takeoff_sel);

            Runnable r1 = new Runnable() {
                @Override
                public void run() {
                    takeoff.setImageResource(R.drawable.takeoff_nor);
                    Data7_6takeoff &= 0;
                }
            };
            Handler handD = new Handler();
            handD.postDelayed(r1, 1000);
        }
    }

    class OneLandingKeyListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // One-key landing sets bit 3 of byte 8 for 1000 ms and clears the take-off bit.
            Data8_3landing = Data8_3landing | 0x08;
            Data7_6takeoff &= 0;
            landing.setImageResource(R.drawable.landing_sel);

            Runnable r1 = new Runnable() {
                @Override
                public void run() {
                    landing.setImageResource(R.drawable.landing_nor);
                    Data8_3landing = Data8_3landing & 0;
                }
            };
            Handler handD = new Handler();
            handD.postDelayed(r1, 1000);
        }
    }

    /**
     * Hold time after which a pressed pad moves from the short-press value to full scale.
     */
    private static final int MPRESSTIME = 1000;

    class PressKeyLeftTTouch implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every touch re-shows the pads when gravity is off and takes focus and clicks away
            // from both sticks. The pad writes show1 directly, so a stick gesture does not
            // compete.
            if (!gravitybool) {
                pressViewVisible();
            }
            show1.setFocusable(false);
            show2.setFocusable(false);
            show1.setClickable(false);
            show2.setClickable(false);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    System.out.println("***************  1-96  selectmode==***************************" + selectmode);
                    // The left up pad drives elevator in mode 1 and throttle in mode 2. It sends
                    // 219 at once, then 255 from the timer thread after 1000 ms. A new Timer is
                    // created on each press, so the field always holds the current one.
                    mPressLeftTTimer = new Timer();
                    if (selectmode == 1) {
                        show1.elev = mShortPressMax;
                        keyPressturnup();
                    } else if (selectmode == 2) {
                        show1.thro = mShortPressMax;
                        System.out.println("***************  1-96  thro==***************************" + show1.thro);
                    }
                    mPressLeftTTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (selectmode == 1) {
                                show1.elev = Max;
                            } else if (selectmode == 2) {
                                show1.thro = Max;
                            }

                        }
                    }, MPRESSTIME);
                    break;
                // Release, or a cancelled gesture, cancels the pending full-scale step and returns
                // the channel to centre (128). If the release comes before 1000 ms, 255 is never sent.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mPressLeftTTimer.cancel();
                    if (selectmode == 1) {
                        show1.elev = Middle;
                    } else if (selectmode == 2) {
                        show1.thro = Middle;
                    }
                    break;
            }
            return false;
        }
    }

    class PressKeyLeftBTouch implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!gravitybool) {
                pressViewVisible();
            }
            show1.setFocusable(false);
            show2.setFocusable(false);
            show1.setClickable(false);
            show2.setClickable(false);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The left down pad mirrors the up pad: 36 at once, then 0 after 1000 ms, on
                    // elevator in mode 1 or throttle in mode 2.
                    System.out.println("***************  1-32  selectmode==***************************" + selectmode);
                    if (selectmode == 1) {
                        show1.elev = mShortPressmin;
                        keyPressturnup();
                    } else if (selectmode == 2) {
                        show1.thro = mShortPressmin;
                    }
                    mPressLeftBTimer = new Timer();
                    mPressLeftBTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (selectmode == 1) {
                                show1.elev = Min;
                                Log.e("StartActivity", " time elev==**********" + show1.elev);
                            } else if (selectmode == 2) {
                                show1.thro = Min;
                                Log.e("StartActivity", " time thro==**********" + show1.thro);
                            }

                        }
                    }, MPRESSTIME);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    System.out.println("*************action up left*********************");
                    mPressLeftBTimer.cancel();
                    if (selectmode == 1) {
                        show1.elev = Middle;
                    } else if (selectmode == 2) {
                        show1.thro = Middle;
                    }

                    break;
            }
            return false;
        }

    }

    class PressKeyLeftLTouch implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!gravitybool) {
                pressViewVisible();
            }
            show1.setFocusable(false);
            show2.setFocusable(false);
            show1.setClickable(false);
            show2.setClickable(false);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The left side pads drive rudder in both modes: 36 then 0 for left, and 219
                    // then 255 for right. Unlike the up and down pads, they do not call
                    // keyPressturnup.
                    mPressLeftLTimer = new Timer();
                    mPressLeftLTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            show1.rudd = Min;
                        }
                    }, MPRESSTIME);
                    show1.rudd = mShortPressmin;
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mPressLeftLTimer.cancel();
                    show1.rudd = Middle;
                    break;
            }
            return false;
        }
    }

    class PressKeyLeftRTouch implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!gravitybool) {
                pressViewVisible();
            }
            show1.setFocusable(false);
            show2.setFocusable(false);
            show1.setClickable(false);
            show2.setClickable(false);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mPressLeftRTimer = new Timer();
                    mPressLeftRTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            show1.rudd = Max;
                        }
                    }, MPRESSTIME);
                    show1.rudd = mShortPressMax;
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mPressLeftRTimer.cancel();
                    show1.rudd = Middle;
                    break;
            }
            return false;
        }
    }

    class PressKeyRigthTTouch implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The right up pad is the counterpart of the left one: throttle in mode 1,
                    // elevator in mode 2. Only the elevator case cancels an armed flip.
                    mPressRigthTTimer = new Timer();
                    mPressRigthTTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {

                            if (selectmode == 1) {
                                show1.thro = Max;
                            } else if (selectmode == 2) {
                                show1.elev = Max;
                            }
                        }
                    }, MPRESSTIME);
                    if (selectmode == 1) {
                        show1.thro = mShortPressMax;
                    } else if (selectmode == 2) {
                        show1.elev = mShortPressMax;
                        keyPressturnup();
                    }


                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mPressRigthTTimer.cancel();
                    if (selectmode == 1) {
                        show1.thro = Middle;
                    } else if (selectmode == 2) {
                        show1.elev = Middle;
                    }
                    break;
            }
            return false;
        }
    }

    class PressKeyRigthBTouch implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!gravitybool) {
                pressViewVisible();
            }
            show1.setFocusable(false);
            show2.setFocusable(false);
            show1.setClickable(false);
            show2.setClickable(false);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The right down pad sends 36 then 0 on throttle in mode 1 or elevator in mode
                    // 2. As with the up pad, only the elevator case cancels an armed flip.
                    mPressRigthBTimer = new Timer();
                    mPressRigthBTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (selectmode == 1) {
                                show1.thro = Min;
                                System.out.println("StartActivity thro 0-32");
                            } else if (selectmode == 2) {
                                show1.elev = Min;
                            }
                        }
                    }, MPRESSTIME);
                    if (selectmode == 1) {
                        show1.thro = mShortPressmin;
                    } else if (selectmode == 2) {
                        show1.elev = mShortPressmin;
                        keyPressturnup();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mPressRigthBTimer.cancel();
                    if (selectmode == 1) {
                        show1.thro = Middle;
                    } else if (selectmode == 2) {
                        show1.elev = Middle;
                    }
                    break;
            }
            return false;
        }
    }

    class PressKeyRigthLTouch implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!gravitybool) {
                pressViewVisible();
            }
            show1.setFocusable(false);
            show2.setFocusable(false);
            show1.setClickable(false);
            show2.setClickable(false);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The right side pads drive aileron in both modes (36 then 0 left, 219 then
                    // 255 right). They always cancel an armed flip, since a sideways press sets
                    // the flip direction.
                    mPressRigthLTimer = new Timer();
                    mPressRigthLTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            show1.aile = Min;
                        }
                    }, MPRESSTIME);
                    show1.aile = mShortPressmin;
                    keyPressturnup();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mPressRigthLTimer.cancel();
                    show1.aile = Middle;
                    break;
            }
            return false;
        }
    }

    class PressKeyRigthRTouch implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!gravitybool) {
                pressViewVisible();
            }
            show1.setFocusable(false);
            show2.setFocusable(false);
            show1.setClickable(false);
            show2.setClickable(false);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mPressRigthRTimer = new Timer();
                    mPressRigthRTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            show1.aile = Max;
                        }
                    }, MPRESSTIME);
                    show1.aile = mShortPressMax;
                    keyPressturnup();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mPressRigthRTimer.cancel();
                    show1.aile = Middle;
                    break;
            }
            return false;
        }
    }

    class GravityListener implements OnClickListener {

        @Override
        public void onClick(View arg0) {
            // Creates a new Accelerate on each click. Turning gravity on lays a half-screen
            // overlay (X / 2 wide, Y - 30 - Y × 0.12 / 1.6 tall, 969 px for 1080) over the
            // throttle-less side, with the hint image picked by language and mode.
            acc = new Accelerate(NewStartActivity.this);
            if (!gravitybool) {
                mMiddleThro_Grivity.setVisibility(View.VISIBLE);
                FrameLayout.LayoutParams mMiddlep = new FrameLayout.LayoutParams(X / 2, (int) (Y - 30 - Y * 0.12 / 1.6));
                if (selectmode == 2) {
                    mMiddlep.setMargins(X / 2, 0, 0, 0);
                    gravityPressKeyState();
                } else if (selectmode == 1) {
                    gravityPressKeyState1();
                    mMiddlep.setMargins(0, 0, 0, 0);
                }
                gravityHideSilder();

                mMiddleThro_Grivity.setLayoutParams(mMiddlep);
                // lagselect 1 and 2 pick the hint image set. Any other value leaves the overlay
                // background unchanged.
                if (MainActivity.lagselect == 1) {
                    if (selectmode == 2) {
                        mMiddleThro_Grivity.setBackgroundResource(R.drawable.gravity_press_use);
                    } else
                        mMiddleThro_Grivity.setBackgroundResource(R.drawable.gravity_press_use1);
                } else if (MainActivity.lagselect == 2) {
                    if (selectmode == 2) {
                        mMiddleThro_Grivity.setBackgroundResource(R.drawable.gravity_press_use_en);
                    } else
                        mMiddleThro_Grivity.setBackgroundResource(R.drawable.gravity_press_use_en1);
                }
                mMiddleThro_Grivity.setOnTouchListener(new mMiddleThroOnTouchListener());
                gravitybool = true;
            } else {
                // Turning gravity off restores both sticks, labels and pads and removes the
                // overlay.
                gravitybool = false;
                pressViewVisible();
                System.out.println("@@@@@@@@@@end gravity*********************");
                show2.setVisibility(View.VISIBLE);
                upr.setVisibility(View.VISIBLE);
                leftr.setVisibility(View.VISIBLE);
                show1.setVisibility(View.VISIBLE);
                upl.setVisibility(View.VISIBLE);
                leftl.setVisibility(View.VISIBLE);
                mMiddleThro_Grivity.setVisibility(View.GONE);
                gravity.setImageResource(R.drawable.gravity_off);
            }
        }
    }

    class mMiddleThroOnTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Tilt control runs only while a finger is held on the overlay: touch down starts the
            // Accelerate readings and up or cancel ends them. The gravity icon shows the pressed
            // state meanwhile.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (gravitybool = false) {
                    acc = new Accelerate(NewStartActivity.this);
                }
                acc.startGravity();
                gravity.setImageResource(R.drawable.gravity_press);
                gravitybool = true;

            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (gravitybool = true) {
                    acc.endGravity();
                }
                System.out.println("@@@@@@@@@@end gravity*********************");
                gravity.setImageResource(R.drawable.gravity_off);
            }
            return false;
        }

    }

    class LandingLister implements OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            // Long-pressing stop sends bit 4 of byte 8 (0x10) for 2000 ms and clears take-off.
            // Returning true consumes the long press so no click follows.
            stop.setImageResource(R.drawable.btnstop_sel);
            Data7_6takeoff = 0;
            Data8_4onestop = 0x10;
            Runnable r2 = new Runnable() {
                @Override
                public void run() {
                    stop.setImageResource(R.drawable.btnstop_nor);
                    Data8_4onestop = 0;
                }
            };
            Handler handD = new Handler();
            handD.postDelayed(r2, 2000);
            return true;
        }
    }

    public static ImageView head;
    public static boolean speedbool, headbool, setheightbool;

    public static TextView upl, leftl, upr, leftr;

    public static int turnupcount = 0;

    /**
     * A single 10-byte frame shared by every sender tick. It is rewritten in full each time before
     * SendCtrlData.
     */
    public static byte[] targets = new byte[10];

    /**
     * Static, so a running sender outlives the activity that started it unless stopSendMsg or
     * onDestroy cancels it.
     */
    public static Timer timersend;

    TimerTask mTimerTask;

    /**
     * Left edge of the left stick, 11% of the screen width, matching the 0.11 × X used in
     * viewLocation.
     */
    public static double marginleft = (MyApplication.width) * 0.11;

    public static double textSize = MyApplication.height * 0.05;

    /**
     * True during the 200 ms window after keyPressturnup schedules a flip reset. The reset
     * Runnable clears it.
     */
    public static boolean isTimeout = false;

    RelativeLayout.LayoutParams paramsRation_left, paramsRation_right;
    RelativeLayout.LayoutParams paramsTurnRightR, paramsTurnRigthL;

    public static final int TIME_TURNUP = 101;
    private static final int TIME_UPDATE = 100;
    /**
     * height / 4 is integer division before widening, so 1080 gives 270.0 and 1081 gives 270.0 as
     * well.
     */
    public static double margintop = MyApplication.height / 4;
}
