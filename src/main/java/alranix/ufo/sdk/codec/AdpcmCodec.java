package alranix.ufo.sdk.codec;

/**
 * Static JNI entry point; the native library is loaded once when the class is first used.
 */
public class AdpcmCodec {

    static {
        try {
            // A failed load is only printed, so a later decode call throws UnsatisfiedLinkError
            // instead of class init failing.
            System.loadLibrary("AdpcmCodec");
        }
        catch (UnsatisfiedLinkError e) {
            System.out.println("loadLibrary(AdpcmCodec)," + e.getMessage());
        }
    }

    /**
     * 解码
     *
     * @param srcData 要解密的数据
     * @param srcLen  长度
     * @param dstData 存放解密后数据
     */
    public static native int decode(byte[] srcData, int srcLen, byte[] dstData);

}
