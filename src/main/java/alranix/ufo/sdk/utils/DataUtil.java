/*
 * Builds and parses the byte packets exchanged with the device. Command packets are laid out as
 * head byte 0x7E, a big-endian two-byte command, a length byte, a body, a check byte and the end
 * byte 0x0D. Every packageData overload fills the head through writeHeader and then calls
 * finishPacket, which must run last because the check byte covers everything written before it.
 * The other helpers convert between ints and byte runs in both byte orders. getRtpHeadPos finds
 * the header that RtpFrameAssembler splits the stream on.
 */
package alranix.ufo.sdk.utils;

import java.util.TimeZone;

/**
 * 创建的数据包,并计算校验码
 */
public final class DataUtil {

    public static final byte C_HEAD = 0x7E;
    public static final byte C_CHECK = 0x55;
    public static final byte C_END = 0x0D;
    /**
     * Size of a packet with a four-byte body: 3 head and command bytes, 1 length byte, 4 body
     * bytes, then the check and end bytes.
     */
    public static final byte PACKAGE_MIN_LEN = 10;// MIN长度
    public static final byte DATA_MIN_LEN = 4;

    // 与嵌入式通讯协议 RTP及头
    public static final int SLICE_START = 0x80;
    /**
     * SLICE_START and SLICE_END are matched against the top three bits of a fragment byte (mask
     * 0xe0). SLICE is matched against bits masked with 0x1c, so 28 means all three of those bits
     * are set.
     */
    public static final int SLICE_END = 0x40;
    public static final int SLICE = 28;

    /**
     * A header is accepted only when the four bytes at its offset 8, read little-endian, equal
     * this value.
     */
    public static final int RTP_SSRC = 0x0;
    /**
     * Accepted values of the second header byte; RtpFrameAssembler treats 0x60 as video and 0x65
     * as MJPEG when it tracks header info.
     */
    public static final int RTP_HEAD_BYTE_TWO_VIDEO = 0x60;
    public static final int RTP_HEAD_BYTE_TWO_AUDIO = 0x00;
    public static final int RTP_HEAD_BYTE_VIDEO_MJPEG = 0x65;
    /**
     * Required first header byte; getRtpHeadPos casts it to byte before comparing, because 0x90 is
     * above the signed byte range.
     */
    public static final int RTP_HEAD_BYTE_ONE = 0x90;
    public static final int RTP_HEAD_BYTE_CMD = 0x64;
    public static final int RTP_HEAD_BYTE_FILE = 0x78;
    public static final int RTP_HEAD_BYTE_DOWNLOAD = 0x79;

    //------------------------------------命令码------------------------------------
    public static final short C_CONNECT = 0x0F10;            // 连接
    /**
     * Each reply code is its request code with the top bit set; the cast is needed because 0x8F10
     * does not fit in a signed short.
     */
    public static final short C_CONNECT_RES = (short) 0x8F10;

    public static final short C_VIDEO = 0x0F11;            // 视频
    public static final short C_VIDEO_RES = (short) 0x8F11;

    public static final short C_AUDIO = 0x0f12;            // 音频
    public static final short C_AUDIO_RES = (short) 0x8F12;

    public static final short C_ALIVE = 0x0f17;            // 心跳
    public static final short C_ALIVE_RES = (short) 0x8F17;

    public static final short C_AUTH_SET = 0x0f18;            // 设置用户名密码
    public static final short C_AUTH_SET_RES = (short) 0x8F18;

    public static final short C_SEARCH = 0x0f16;            // 搜索文件
    public static final short C_SEARCH_RES = (short) 0x8F16;

    public static final short C_TALK = 0x0f13;            // 对话
    public static final short C_TALK_RES = (short) 0x8F13;

    public static final short C_DEVICE_RECORD = 0x0F14;            // 设备录像
    public static final short C_DEVICE_RECORD_RES = (short) 0X8F14;

    public static final short C_WIFI_SET = 0x0F19;            // 设置网络
    public static final short C_WIFI_SET_RES = (short) 0X8F19;

