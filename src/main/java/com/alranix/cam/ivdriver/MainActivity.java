/*
 * Runs a reverse-camera screen on top of the shared UFOSDK camera, switching between a main menu
 * layout and a live video layout as camera events arrive. On create it stores hotspot credentials
 * passed in by the chooser, then either asks the user to turn a hotspot on (first launch) or
 * creates one through NetUtils. While disconnected, a LANCamManager observer connects to cameras
 * found while the activity is resumed, and the SDK then reports connection, video, trigger and
 * distance events through onStateEvent. A trigger opens video and, one second later, starts
 * recording and prunes the oldest recording; distance packets drive two band images, a text
 * readout and a warning sound. The static sAppState and sTriggerState are shared across instances
 * and decide whether a trigger opens video at once or first brings the task forward.
 */
package com.alranix.cam.ivdriver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import alranix.ufo.sdk.UFOSDK;
import alranix.ufo.sdk.utils.DataUtil;

import com.android.common.view.SSIDPWDSettingDialog;
import com.alranix.cars.iveco_cam.R;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener, UFOSDK.UFOSDKCallback,
        UFOSDK.UFOSDKStateEventCallback {
    /**
     * Of these codes, C_CONNECT_RES, C_VIDEO_RES, C_VIDEO_TRIGGER_RES, C_COMM_RES and
     * C_CAR_REVERSE_RES are matched against message.what in onStateEvent.
     */
    public static final short C_CAR_REVERSE = 0xf20;
    public static final short C_CAR_REVERSE_RES = (short) 0x8f20;
    public static final short C_COMM_RES = (short) 0x8f40;// comm data transparent
    public static final short C_CONNECT_RES = (short) 0x8f10;
    public static final short C_VIDEO_RES = (short) 0x8f11;
    public static final short C_VIDEO_TRIGGER_RES = (short) 0x8f19;
    public static final short C_VIDEO_TRIGGER_RES_two = (short) 0x55AA;

    public static final int REQUESTING = 1;
    public static final int PLAYING = 2;
    public static final int STOP = 0;


    /**
     * Status values carried in message.arg1 of a C_CONNECT_RES event.
     */
    public static final int S_FAILED = -1;
    public static final int S_DISCONNECTED = 0;
    public static final int S_P2P_CONNECTING = 1;
    public static final int S_CONNECTING = 2;
    public static final int S_VERIFYING = 3;
    public static final int S_CONNECTED = 4;

    /**
     * Lifecycle steps recorded in sAppState by onResume, onPause and onBackPressed.
     */
    public static int STATE_ONRESUME = 0;
    public static int STATE_ONPAUSE = 1;
    public static int STATE_ONBACK = 2;

    /**
     * Sound key last chosen by voiceDistance, so the same clip is not restarted while it is still
     * playing.
     */
    String oldLevel;
    /**
     * Static, so at most one warning player exists; stopMusic releases it before a new one is
     * created.
     */
    private static MediaPlayer mMediaPlayer;
    private static long mTimeStart;

    String TAG = "MainActivity";
    /**
     * Static and created once by initCam, so every instance of this activity drives the same
     * camera object.
     */
    public static volatile UFOSDK mCam;

    /**
     * Carries the delayed record start and the delayed hotspot shutdown.
     */
    private static volatile Handler sHandler = new Handler();

    /**
     * The LAN search callback connects only when this equals STATE_ONRESUME, and
     * videoTriggerHandler opens video directly only in that state.
     */
    private static int sAppState;
    /**
     * 1 while the camera trigger is active; reset to 0 on trigger off, disconnect or connect
     * failure. showVideoView and onResume read it.
     */
    private static int sTriggerState;

    ImageView mGlView;

    RelativeLayout mVideoLayout;
    RelativeLayout mMainLayount;
    ImageView wifiImg;

    TextView mTvSetting;

    ImageView mIvLine;

    ImageView mIv_dis_left;
    ImageView mIv_dis_right;
    TextView mTv_dis;

    int mVideoTriggle = 0;
    SSIDPWDSettingDialog mSettingDialog;

    WifiManager wifiManager;

    /**
     * Set false by the play button; showVideoView shows the distance views only when true.
     */
    boolean mIsRadar;

    final int test = 0xf17;

    public final String WIFI_SSID = "Rear Wifi Camera";

    public final String WIFI_PWD = "12345678";

    /**
     * Left band images, index 0 for the farthest band and index 4 for the nearest (under 3
     * tenths), as picked in voiceDistance.
     */
    int[] resIdLs = {R.drawable.level1_l, R.drawable.level2_l, R.drawable.level3_l, R.drawable.level4_l, R.drawable.level5_l};

    int[] resIdRs = {R.drawable.level1_r, R.drawable.level2_r, R.drawable.level3_r, R.drawable.level4_r, R.drawable.level5_r};

    /**
     * Band images picked by the latest voiceDistance call.
     */
    int resIdL;
    int resIdR;

    /**
     * Band images currently on screen, updated inside the posted runnables so an unchanged band is
     * not set again.
     */
    int resOldIdL;
    int resOldIdR;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
        // mCam must exist before onResume, which registers callbacks on it.
        initCam();
        // The chooser hands over the hotspot's network name and password.
        if (getIntent().hasExtra(LoadingActivity.USER)) {
            App.setSSID(this, getIntent().getStringExtra(LoadingActivity.USER));
            App.setPWD(this, getIntent().getStringExtra(LoadingActivity.PSW));
        }

        // On first launch only the dialog is shown and wifiManager stays null, which the delayed
        // task in onDestroy checks for.
        if (App.isFirstOpened(this)) {
            App.setFirstOpened(this, false);
            showHotspotAlert();
        } else {
            wifiManager = (WifiManager)(getApplicationContext().getSystemService(Context.WIFI_SERVICE));
            NetUtils.createWifiHotspot(wifiManager, App.getSSID(this), App.getPWD(this));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("MainActivity onNewIntent : ", " intent :" + intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("MainActivity onActivityResult : ", " intent :" + data);
    }

    /**
     * Positive button opens system settings, negative just dismisses; setCancelable(false) forces
     * one of the two.
     */
    private void showHotspotAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Please manually turn on the last hotspot name and password");
        builder.setPositiveButton("go to open", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent( android.provider.Settings.ACTION_SETTINGS);
                startActivity(i);
            }
        });
        builder.setNegativeButton("had opened", null);
        builder.setCancelable(false).create();
        builder.show();
    }

    /**
     * The dialog is built once and reused. onSetting acts only while connected: it sends the SSID
     * through setWIFISSID and the password bytes as a C_WIFI_PWD_SET command, then stores both in
     * App.
     */
    private void showSSIDPWDSettingDialog(){
        if (mSettingDialog == null) {
            mSettingDialog = SSIDPWDSettingDialog.showDoubleTextDialog(this, new SSIDPWDSettingDialog.SSIDPWDSettingCallback() {

                @Override
                public void onSetting(String ssid, String pwd) {
                    if(mCam.isConnected()){
                        mCam.setWIFISSID(ssid);
                        mCam.otherCmdSend(DataUtil.C_WIFI_PWD_SET, 0, pwd.getBytes());
                        App.setSSID(MainActivity.this, ssid);
                        App.setPWD(MainActivity.this, pwd);
                        App.showToast(MainActivity.this, String.format("Please remeber the SSID：%s, password：%s", ssid, pwd));
                    }
                }
            });
        }
        mSettingDialog.show();
    }

    /**
     * Because mCam is static, user and password are set only when the instance is first obtained
     * in this process.
     */
    private void initCam() {
        if (mCam == null) {
            mCam = UFOSDK.shareInstance();
            mCam.setUser("demo_user");
            mCam.setPwd("YOUR_CAM_PASSWORD");
        }
    }

    /**
     * Callbacks are registered on every resume because onDestroy clears them. When connected with
     * the trigger still active, video is reopened with auto-record, since onPause closed it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshOnlineView();
        mCam.setSDKCallback(this);
        mCam.setSDKStateEventCallback(this);

        if (!isConnected()) {
            LANCamManager.shareInstance(this).addLANCamObserver(camSearchedCallback);
        } else {
            Log.e(TAG, "onResume:" + sTriggerState);
            if (sTriggerState == 1) {
                didStartVideo(true);
            }
        }

        sAppState = STATE_ONRESUME;
    }

    /**
     * Stops the LAN search, closes recording and video, and returns to the main layout; a trigger
     * that arrives while paused goes through moveTaskToFront.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LANCamManager.shareInstance(this).removeLANCamObserver();
        didStopVideo();
        showMainView();
        sAppState = STATE_ONPAUSE;
    }

    /**
     * Stops and releases the warning sound player.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopMusic();
    }

    /**
     * Callbacks are cleared before disconnect so this instance gets no further events; the hotspot
     * is closed 500 ms later on the static handler and Wi-Fi switched back on.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCam.setSDKCallback(null);
        mCam.setSDKStateEventCallback(null);
        mCam.disconnect();
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // the hotspot was never created on the first launch
                if (wifiManager == null) {
                    return;
                }
                NetUtils.closeWifiHotspot(wifiManager);
                wifiManager.setWifiEnabled(true);
            }
        }, 500);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        sAppState = STATE_ONBACK;
    }

    /**
     * Both layouts live in one content view; showMainView and showVideoView toggle their
     * visibility. A long press on the settings text shows the stored SSID and password.
     */
    private void initViews() {
        mMainLayount = (RelativeLayout) findViewById(R.id.rl_mainActivity);
        mMainLayount.findViewById(R.id.iv_record).setOnClickListener(this);

        wifiImg = (ImageView) mMainLayount.findViewById(R.id.iv_wifi_setting);
        wifiImg.setOnClickListener(this);
        mMainLayount.findViewById(R.id.iv_play).setOnClickListener(this);
        mVideoLayout = (RelativeLayout) findViewById(R.id.rl_videoActivity);
        mVideoLayout.findViewById(R.id.iv_back).setOnClickListener(this);
        mGlView = (ImageView) mVideoLayout.findViewById(R.id.gl_view);
        mIvLine = (ImageView) mVideoLayout.findViewById(R.id.iv_video_bg);
        mTvSetting = (TextView) findViewById(R.id.tvSetting);
        mTvSetting.setOnClickListener(this);
        mTvSetting.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String ssid = App.getSSID(MainActivity.this);
                String pwd = App.getPWD(MainActivity.this);
                App.showToast(MainActivity.this, String.format("The last SSID：%s, password：%s", ssid, pwd));
                return true;
            }
        });

        mIv_dis_left = (ImageView) findViewById(R.id.iv_dis_left);
        mIv_dis_right = (ImageView) findViewById(R.id.iv_dis_right);
        mTv_dis = (TextView) findViewById(R.id.tv_dis);
    }

    /**
     * The Wi-Fi icon reflects mCam.isConnected at the moment of the call.
     */
    private void refreshOnlineView() {
        if (isConnected()) {
            wifiImg.setImageResource(R.drawable.wifi_connect);
        } else {
            wifiImg.setImageResource(R.drawable.wifi_disconnect);
        }
    }

    private synchronized boolean isConnected() {
        return mCam.isConnected();
    }

    private synchronized void connectCamIfCan() {
        Log.e(TAG, "connecting");
        mCam.connect(this);
    }

    /**
     * Play opens video without auto-record; the video layout appears only when C_VIDEO_RES arrives
     * with arg1 2. Wi-Fi settings open only while disconnected, the SSID dialog only while
     * connected.
     */
    @Override
    public void onClick(View v) {
        Intent i = null;
        switch (v.getId()) {
            case R.id.iv_back:
                didStopVideo();
                showMainView();
                break;
            case R.id.iv_play:
                mIsRadar = false;
                didStartVideo(false);
                break;
            case R.id.iv_record:
                i = new Intent(this, PhotosListAcitivity.class);
                i.putExtra(PhotosListAcitivity.TYPE, PhotosListAcitivity.TYPE_VIDEO);
                break;
            case R.id.iv_wifi_setting:
                if(!mCam.isConnected()){
                    i = new Intent( android.provider.Settings.ACTION_SETTINGS);
                }
                break;
            case R.id.tvSetting:
                if(mCam.isConnected()) {
                    showSSIDPWDSettingDialog();
                }
                break;
        }
        // Any chosen intent starts with request code 0; onActivityResult only logs the result.
        if (i != null) {
            startActivityForResult(i, 0);
        }
    }

    /**
     * openVideo(0) returning true means video opened; with isAuto, recording is scheduled one
     * second later and mStartRecordRunnable records only if video is still open then.
     */
    private synchronized void didStartVideo(boolean isAuto) {
        if (mCam.openVideo(0)) {
            Log.e(TAG, "openVideoed!");
            if (isAuto) {
                sHandler.postDelayed(mStartRecordRunnable, 1 * 1000);
            }
        }
    }

    private synchronized void didStopVideo() {
            // Removing the pending start first means a stop within that one-second window prevents
            // recording; recording is closed before video.
            sHandler.removeCallbacks(mStartRecordRunnable);
            if (mCam.isRecordOpened()) {
                mCam.closeRecord();
            }
            mCam.closeVideo();
    }

    private synchronized void showVideoView() {
        mVideoLayout.setVisibility(View.VISIBLE);
        mMainLayount.setVisibility(View.GONE);

        if(mIsRadar){
            mTv_dis.setVisibility(View.VISIBLE);
            mIv_dis_left.setVisibility(View.VISIBLE);
            mIv_dis_right.setVisibility(View.VISIBLE);
        }else {
            mTv_dis.setVisibility(View.GONE);
            mIv_dis_left.setVisibility(View.GONE);
            mIv_dis_right.setVisibility(View.GONE);
        }

        // The guide line image shows only while the trigger is active.
        if (sTriggerState == 1) {
            mIvLine.setVisibility(View.VISIBLE);
        } else {
            mIvLine.setVisibility(View.GONE);
        }
    }

    private synchronized void showMainView() {
        mVideoLayout.setVisibility(View.GONE);
        mMainLayount.setVisibility(View.VISIBLE);
    }

    /**
     * Brings this activity forward through a PendingIntent; with SINGLE_TOP an existing top
     * instance gets onNewIntent instead of a new one, and its onResume then restarts video because
     * sTriggerState is already 1.
     */
    private synchronized void moveTaskToFront() {
        Intent intent = new Intent(this,
                MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, 0);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }


    /**
     * Online stops the LAN search; offline clears the trigger, restarts the search and returns to
     * the main layout.
     */
    @Override
    public void connectStateChange(boolean bOnline) {
        if (bOnline) {
            LANCamManager.shareInstance(this).removeLANCamObserver();
        } else {
            sTriggerState = 0;
            LANCamManager.shareInstance(this).addLANCamObserver(camSearchedCallback);
            showMainView();
        }
        refreshOnlineView();
    }

    @Override
    public void videoData(final Bitmap bitmap, int videoWidth, int videoHeight) {
        // View.post runs setImageBitmap on the UI thread whatever thread delivered the frame.
        mGlView.post(new Runnable() {
            @Override
            public void run() {
                mGlView.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * message.what selects the event and message.arg1 carries its status.
     */
    @Override
    public void onStateEvent(Message message) {
        switch (message.what) {
            case C_CONNECT_RES:
                // Failure or disconnect clears the trigger, returns to the main layout and starts
                // a new connection attempt straight away.
                if (message.arg1 == S_FAILED || message.arg1 == S_DISCONNECTED) {
                    sTriggerState = 0;
                    showShortToast("connect fail !");
                    showMainView();
                    connectCamIfCan();
                } else if (message.arg1 == S_CONNECTED) {
                    showShortToast("connect success!");
                }
                refreshOnlineView();
                break;
            case C_VIDEO_RES:
                Log.e("Main:", "0x8f11");
                // arg1 of 2 shows the video layout; any other value returns to the main layout.
                if (message.arg1 == 2)
                    showVideoView();
                else {
                    showMainView();
                }
                break;

            case C_VIDEO_TRIGGER_RES:
                Log.e("Main:", "0x8f19");
                // Only a 0 to 1 change acts, so repeated trigger-on events are ignored; trigger
                // off while active stops video and sound and sends the task to the back.
                if (message.arg1 == 1) {
                    if (sTriggerState == 0) {
                        sTriggerState = 1;
                        videoTriggerHandler();
                    }
                } else if (sTriggerState == 1) {
                    sTriggerState = 0;
                    didStopVideo();
                    stopMusic();
                    moveTaskToBack(true);
                }
                break;
            case C_COMM_RES:
                Log.e("Main:", "0x8f40");
                // A distance packet makes the distance views visible even when mIsRadar is false.
                mTv_dis.setVisibility(View.VISIBLE);
                mIv_dis_left.setVisibility(View.VISIBLE);
                mIv_dis_right.setVisibility(View.VISIBLE);
                byte[] d = (byte[]) message.obj;
                // Packet layout used here: d[3] is the payload length, which must be 5, and the
                // payload starts at d[4]; a packet cut short of it is ignored. Payload bytes 2 and
                // 3 are left and right distances in tenths of a metre, for example 0x0C gives 1.2.
                if (d != null && d.length > 4) {
                    int len = d[3] & 0xff;
                    if (len == 5 && d.length >= 4 + len) {
                        byte[] card = new byte[len];
                        System.arraycopy(d, 4, card, 0, len);
                        float left = (card[2] & 0xff) / 10.0f;
                        float right = (card[3] & 0xff) / 10.0f;
                        voiceDistance(left, right);
                    }
                }
                break;
            case C_CAR_REVERSE_RES:
                Log.e("main:", "0x8f20");
                break;
        }
    }

    /**
     * data is the nearer distance in whole tenths: left 0.5 and right 2.0 give floor(min(5, 20)) =
     * 5, shown as 0.5m.
     */
    private void voiceDistance(float l_data, float r_data) {

        int data = (int) Math.floor(Math.min(l_data * 10, r_data * 10));

        Log.e("distance ", " res ID :  distance : " + data + " left : " + l_data + " right: " + r_data);

        // Readings below 3 tenths display as 0.0m; the value stays below 3, so the nearest sound
        // band still applies.
        if (data < 3) {
            data = 0;
        }

        // 255 tenths, both distance bytes at 0xFF, shows the placeholder text instead of a number.
        if (data == 255) {
            mTv_dis.setText("_._m");
        } else {
            mTv_dis.setText((data / 10.0f) + "m");
        }

        // Each side picks its band on its own: under 3 tenths index 4, 3 to 7 index 3, over 7 to
        // 11 index 2, over 11 to 15 index 1, above 15 index 0; right 2.0 gives 20 and index 0.
        float tenthsL = l_data * 10;
        float tenthsR = r_data * 10;

        if (tenthsL < 3f) {
            resIdL = resIdLs[4];
        } else if (tenthsL >= 3f && tenthsL <= 7f) {
            resIdL = resIdLs[3];
        } else if (tenthsL > 7f && tenthsL <= 11f) {
            resIdL = resIdLs[2];
        } else if (tenthsL > 11f && tenthsL <= 15f) {
            resIdL = resIdLs[1];
        } else {
            resIdL = resIdLs[0];
        }


        if (tenthsR < 3f) {
            resIdR = resIdRs[4];
        } else if (tenthsR >= 3f && tenthsR <= 7f) {
            resIdR = resIdRs[3];
        } else if (tenthsR > 7f && tenthsR <= 11f) {
            resIdR = resIdRs[2];
        } else if (tenthsR > 11f && tenthsR <= 15f) {
            resIdR = resIdRs[1];
        } else {
            resIdR = resIdRs[0];
        }

        // Image changes are posted to the UI thread only when the band differs from the last one
        // set.
        if (resIdL != resOldIdL) {
            mIv_dis_left.post(new Runnable() {
                @Override
                public void run() {
                    resOldIdL = resIdL;
                    mIv_dis_left.setImageResource(resIdL);
                }
            });
        }

        if (resIdR != resOldIdR) {
            mIv_dis_right.post(new Runnable() {
                @Override
                public void run() {
                    resOldIdR = resIdR;
                    mIv_dis_right.setImageResource(resIdR);
                }
            });
        }


        // The sound key uses the nearer distance and the same bands; above 15 tenths the sound
        // stops and nothing more is done, so data 5 gives level3.
        String disKey;
        if (data < 3) {
            disKey = "level4";
        } else if (data >= 3 && data <= 7) {
            disKey = "level3";
        } else if (data > 7 && data <= 11) {
            disKey = "level2";
        } else if (data > 11 && data <= 15) {
            disKey = "level1";
        } else {
            stopMusic();
            return;
        }

        // Same band with its clip still playing returns early; a finished clip of the same band is
        // played again.
        if (disKey.equals(oldLevel)) {
            if (mMediaPlayer != null) {
                try {
                    if (mMediaPlayer.isPlaying()) {
                        return;
                    }
                } catch (Exception e) {

                }
            }
        }

        oldLevel = disKey;
        // The clip is looked up by name among raw resources; when none exists (id 0) nothing is
        // played, although oldLevel has already changed.
        int resId = getResources().getIdentifier(disKey, "raw", getPackageName());
        if (resId > 0) {
            stopMusic();
            mMediaPlayer = MediaPlayer.create(this, resId);
            playSound(mMediaPlayer);
        }
    }

    /**
     * Rewinds a player that is still playing, then starts it; a freshly created player starts from
     * the beginning.
     */
    private void playSound(MediaPlayer player) {
        if (player.isPlaying()) {
            player.seekTo(0);
        }
        player.start();
    }

    /**
     * Any exception from the player is swallowed; mMediaPlayer is nulled so the next sound creates
     * a new player.
     */
    private void stopMusic() {
        try {
            if (mMediaPlayer != null) {
                // A finished clip is released as well, so no player is left behind.
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (Exception e) {
        }
    }

    private void updateText(TextView tv, float value) {
        String res = String.format(" %.1f (m) ", value);
        if (value > 2.5) {
            res = "";
        }
        tv.setText(res);
    }

    /**
     * Writes each byte as two lowercase hex digits and a space, so {0x0A, 0xFF} gives "0a ff ".
     */
    public static String byteToHex(byte[] rs) {
        StringBuffer sb = new StringBuffer();
        for (byte b : rs) {
            String hex = String.format("%02x", b & 0xff);
            sb.append(hex + " ");
        }
        return sb.toString();
    }

    /**
     * When resumed, video opens with auto-record; otherwise the task is brought forward and
     * onResume opens it, since sTriggerState is already 1.
     */
    private synchronized void videoTriggerHandler() {
        if (sAppState == STATE_ONRESUME) {
            didStartVideo(true);
        } else {
            moveTaskToFront();
        }
    }

    /**
     * For each found camera, while still disconnected and resumed, sets its host and connects;
     * isConnected is checked again per host, so later hosts are skipped once it reports true.
     */
    LANCamManager.CAMSearchedCallback camSearchedCallback=new LANCamManager.CAMSearchedCallback() {
        @Override
        public void onSearched(List<LANCamManager.LANCAM> cams) {
            for (int i = 0; i < cams.size(); i++) {
                if (!isConnected()) {
                    if (sAppState == STATE_ONRESUME) {
                        mCam.setTCP_HOST(cams.get(i).host);
                        connectCamIfCan();
                    }
                }
            }
        }
    };

    /**
     * Starts recording only if video is still open. With 6 or more recordings, sorts them oldest
     * first by lastModified and deletes the first, so 7 files leave 6.
     */
    private Runnable mStartRecordRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCam.isVideoOpened()) {
                mCam.openRecord();
                List<File> files = mCam.getRecordFiles();
                if (files != null && files.size() >= 6) {
                    Collections.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File lhs, File rhs) {
                            return Long.compare(lhs.lastModified(), rhs.lastModified());
                        }
                    });
                    doDelete(files.get(0));
                }
            }
        }
    };

    /**
     * 删除视频以及视频快照图片
     * @param f
     */
    private void doDelete(File f) {
        f.delete();
        String absolutePath = f.getAbsolutePath();
        // The paired snapshot path is made by replacing every ".mp4" in the path with ".png".
        if (absolutePath.contains(PhotosListAcitivity.SUFFIX_MP4)) {
            absolutePath = absolutePath.replace(PhotosListAcitivity.SUFFIX_MP4,
                    PhotosListAcitivity.SUFFIX_PNG);
            new File(absolutePath).delete();
        }
    }

    void showShortToast(String tip) {
        Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
    }

    /**
     * Writes 1 or 0 to the system lock-pattern setting through the content resolver.
     */
    public void setLockPatternEnabled(boolean enabled) {
        ContentResolver cr = getContentResolver();
        Settings.System.putInt(cr, Settings.System.LOCK_PATTERN_ENABLED, enabled ? 1 : 0);
    }
}
