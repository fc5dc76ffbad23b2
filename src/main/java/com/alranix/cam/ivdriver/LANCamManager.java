/*
 * Finds cameras on the local network over UDP. addLANCamObserver starts a timer whose runs clear
 * the shared camera list, send a search request to port 8899 at the address from
 * NetUtils.getHostIP, collect replies until a 3-second receive timeout, and pass the list to the
 * callback. parse2LANCam reads each reply as a series of length-prefixed fields, checking bounds
 * before every read. The list is static, and the callback receives the same object that the next
 * timer run clears, so a receiver that keeps the reference will see its contents change.
 */
package com.alranix.cam.ivdriver;

import android.content.Context;
import android.util.Log;

import alranix.ufo.sdk.utils.DataUtil;

import java.io.IOException;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 局域网摄像机搜索管理工具
 */
public final class LANCamManager {

    String TAG = LANCamManager.class.getSimpleName();

    /**
     * Created by the first shareInstance call and then read and written from the Timer thread
     * without locking.
     */
    private static List<LANCAM> mLANCamList;

    private static LANCamManager sInstance;

    private CAMSearchedCallback mCallback;

    private Timer mTimer;

    private static final int UDP_PORT = 8899;

    private static String UDP_HOST = "192.168.43.255";


    private LANCamManager() {

    }

    /**
     * The context argument is not used; the first call creates both the singleton and the camera
     * list.
     */
    public static synchronized LANCamManager shareInstance(
            Context context) {

        if (sInstance == null) {
            sInstance = new LANCamManager();
            mLANCamList = new ArrayList<>();
        }
        return sInstance;
    }

    public void setCallback(CAMSearchedCallback callback) {
        this.mCallback = callback;
    }

    private static final int TIME_INTERVAL = 2500;