    public static final short C_VIDEO_TRIGGER = 0x0f19;        // 视频帧主动触发
    public static final short C_VIDEO_TRIGGER_RES = (short) 0x8F19;

    public static final short C_EV_SET = 0x0F35;                // 反光灯设置
    public static final short C_EV_SET_RES = (short) 0x8F35;

    public static final short C_SHUTDOWN = 0x0F00;                // 设备关机
    public static final short C_TF_SNAPSHOT = 0x0F15;            // SD卡拍照

    public static final short C_WIFI_PWD_SET = 0x0f26;            // 更改设备密码
    public static final short C_WIFI_PWD_SET_RES = (short) 0x8F26;

    public static final short C_FLIP = 0x0F22;            // 翻转
    public static final short C_MIRROR = 0x0F23;            // 镜像
    public static final short C_SSID_SET = 0x0F30;            //设置SSID
    public static final short C_COMM = 0x0F40;
    public static final short C_H264_IFRAME_TRIGGER = 0X0F41;//强制生成I帧

    public static final short C_PHONE_SNAPSHOT = (short) 0X8F51;        // 手机拍照
    public static final short C_PHONE_RECOED = (short) 0X8F52;            // 手机录像

    //=============================公用方法=================================
    // 大小端转换
    public static int bytesToShort2(byte[] bytes, int offset) {
        // Big-endian, unlike bytesToShort: the bytes {0x01, 0x02} give 0x0102 = 258.
        return (bytes[offset + 1] & 0xff) | (bytes[offset] << 8 & 0xff00);
    }

    /**
     * Little-endian four-byte read: {0x01, 0, 0, 0} gives 1. The masks strip the sign extension
     * from each byte before it is or-ed in.
     */
    public static int bytesToInt(byte[] bytes, int offset) {
        int result = 0;
        result = bytes[offset] & 0xff;
        result |= ((bytes[offset + 1]) << 8) & 0xff00;
        result |= ((bytes[offset + 2]) << 16) & 0xff0000;
        result |= ((bytes[offset + 3]) << 24) & 0xff000000;
        return result;
    }

    /**
     * Reads 1, 2 or 4 little-endian bytes; any other size returns 0.
     */
    public static int bytesToInt(byte[] bytes, int offset, int size) {
        int result = 0;
        if (size == 4) {
            result = bytesToInt(bytes, offset);
        } else if (size == 2) {
            result = bytes[offset] & 0xff;
            result |= ((bytes[offset + 1]) << 8) & 0xff00;
        } else if (size == 1) {
            result = bytes[offset] & 0xff;
        }

        return result;
    }

    /**
     * Little-endian: {0x01, 0x02} give 0x0201 = 513, the reverse of bytesToShort2.
     */
    public static int bytesToShort(byte[] bytes, int offset) {
        int result = 0;
        result = bytes[offset] & 0xff;
        result |= ((bytes[offset + 1]) << 8) & 0xff00;
        return result;
    }

    public static String getString(byte[] bytes, int offset) {
        int result1 = bytes[offset] & 0xff;
        int result2 = bytes[offset + 1] & 0xff;
        int result3 = bytes[offset + 2] & 0xff;
        int result4 = bytes[offset + 3] & 0xff;
        return result1 + "." + result2 + "." + result3 + "." + result4;
    }


    /**
     * Writes the short low byte first into a four-byte scratch buffer. length picks how many bytes
     * are copied: 1 writes only the low byte, and 3 or 4 add trailing zeros.
     */
    public static void memcpy(byte[] dst, int offset, short data, int length) {
        byte[] src = new byte[4];
        src[0] = (byte) (data & 0xff);
        src[1] = (byte) ((data & 0xff00) >> 8);
        System.arraycopy(src, 0, dst, offset, length);
    }

