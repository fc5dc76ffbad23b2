/*
 * Keeps one shared controller for a camera device: it logs in over a TCP link, sends commands, and
 * routes the device's replies and media frames to audio playback, a video decoder, a local
 * recorder and two app callbacks. Data read from the socket goes through parser.push into onData.
 * Control replies there set connectState, videoState and audioState, and these states gate every
 * public command. In multicast mode, video comes from a UDP socket with its own assembler, and the
 * TCP link only carries control. Callbacks are posted to a Handler, except dispatchStateEvent,
 * which calls back directly on the thread that delivered the data.
 */
package alranix.ufo.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import alranix.ufo.sdk.codec.VideoDecRec;
import alranix.ufo.sdk.media.AudioPlayerThread;
import alranix.ufo.sdk.media.VideoDecodeThread;
import alranix.ufo.sdk.media.VideoRecordThread;
import alranix.ufo.sdk.net.SocketClient;
import alranix.ufo.sdk.net.UdpBroadcaster;
import alranix.ufo.sdk.utils.DataUtil;
import alranix.ufo.sdk.utils.RtpFrameAssembler;
import alranix.ufo.sdk.utils.StoragePaths;
import alranix.ufo.sdk.utils.VideoParams;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UFOSDK implements SocketClient.SocketListener, VideoDecodeThread.VideoDecodeListener, RtpFrameAssembler.FrameListener {
    public static final String SDK_LOG_TAG = "SDK_LOG_TAG: ";
    private SocketClient tcpClient;
    private VideoDecodeThread videoStream;
    private AudioPlayerThread audioStream;
    private VideoRecordThread recorder;
    private UFOSDKCallback callback;
    private UFOSDKStateEventCallback stateEventCallback;
    private UdpBroadcaster flyCtrl;
    private RtpFrameAssembler parser;
    private MulticastSocket multicastSocket = null;
    private DatagramSocket udpSocket = null;
    private int videoWidth;
    private int videoHeight;
    private int videoFormat;
    /**
     * 0 means idle, 2 means connecting and 4 means connected; any other value comes straight from
     * byte 5 of a C_CONNECT_RES reply.
     */
    private int connectState;
    /**
     * 0 means closed, 1 means requested, and 2 means frames are flowing or a decoder is running;
     * only 2 lets snapshot, flip, mirror and recording proceed.
     */
    private int videoState;
    private int audioState;
    private int recordState;
    /**
     * Set by snapshot() and consumed by the next onDecoded call, so the picture is saved only once
     * a frame has actually been decoded.
     */
    private boolean snapshotPending;
    /**
     * Set by openRecord so that the first frame decoded after recording starts is saved to the
     * recorder's snapshot path.
     */
    private String pendingSnapshotPath;
    private String fileDirectory = "/DCIM/UFO";
    /**
     * A regex that connect checks against the current Wi-Fi name; while it is null, no SSID check
     * is done.
     */
    private String ssidPattern;
    private int decoderOutputMode = 1;
    private String userName;
    private String password;
    private int connectMode = 1;
    private UserType userType = UserType.USER_CX;
    private boolean multicastMode = false;
    /**
     * Both fields are created when this holder is first loaded, on the first shareInstance call.
     * The no-argument Handler binds to that thread's Looper, so that thread must have one, and
     * every posted callback runs there.
     */
    private static class HandlerHolder {
        private static UFOSDK instance = new UFOSDK();
        private static Handler handler = new Handler();
    }
    private enum UserType {
        USER_HJH, USER_GD, USER_WL, USER_CX, USER_CX_STAR, USER_CAR
    }

    public static String getSDKVersion() {
        return "V5.0.2";
    }

    public static UFOSDK shareInstance() {
        return HandlerHolder.instance;
    }

    private UFOSDK() {
        initUserConfig();
    }

    /**
     * 根据不同用户初始化特殊的配置(用户名，密码，资源文件夹)
     */
    private void initUserConfig() {
        // USER_CX_STAR has no break, so it changes the folder and then falls into USER_CX to take
        // the same credentials. With the default USER_CX, only the credentials are set and the
        // folder stays "/DCIM/UFO".
        switch (userType) {
            case USER_HJH:
            case USER_GD:
                userName = "drone_user";
                password = "<PASSWORD_2>";
                break;
            case USER_CX_STAR:
                fileDirectory = "/DRONE STAR";
            case USER_CX:
                userName = "drone_user";
                password = "<PASSWORD_3>";
                break;
            case USER_CAR:
            case USER_WL:
                userName = "drone_guest";
                password = "<PASSWORD_1>";
                break;
            default:
                break;
        }
    }

    public void setUser(String user) {
        this.userName = user;
    }

    public void setPwd(String pwd) {
        this.password = pwd;
    }

    /**
     * Reuses one assembler across reconnects and resets it, so no partial frame from an earlier
     * link is joined to new data.
     */
    void initParser() {
        if (parser == null) {
            parser = new RtpFrameAssembler(this);
        } else {
            parser.reset();
        }
    }

    /**
     * The host is a static field of SocketClient, so it is shared rather than held per instance.
     */
    public void setTCP_HOST(String TCPHost) {
        SocketClient.DEFAULT_HOST = TCPHost;
    }

    public String getTCP_HOST() {
        return SocketClient.DEFAULT_HOST;
    }

    public void setFileDirectory(String filePath) {
        fileDirectory = filePath;
    }

    public void setSDKCallback(UFOSDKCallback callback) {
        this.callback = callback;
    }

    public void setSDKStateEventCallback(UFOSDKStateEventCallback stateEventCallback) {
        this.stateEventCallback = stateEventCallback;
    }

    public void deInit() {
    }

    /**
     * Drops the client reference first, so any sendPacket made from here on is a no-op. Audio
     * stops with the link. In multicast mode the recorder, decoder and parser are left running,
     * because video then arrives over UDP and not over this TCP link.
     */
    private void resetConnection() {
        tcpClient = null;
        closeFlyCtrl();
        closeAudio();
        // Cleared here as well, because closeAudio only zeroes audioState when a player object
        // exists, and a pending request (state 1) would otherwise block openAudio.
        audioState = 0;
        if (!multicastMode) {
            closeRecord();
            stopVideoDecoder();
            videoHeight = 0;
            videoWidth = 0;
            if (parser != null) {
                parser.reset();
            }
        }
        setConnectState(0);
    }

    public boolean connect(Context context) {
        // checkWifiSsid returns true when the network is rejected, so false here means no socket
        // was started.
        if (ssidPattern != null && checkWifiSsid(context)) {
            return false;
        }
        // A second call while connecting or connected starts nothing, yet it still returns true.
        if (connectState == 0) {
            connectState = 2;
            tcpClient = new SocketClient(this, connectMode);
            new Thread(tcpClient).start();
        }
        return true;
    }

    public boolean disconnect() {
        boolean rst = true;
        if (isConnected()) {
            // Only asks the device to end the session; the local teardown happens later, through a
            // connect reply or socketDidDisconnected.
            sendPacket(DataUtil.packageData(DataUtil.C_CONNECT, 1));
        } else {
            resetConnection();
            rst = false;
        }
        return rst;
    }

    private boolean openMulticast() {
        boolean rst = true;
        // When a socket is already open, only the start request is sent again. It runs on a new
        // thread because Android forbids network I/O on the main thread.
        if (udpSocket != null) {
            new Thread() {
                @Override
                public void run() {
                    sendUdpStartVideo();
                }
            }.start();
            Log.e(SDK_LOG_TAG, "Mutilcast has opened");
        } else {
            try {

                // The receive loop ends when closeMulticast closes the socket, because the blocked
                // receive then throws, or when the field is null at the next check.
                udpSocket = new DatagramSocket();
                udpSocket.setReceiveBufferSize(9 * 1024);
                new Thread() {
                    @Override
                    public void run() {
                        RtpFrameAssembler streamParser = new RtpFrameAssembler(UFOSDK.this);
                        sendUdpStartVideo();
                        byte[] buffer = new byte[9 * 1024];
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        while (udpSocket != null) {
                            try {
                                udpSocket.receive(packet);
                                if (packet.getLength() > 0) {
                                    // sendUdpStartVideo sets state 1, so the first non-empty
                                    // datagram after it marks video as running.
                                    if (videoState == 1) {
                                        videoState = 2;
                                    }
                                    streamParser.push(packet.getData(), packet.getLength());
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                        // Runs after the loop exits, so closing the socket also stops the decoder
                        // and sets video back to closed.
                        streamParser.reset();
                        stopVideoDecoder();
                        videoState = 0;
                    }
                }.start();
            } catch (IOException e) {
                e.printStackTrace();
                rst = false;
            }
            Log.e("UDP : ", " OPEN Mutilcast" + rst);
        }
        return rst;
    }

    /**
     * Returns true as soon as the data is handed to the client; this says nothing about delivery.
     */
    private boolean sendPacket(byte[] data) {
        if (tcpClient != null) {
            tcpClient.send(data);
            return true;
        }
        return false;
    }

    private void closeMulticast() {
        Log.e("UDP : ", " CLOSE Mutilcast" + udpSocket);
        if (udpSocket != null) {
            udpSocket.close();
            udpSocket = null;
        }

    }

    public boolean openVideo(int iFrameInterval) {
        boolean rst = false;
        if (multicastMode) {
            if (isConnected()) {
                rst = openMulticast();
            }
        } else {
            // Only moves from closed to requested. The decoder starts later, when a C_VIDEO_RES
            // reply with state 2 arrives and the dimensions are known.
            if (isConnected() && videoState == 0) {
                videoState = 1;
                rst = sendPacket(DataUtil.packageData(DataUtil.C_VIDEO, 0, iFrameInterval));
            }
        }
        return rst;
    }

    public boolean closeVideo() {
        if (multicastMode) {
            closeMulticast();
        } else if (isConnected()) {
            // The decoder is stopped when the device's reply with state 0 arrives, not here; the
            // return value is true in every case.
            sendPacket(DataUtil.packageData(DataUtil.C_VIDEO, 1));
        }
        return true;
    }

    public boolean openAudio() {
        boolean rst = false;
        if (isConnected() && audioState == 0) {
            audioState = 1;
            rst = sendPacket(DataUtil.packageData(DataUtil.C_AUDIO, 0));
        }
        return rst;
    }

    public void closeAudio() {
        // When called from resetConnection, tcpClient is already null, so this send does nothing
        // and only the local player is stopped.
        if (isConnected()) {
            sendPacket(DataUtil.packageData(DataUtil.C_AUDIO, 1));
        }
        if (audioStream != null) {
            audioStream.stopPlayback();
            audioStream = null;
            audioState = 0;
        }
    }

    public boolean videoFlip() {
        boolean rst = true;
        if (isVideoOpened()) {
            sendPacket(DataUtil.packageData(DataUtil.C_FLIP, 1));
        } else {
            rst = false;
        }
        return rst;
    }

    public boolean videoMirror() {
        boolean rst = true;
        if (isVideoOpened()) {
            sendPacket(DataUtil.packageData(DataUtil.C_MIRROR, 1));
        } else {
            rst = false;
        }
        return rst;
    }

    public boolean openFlyCtrl() {
        if (flyCtrl == null) {
            flyCtrl = new UdpBroadcaster();
        }
        return flyCtrl.open();
    }

    public boolean closeFlyCtrl() {
        if (flyCtrl != null) {
            flyCtrl.close();
            flyCtrl = null;
        }
        return true;
    }

    public boolean sendFlyCtrlData(byte[] data) {
        if (flyCtrl != null && data != null) {
            return flyCtrl.send(data);
        }
        return false;
    }

    public boolean snapshot() {
        boolean rst = true;
        if (isVideoOpened()) {
            snapshotPending = true;
        } else {
            rst = false;
        }
        return rst;
    }

    public boolean openRecord() {
        boolean rst = false;
        // The recorder captures the format and size current at this moment; a later resolution
        // change does not reach a recorder that is already running.
        if (isVideoOpened() && !isRecordOpened()) {
            recordState = 2;
            recorder = new VideoRecordThread(fileDirectory, videoFormat, videoWidth, videoHeight);
            recorder.start();
            pendingSnapshotPath = recorder.getSnapshotPath();
            rst = true;
        }
        return rst;
    }

    public boolean closeRecord() {
        if (isRecordOpened()) {
            recordState = 0;
            recorder.stopRecording();
            recorder = null;
        }
        return true;
    }

    public boolean tfOpenRecord() {
        boolean rst = false;
        if (isConnected()) {
            sendPacket(DataUtil.packageData(DataUtil.C_DEVICE_RECORD, 0));
            rst = true;
        }
        return rst;
    }

    public boolean tfCloseRecord() {
        boolean rst = true;
        if (isConnected()) {
            sendPacket(DataUtil.packageData(DataUtil.C_DEVICE_RECORD, 1));
        } else {
            rst = false;
        }
        return rst;
    }

    public boolean tfSnapshot() {
        boolean rst = false;
        if (isConnected()) {
            sendPacket(DataUtil.packageData(DataUtil.C_TF_SNAPSHOT));
            rst = true;
        }
        return rst;
    }

    public boolean setWIFISSID(String ssid) {
        boolean rst = false;
        // isValidSsid allows only printable ASCII, so ssid.getBytes() yields exactly one byte per
        // character, at most 32 bytes.
        if (isConnected() && isValidSsid(ssid)) {
            sendPacket(DataUtil.packageData(DataUtil.C_SSID_SET, (byte) 0, ssid.getBytes()));
            rst = true;
        }
        return rst;
    }

    public boolean otherCmdSend(int cmd, int value, byte[] data) {
        boolean rst = false;
        if (isConnected()) {
            // Without data, the int value goes to packageData whole. With data, it is cast to a
            // byte, so a value of 300 is sent as 44.
            sendPacket(data == null ? DataUtil.packageData((short) cmd, value) : DataUtil.packageData((short) cmd, (byte) value, data));
            rst = true;
        }
        return rst;
    }

    public boolean isConnected() {
        return connectState == 4;
    }

    public boolean isVideoOpened() {
        return videoState == 2;
    }

    public boolean isAudioOpened() {
        return audioState == 2;
    }

    public boolean isFlyCtrlOpened() {
        return flyCtrl != null;
    }

    public boolean isRecordOpened() {
        return recordState == 2;
    }

    /**
     * Passes a null list through unchanged; otherwise the list is sorted newest first.
     */
    public List<File> getRecordFiles() {
        List<File> list = StoragePaths.listVideos(fileDirectory);
        if (list != null) {
            sortByModifiedTime(list);
        }
        return list;
    }

    public List<File> getPictureFiles() {
        List<File> list = StoragePaths.listImages(fileDirectory);
        if (list != null) {
            sortByModifiedTime(list);
        }
        return list;
    }

    private void setConnectState(int connectState) {
        this.connectState = connectState;
        // Entering state 4 sends one keep-alive straight away. The callback reads connectState
        // when it runs, not when it was posted, so it reports the latest state.
        if (this.connectState == 4) {
            socketKeepAlive();
        }
        if (callback != null) {
            HandlerHolder.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The callback may have been cleared (onDestroy) after this was posted.
                    if (callback != null) {
                        callback.connectStateChange(UFOSDK.this.connectState == 4);
                    }
                }
            });
        }
    }

    @Override
    public void socketDidConnected() {
        Log.e(SDK_LOG_TAG, "socketDidConnected !");
        initParser();
        // Login goes out as soon as the socket opens. The parser is prepared first, because the
        // reply to this request comes back through it.
        sendPacket(DataUtil.packageData(DataUtil.C_CONNECT, (byte) 0, DataUtil.auther2Byte(userName, password)));
    }

    @Override
    public void socketDidDisconnected() {
        Log.e(SDK_LOG_TAG, "socketDidDisconnected !");
        resetConnection();
    }

    @Override
    public void socketDidError(int errorCode) {
        Log.e(SDK_LOG_TAG, "Socket did error : " + errorCode);
    }

    @Override
    public void socketKeepAlive() {
        sendPacket(DataUtil.packageData(DataUtil.C_ALIVE, (byte) 0, DataUtil.getCurTime()));
    }

    @Override
    public void socketDidReadData(byte[] data, int length) {
        // Relies on socketDidConnected having created the parser before any data is read.
        parser.push(data, length);
    }

    /**
     * DEVICE DATA
     */
    @Override
    public void onData(int dataType, int seq, byte[] frame, int live) {
        // H.264 and MJPEG are video. Each frame goes to both the decoder and the recorder, so
        // both get the same frames. RTP_HEAD_BYTE_CMD is control, and any other type goes straight
        // to the state callback on the calling thread.
        switch (dataType) {
            case DataUtil.RTP_HEAD_BYTE_TWO_AUDIO:
                // closeAudio and closeRecord may clear these fields on another thread meanwhile.
                AudioPlayerThread audio = audioStream;
                if (audio != null) {
                    audio.enqueue(frame);
                }
                break;
            case DataUtil.RTP_HEAD_BYTE_TWO_VIDEO:
            case DataUtil.RTP_HEAD_BYTE_VIDEO_MJPEG:
                if (videoStream != null) {
                    // Only the decoder receives the sequence number; the recorder gets the bare
                    // frame.
                    videoStream.pushFrame(seq, frame);
                }
                VideoRecordThread rec = recorder;
                if (rec != null) {
                    rec.enqueue(frame);
                }
                break;
            case DataUtil.RTP_HEAD_BYTE_CMD:
                handleControlPacket(frame);
                break;
            default:
                dispatchStateEvent(dataType, frame);
        }
    }

    private void handleControlPacket(byte[] packet) {
        if (packet == null || packet.length < 3) {
            return;
        }
        // the command id starts at byte 1 of the packet
        short command = (short) DataUtil.bytesToShort2(packet, 1);
        // Every reply except C_ALIVE reads bytes 5 and 6 below, so it needs at least 7 bytes.
        if (command != DataUtil.C_ALIVE && packet.length < 7) {
            return;
        }
        switch (command) {
            // Replies are the request ids with the high bit set. So this case answers the login or
            // disconnect request (C_CONNECT), and byte 5 is the new connect state.
            case DataUtil.C_CONNECT_RES:
                if (packet.length != DataUtil.PACKAGE_MIN_LEN) {
                    break;
                }
                // Byte 5 becomes the connect state as is; a value of 4 marks the link connected
                // and starts a keep-alive.
                setConnectState(packet[5]);
                break;
            case DataUtil.C_VIDEO_RES:
                // A reply of any length is still posted to the app, but only one of exactly
                // PACKAGE_MIN_LEN bytes changes the decoder.
                if (packet.length == DataUtil.PACKAGE_MIN_LEN) {
                    updateDecoderState(packet[5]);
                }
                postStateEvent(command, packet[5], packet[6], packet);
                break;
            case DataUtil.C_AUDIO_RES:
                if (packet.length != DataUtil.PACKAGE_MIN_LEN) {
                    break;
                }
                updateAudioState(packet[5]);
                break;
            case DataUtil.C_PHONE_SNAPSHOT:
                snapshot();
                postStateEvent(command, packet[5], packet[6], packet);
                break;
            case DataUtil.C_PHONE_RECOED:
                if (packet.length > 6) {
                    // Byte 5 equal to 1 starts local recording, and any other value stops it. Both
                    // calls do nothing unless video is running, or a recording is open.
                    if (packet[5] == 1) {
                        openRecord();
                    } else {
                        closeRecord();
                    }
                }
                postStateEvent(command, packet[5], packet[6], packet);
                break;
            case DataUtil.C_ALIVE:
                break;
            default:
                postStateEvent(command, packet[5], packet[6], packet);
                break;
        }
    }

    private void dispatchStateEvent(int dataType, byte[] data) {
        // Delivered synchronously on the thread that passed the data in, unlike postStateEvent.
        Message msg = Message.obtain();
        msg.what = dataType;
        msg.obj = data;
        if (stateEventCallback != null) {
            stateEventCallback.onStateEvent(msg);
        }
    }

    private void postStateEvent(int dataType, int opt, int arg, Object data) {
        if (stateEventCallback != null) {
            final Message msg = Message.obtain();
            msg.what = dataType;
            msg.arg1 = opt;
            msg.arg2 = arg;
            msg.obj = data;
            // Both bytes are signed when widened, so a byte of 0xFF arrives as -1 in arg1 or arg2.
            HandlerHolder.handler.post(new Runnable() {
                public void run() {
                    if (stateEventCallback != null) {
                        stateEventCallback.onStateEvent(msg);
                    }
                }
            });
        }
    }

    private boolean checkWifiSsid(Context context) {
        String ssid = getWifiSsid(context);
        boolean result = true;
        // When there is no readable network name, the connect fails and the app is told so after
        // five seconds, through the same callback used for link changes.
        if (ssid == null || ssid.contains("0x") || ssid.contains("unknown ssid")) {
            Log.e(SDK_LOG_TAG, "Connect error :WIFI SSID is null !");
            HandlerHolder.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // show fail
                    if (callback != null) {
                        callback.connectStateChange(false);
                    }
                }
            }, 5 * 1000);

        } else {
            // find() accepts a match anywhere in the name, so a pattern "UFO" lets "MY_UFO_1"
            // through; result is true, meaning rejected, when there is no match.
            result = !Pattern.compile(ssidPattern).matcher(ssid).find();
            if (result) {
                Log.e(SDK_LOG_TAG, "Connect error :WIFI SSID is not support !");
            }
        }
        return result;
    }

    private boolean isValidSsid(String ssid) {
        if (ssid.length() < 1 || ssid.length() > 32) {
            return false;
        }
        // The anchors make find() require every character to lie in 0x20 to 0x7E. For example,
        // "Cam 1" passes, and a tab or any non-ASCII letter fails.
        Pattern p = Pattern.compile("^[\\x20-\\x7e]*$");
        Matcher m = p.matcher(ssid);
        return m.find();
    }

    private String getWifiSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = null;
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
            if (ssid != null) {
                // Android reports a readable SSID inside double quotes; they are stripped so the
                // pattern sees the bare name.
                ssid = ssid.replaceAll("\"", "");
            }
        }
        return ssid;
    }

    private void updateDecoderState(int state) {
        // State 2 with a height of 0 starts nothing here; onVideoInfoChange starts the decoder
        // once the size is known.
        if (state == 2 && videoHeight > 0) {
            startVideoDecoder();
        } else if (state == 0) {
            stopVideoDecoder();
        }
    }

    private void updateAudioState(int state) {
        // A new player is created on each state-2 reply, without checking for one that is already
        // running.
        audioState = state;
        if (audioState == 2) {
            audioStream = new AudioPlayerThread();
            audioStream.initTrack();
            audioStream.start();
        } else if (state == 0 && audioStream != null) {
            audioStream.stopPlayback();
            audioStream = null;
        }
    }

    private void startVideoDecoder() {
        // Creates a decoder only when none exists, which is why a size change must stop the old
        // one first.
        if (videoStream == null) {
            videoState = 2;
            videoStream = new VideoDecodeThread(videoFormat, decoderOutputMode, videoWidth, videoHeight);
            videoStream.setListener(this);
            videoStream.start();
        }
    }

    private void stopVideoDecoder() {
        if (videoStream != null) {
            videoStream.stopDecoding();
            videoStream = null;
        }
        videoState = 0;
    }

    @Override
    public void onVideoInfoChange(int format, int resolution) {
        // The resolution index is 1-based: index 1 reads RESOLUTIONS[0], and 0 or any value past
        // the table length is rejected.
        if (resolution < 1 || resolution > VideoParams.RESOLUTIONS.length) {
            Log.e(SDK_LOG_TAG, "resolution = " + resolution + " is not supported");
            return;
        }
        videoWidth = VideoParams.RESOLUTIONS[resolution - 1][0];
        videoHeight = VideoParams.RESOLUTIONS[resolution - 1][1];
        videoFormat = format;
        Log.e(SDK_LOG_TAG, "resolution = " + resolution
                + " width " + videoWidth + " height: " + videoHeight);

        // Stopping first clears videoStream, so startVideoDecoder builds a new decoder with the
        // new width, height and format.
        stopVideoDecoder();
        startVideoDecoder();
    }

    @Override
    public void onDecodeError() {
        // A decode failure is reported to the device as C_H264_IFRAME_TRIGGER with value 0.
        sendPacket(DataUtil.packageData(DataUtil.C_H264_IFRAME_TRIGGER, 0));
    }

    @Override
    public void onDecoded(Bitmap decoded) {
        // 发送
        if (callback != null) {
            callback.videoData(decoded, videoWidth, videoHeight);
        }
        // The flag is cleared before saving, so one snapshot request writes one picture to a new
        // name in the image folder.
        if (snapshotPending) {
            snapshotPending = false;
            VideoDecRec.saveToPicture(StoragePaths.createFilePath(fileDirectory, StoragePaths.imageDir, ".png"));
        }
        // This is separate from the flag above, so a snapshot request and a new recording can each
        // save a picture from the same decoded frame.
        if (pendingSnapshotPath != null) {
            VideoDecRec.saveToPicture(pendingSnapshotPath);
            pendingSnapshotPath = null;

        }
    }

    @Override
    public void didLostVideoData() {
        // A gap while no decoder runs is ignored.
        if (!multicastMode && videoStream != null) videoStream.enableFrames();
    }


    public boolean deleteFile(File file) {
        return StoragePaths.deleteRecursively(file);
    }

    public boolean deleteFilesArray(List<File> files) {
        // Returns false only for a null or empty list. Once deletion is tried, the result is true
        // whatever each delete returns.
        if (files == null || files.size() <= 0) return false;
        for (File file : files) {
            StoragePaths.deleteRecursively(file);
        }
        return true;
    }

    public String createMediaFileName(String ext) {
        return StoragePaths.buildFilePath(fileDirectory, StoragePaths.downloadDir, ext);
    }

    private void sortByModifiedTime(List<File> files) {
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return compareFiles(f1, f2);
            }

            // Sorts in descending order of modification time. Files modified at 200 and 100 come
            // out as 200 then 100, and equal times keep their order, because Collections.sort is
            // stable.
            public int compareFiles(File file1, File file2) {
                if (file1.lastModified() < file2.lastModified()) {
                    return 1;
                } else if (file1.lastModified() > file2.lastModified()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
    }

    private void sendUdpStartVideo() {
        Log.e(SDK_LOG_TAG, "udpStartVideo");
        DatagramPacket packet;
        try {
            // Sends a single datagram with the payload {1} to port 8989 from the receiving socket,
            // so replies come back to the port the loop is listening on.
            packet = new DatagramPacket(new byte[]{1}, 1, InetAddress.getByName("203.0.113.1"), 8989);
            udpSocket.send(packet);
            // Marks video as requested; the receive loop moves it to 2 on the first datagram, and
            // a send failure puts it back to 0.
            videoState = 1;
        } catch (IOException e) {
            e.printStackTrace();
            videoState = 0;
        }
    }

    public static interface UFOSDKCallback {
        void connectStateChange(boolean result);

        void videoData(Bitmap bitmap, int videoWidth, int videoHeight);
    }

    public static interface UFOSDKStateEventCallback {
        void onStateEvent(Message msg);
    }
}