    /**
     * Replaces any earlier callback; a second call while the timer is running only swaps the
     * callback and starts no new timer. The callback runs on the Timer thread, not the UI thread.
     */
    public void addLANCamObserver(CAMSearchedCallback callback) {
        mCallback = callback;
        if (mTimer == null) {
            mTimer = new Timer();
            // Each run blocks in doSearchLANCam for at least the 3-second receive timeout, which
            // is longer than the 2.5-second period, so on the single Timer thread the runs follow
            // one another back to back.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mLANCamList.clear(); // 清空缓存
                    doSearchLANCam();
                    if (mCallback != null) {
                        mCallback.onSearched(mLANCamList);
                    }
                }
            }, 0, TIME_INTERVAL);
        }
    }

    /**
     * Timer.cancel stops future runs but does not interrupt one already in progress; since the
     * callback is kept, that run still reports its result.
     */
    public void removeLANCamObserver() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * The socket timeout set here is overwritten with 3000 ms in doSearchLANCam before the first
     * receive.
     */
    private void send(DatagramSocket sendSocket, int timeout) throws IOException {
    	
    	// The static target address is replaced on every send, so its initial value is never used
    	// for sending.
    	UDP_HOST = NetUtils.getHostIP();
    	Log.e(TAG, "HOST =" + UDP_HOST);
        byte[] searchReqMsg = DataUtil.packageData((short)0x0f1e);

        DatagramPacket sendPacket = new DatagramPacket(searchReqMsg, searchReqMsg.length,
                InetAddress.getByName(UDP_HOST), UDP_PORT);

        sendSocket.setSoTimeout(timeout);

        sendSocket.send(sendPacket);
        // The same request packet goes out twice in a row on every search.
        sendSocket.send(sendPacket);
    }

    /**
     * Returns null when the socket cannot be opened; doSearchLANCam then skips both sending and
     * receiving, and that run reports an empty list.
     */
    private DatagramSocket initSendCtx() {

        DatagramSocket searchBroadcast = null;
        try {
            searchBroadcast = new DatagramSocket();
            searchBroadcast.setBroadcast(true);
        } catch (SocketException e) {
            e.printStackTrace();
            searchBroadcast = null;
        }
        return searchBroadcast;
    }

    /**
     * receive truncates any datagram longer than 200 bytes, so getLength never reports more than
     * 200.
     */
    private DatagramPacket initRecvCtx() {
        byte[] buffer = new byte[200];
        return new DatagramPacket(buffer, buffer.length);
    }

    public interface CAMSearchedCallback {
        void onSearched(List<LANCAM> cams);
    }

    /**
     * equals compares uid only; doSearchLANCam relies on this in indexOf to merge repeated replies
     * from one camera.
     */
    public static final class LANCAM implements Serializable {
        public String uid;

        public String host;

        public int port;

        public String user;

        public String pwd;

        public String alias;

        @Override
        public boolean equals(Object o) {
            LANCAM lan = (LANCAM) o;
            return (this.uid != null && lan != null && this.uid.equals(lan.uid));
        }

        @Override
        public String toString() {
            return "" + this.uid;
        }
    }

    /**
     * After the 5-byte header it reads a length byte followed by that many bytes for uid, then
     * does the same for alias. It skips the password and user fields by their length bytes, takes
     * host from the next fixed block, and reads a 2-byte port 33 bytes into that block. It returns
     * null as soon as a field would run past end, which is the smaller of len and the array size.
     * Length bytes are signed, so a value above 127 reads as negative and inRange rejects it.
     * Example: a uid length of 6 at offset 5 gives uid bytes 6 to 11 and an alias length byte at
     * 12.
     */
    public static LANCAM parse2LANCam(byte[] result, int len) {
        LANCAM m = new LANCAM();
        int end = Math.min(len, result.length);
        int l_offset = 5; // 去除无用字节(0x7e 0x8f 0x16 0x?? 0x01)
        int c_offset = 0;
        int length = 0;
        
        if (!inRange(l_offset, 1, end)) {
            return null;
        }
        length = result[l_offset]; // uid length
        c_offset += l_offset + 1;

        if (!inRange(c_offset, length, end)) {
            return null;
        }
        m.uid = new String(result, c_offset, length);
        l_offset = c_offset + length;
        if (!inRange(l_offset, 1, end)) {
            return null;
        }
        length = result[l_offset];  // alias length
        c_offset = l_offset + 1;

        if (!inRange(c_offset, length, end)) {
            return null;
        }
        m.alias = new String(result, c_offset, length);
        l_offset = c_offset + length;

        if (!inRange(l_offset, 1, end)) {
            return null;
        }
        length = result[l_offset];  // devpass length
        if (!inRange(l_offset + 1, length, end)) {
            return null;
        }
        l_offset += 1 + length;

        if (!inRange(l_offset, 1, end)) {
            return null;
        }
        length = result[l_offset];   // camUser  length
        if (!inRange(l_offset + 1, length, end)) {
            return null;
        }
        l_offset += 1 + length;

        // 内网IP
        c_offset = l_offset;
        // The fixed block needs 35 bytes: 33 bytes of fields before the port (4+4+1+4+4+4+4+4)
        // plus the 2-byte port.
        if (!inRange(c_offset, 4 + 4 + 1 + 4 + 4 + 4 + 4 + 4 + 2, end)) {
            return null;
        }
        m.host = DataUtil.getString(result, c_offset);

        c_offset += 4 + 4 + 1 + 4 + 4 + 4 + 4 + 4;
        m.port = DataUtil.bytesToShort2(result, c_offset);
        l_offset = c_offset + 2;

        // Replies longer than 86 bytes carry one more length-prefixed uid after the port. When its
        // length is above zero it replaces the uid read earlier, so equals and list merging use
        // this later value.
        if (len > (96 - 10)) {
            // Points one byte past the length byte at l_offset, where the extra uid's characters
            // begin.
            c_offset = l_offset + 1;	// offset start at subnet. ignore
            if (!inRange(l_offset, 1, end)) {
                return null;
            }
            length = result[l_offset];	// sub uid len
            if (length > 0) {
                if (!inRange(c_offset, length, end)) {
                    return null;
                }
                m.uid = new String(result, c_offset, length);
            }
        }

        // Every parsed camera gets the same fixed user and password; neither is read from the
        // reply.
        m.user = "demo_user";
        m.pwd = "PASSWORD_PLACEHOLDER";

        return m;
    }

    /**
     * True when offset through offset + length fits within end. Writing it as offset <= end -
     * length keeps the sum from overflowing. Example: offset 5, length 1, end 41 gives 5 <= 40,
     * which is true.
     */
    private static boolean inRange(int offset, int length, int end) {
        return offset >= 0 && length >= 0 && offset <= end - length;
    }

    /**
     * Blocks the calling thread. It sends one request, then loops on receive until a timeout or
     * another IO error breaks the loop. The timeout is reset before every receive, so cameras that
     * keep replying keep the loop running.
     */
    private void doSearchLANCam() {
    	
    	DatagramSocket searchBroadcast = initSendCtx();
        DatagramPacket recvPacket = initRecvCtx();

        Log.e("CAM.SDK_LOG_TAG", " search start");
        if (searchBroadcast != null) {
            try {
                send(searchBroadcast, 1000);
            } catch (IOException e1) {
                Log.e("--------", "send error" + e1.toString());
                e1.printStackTrace();
            }
        }

        byte[] recvBuf;

        while (searchBroadcast != null) {
            try {
                searchBroadcast.setSoTimeout(3000);
                searchBroadcast.receive(recvPacket);
            } catch (IOException e1) {

                e1.printStackTrace();
                break;
            }

            int length = recvPacket.getLength();

            // Replies shorter than 41 bytes are dropped without being parsed.
            if (length < 41) {
                continue;
            }

            recvBuf = recvPacket.getData();

            // Only replies whose first, second, third and fifth bytes match are parsed; the fourth
            // byte is not checked.
            if (recvBuf[0] == DataUtil.C_HEAD && recvBuf[1] == (byte) 0x8f && recvBuf[2] == 0x16
                    && recvBuf[4] == 0x01) {

                LANCAM m = parse2LANCam(recvBuf, length);
                if (m == null) {
                    continue;
                }

                int index = mLANCamList.indexOf(m);

                // A camera already in the list keeps its uid and alias and takes only the new host
                // and port. The list was cleared at the start of the run, so merging only happens
                // between replies within one search.
                if (index < 0) {
                    mLANCamList.add(m);
                } else {     // update, copy old
                    LANCAM cam = mLANCamList.get(index);

                    cam.host = m.host;
                    cam.port = m.port;
                }
            }
        }

        if (searchBroadcast != null) {
            searchBroadcast.close();
        }
    }
}
