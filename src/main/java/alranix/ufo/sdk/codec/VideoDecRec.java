package alranix.ufo.sdk.codec;

import android.graphics.Bitmap;

/**
 * Static JNI wrapper; the native library must load or class initialization fails, since no error
 * is caught here.
 */
public class VideoDecRec {
    static {
        System.loadLibrary("UFOSDK");
    }


    /**
     * Description: 打开解码器
     */
    public static native int openDecoder(int type, int param1, int param2, int param3);

    /**
     * Description: 关闭解码器
     */
    public static native void closeDecoder();

    /**
     * Description: 解码，将解码后的数据存入位图里面
     *
     * @param srcBuffer 输入待码流信息
     * @param srcSize   待解码码流大小
     * @param dstBitmap 解码输出后数据位图
     */
    public static native int decodeToBitmap(byte[] srcBuffer, int srcSize, Bitmap dstBitmap);

    /**
     * Description:开始录制视频
     *
     * @param name   视频文件路径
     */
    public static native int openRecord(String name, int type, int width, int height);

    /**
     * Description:写入音\视频流数据进行录制
     *
     * @param data 音\视频流数据
     */
    public static native int record(byte[] data, int len);

    /**
     * Description:停止录制视频
     */
    public static native void closeRecord();


    /**
     * Description:截图
     *
     * @param imgPath 图片路径
     */
    public static native int saveToPicture(String imgPath);
}