    /**
     * Same little-endian layout for an int: 0x11223344 with length 4 writes 44 33 22 11.
     */
    public static void memcpy(byte[] dst, int offset, int data, int length) {
        byte[] src = new byte[4];
        src[3] = (byte) ((data & 0xff000000) >> 24);
        src[2] = (byte) ((data & 0x00ff0000) >> 16);
        src[1] = (byte) ((data & 0x0000ff00) >> 8);
        src[0] = (byte) ((data & 0x000000ff));
        System.arraycopy(src, 0, dst, offset, length);
    }

    /**
     * Copies length bytes forward, one at a time; an index past either array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void memcpy(byte[] dst, int dOffset, byte[] src, int sOffset, int length) {
        for (int i = 0; i < length; i++) {
            dst[dOffset + i] = src[sOffset + i];
        }
    }

    /**
     * 获取数据体
     *
     * @param data   源数据
     * @param offset 获取起始处
     * @param len    要获取的数据长度
     */
    public static byte[] getData(byte[] data, int offset, int len) {
        byte[] result = new byte[len];
        System.arraycopy(data, offset, result, 0, len);
        return result;
    }

    /**
     * Low byte first: 0x1234 gives {0x34, 0x12}, and bits above 16 are dropped.
     */
    public static byte[] toBytes(int i) {
        byte[] result = new byte[2];
        result[0] = (byte) (i & 0xFF);
        result[1] = (byte) ((i >> 8) & 0xFF);
        return result;
    }


    /**
     * Seconds since the epoch, shifted by the default zone's raw offset (daylight saving is not
     * included). They are packed big-endian, the opposite of the little-endian memcpy helpers.
     */
    public static byte[] getCurTime() {
        // 客户端对时处理
        long date = (System.currentTimeMillis() + TimeZone.getDefault().getRawOffset()) / 1000;

        byte[] curTime = new byte[4];
        curTime[0] = (byte) ((date >> 24) & 0xff);
        curTime[1] = (byte) ((date >> 16) & 0xff);
        curTime[2] = (byte) ((date >> 8) & 0xff);
        curTime[3] = (byte) (date & 0xff);
        return curTime;
    }

    /**
     * 删除数据：把 begin 起的 length 个字节移到数组开头
     */
    public static void delData(byte[] bufSrc, int begin, int length) {
        // Compacts a buffer by moving its unread tail to index 0; arraycopy handles the overlap as
        // if it went through a temporary copy.
        System.arraycopy(bufSrc, begin, bufSrc, 0, length);
    }

    /**
     * Must run after every body byte is written, because the check byte covers indices 1 through
     * length-3.
     */
    private static void finishPacket(byte[] package_data) {
        package_data[package_data.length - 2] = createCheckCode(package_data);
        package_data[package_data.length - 1] = C_END;
    }

    /**
     * Sums the signed bytes from the command high byte through the last body byte, subtracts the
     * sum from 0x55 and keeps the low 8 bits. For packageData(C_CONNECT) the bytes summed are
     * 0x0F, 0x10, 0x04 and zeros, 35 in all, so the check byte is 85 - 35 = 50 (0x32).
     */
    public static byte createCheckCode(byte[] data) {
        int sum = 0;
        for (int i = 1; i < data.length - 2; i++) {
            sum += data[i];
        }

        return (byte) (C_CHECK - sum);
    }

    /**
     * The command is written high byte first: C_CONNECT gives 0x0F then 0x10. For reply codes the
     * sign-extended int still yields 0x8F through the mask.
     */
    private static void writeHeader(byte[] package_data, int cmd) {
        package_data[0] = C_HEAD;
        package_data[1] = (byte) ((cmd >> 8) & 0xFF);
        package_data[2] = (byte) (cmd & 0xFF);
    }

    /**
     * Builds a length-prefixed body: [user length][user bytes][password length][password bytes],
     * or [user length][user bytes][0] when password is null. Each length comes from
     * String.length() and is stored in one byte, and that many bytes are copied from getBytes() in
     * the default charset.
     */
    public static byte[] auther2Byte(String username, String password) {
        if (password == null) {
            int len = username.length() + 2;
            byte[] datas = new byte[len];
            datas[0] = (byte) username.length();
            System.arraycopy(username.getBytes(), 0, datas, 1, username.length());
            datas[datas.length - 1] = 0;
            return datas;
        }
        int len = username.length() + password.length() + 2;
        byte[] datas = new byte[len];
        datas[0] = (byte) username.length();
        System.arraycopy(username.getBytes(), 0, datas, 1, username.length());

        datas[username.length() + 1] = (byte) password.length();
        System.arraycopy(password.getBytes(), 0, datas, username.length() + 2, password.length());
        return datas;
    }

    /**
     * Ten-byte packet whose length byte says 4 while all four body bytes stay zero.
     */
    public static byte[] packageData(short command) {
        byte[] result = new byte[PACKAGE_MIN_LEN];

        writeHeader(result, command);
        result[3] = DATA_MIN_LEN;
        finishPacket(result);

        return result;
    }

    /**
     * Same layout, with the low byte of data in the first body byte.
     */
    public static byte[] packageData(short command, int data) {
        byte[] result = new byte[DATA_MIN_LEN + 6];

        writeHeader(result, command);
        result[3] = DATA_MIN_LEN;
        result[4] = (byte) data;

        finishPacket(result);

        return result;
    }

    /**
     * The body starts with the low bytes of channel and then data; the last two body bytes stay
     * zero.
     */
    public static byte[] packageData(short command, int channel, int data) {
        byte[] result = new byte[DATA_MIN_LEN + 6];

        writeHeader(result, command);
        result[3] = DATA_MIN_LEN;
        result[4] = (byte) channel;
        result[5] = (byte) data;

        finishPacket(result);

        return result;
    }

    /**
     * Total size is the data length plus 7: head, two command bytes, length, type, check and end.
     * The length byte also counts the type byte, so 3 data bytes give length 4 and a 10-byte
     * packet; lengths above 255 wrap in the byte cast.
     */
    public static byte[] packageData(short command, byte type, byte[] data) {
        int dataLength = data.length;
        byte[] result = new byte[dataLength + 1 + 2 + 1 + 1 + 2];

        writeHeader(result, command);
        result[3] = (byte) (dataLength + 1);
        result[4] = type;
        System.arraycopy(data, 0, result, 5, dataLength);

        finishPacket(result);

        return result;
    }

    /**
     * Total size is the data length plus 6, and the length byte counts only the data: 2 data bytes
     * give length 2 and an 8-byte packet.
     */
    public static byte[] packageData(short command, byte[] data) {
        int dataLength = data.length;
        byte[] result = new byte[dataLength + 1 + 2 + 1 + 2];

        writeHeader(result, command);
        result[3] = (byte) (dataLength);
        System.arraycopy(data, 0, result, 4, dataLength);

        finishPacket(result);

        return result;
    }

    /**
     * Returns the first index in [offset, offset+len) where a header passes three checks, or -1 if
     * none does: the first byte is 0x90, the second is one of the six accepted type bytes, and the
     * little-endian int at index+8 is 0. The i + 12 bound keeps that int read inside the array.
     */
    public static int getRtpHeadPos(byte[] data, int offset, int len) {
        int i;
        boolean isMathch = false;
        for (i = offset; i < offset + len && i + 12 <= data.length; i++) {
            if (data[i] == (byte) RTP_HEAD_BYTE_ONE
                    && (data[i + 1] == RTP_HEAD_BYTE_TWO_VIDEO || data[i + 1] == RTP_HEAD_BYTE_TWO_AUDIO || data[i + 1] == RTP_HEAD_BYTE_VIDEO_MJPEG || data[i + 1] == RTP_HEAD_BYTE_CMD || data[i + 1] == RTP_HEAD_BYTE_FILE || data[i + 1] == RTP_HEAD_BYTE_DOWNLOAD)) {
                int ssrc = bytesToInt(data, i + 8);
                if (ssrc == RTP_SSRC) {
                    isMathch = true;
                    break;
                }
            }
        }
        if (isMathch) {
            return i;
        } else {
            return -1;
        }
    }

}
