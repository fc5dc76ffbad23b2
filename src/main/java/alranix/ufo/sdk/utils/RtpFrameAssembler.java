/*
 * Rebuilds frames from a byte stream that arrives in chunks of any size and hands them to a
 * FrameListener. push appends each chunk to rawBuf and repeatedly finds a 22-byte header through
 * DataUtil.getRtpHeadPos. It waits until the whole payload is buffered, then either dispatches the
 * payload at once or gathers start, middle and end fragments in fragBuf and dispatches the joined
 * frame on the end fragment. readPos and dataLen mark the unread region of rawBuf, and leftover
 * bytes are moved to its start before push returns.
 */
package alranix.ufo.sdk.utils;

import android.util.Log;

public final class RtpFrameAssembler {

	/**
	 * Start of the unread bytes in rawBuf; dataLen counts them.
	 */
	private int readPos;

	private int dataLen;

    protected int fragLen;
	private int lastSeq;
	protected byte[] fragBuf;
	private byte[] rawBuf;
	private FrameListener listener;

	public interface FrameListener {

		/* 收到数据 */
		public void onData(int type, int seq, byte[] data, int len);

		/* 视频补包请求 */
		public void didLostVideoData();

		/* 信息改变 */
		public void onVideoInfoChange(int type, int info);
	}

	public RtpFrameAssembler(FrameListener listener) {
		this.listener = listener;
		// Each buffer holds 512 KB; a single push larger than that is ignored.
		rawBuf = new byte[512 * 1024];
		fragBuf = new byte[512 * 1024];
	}

	public void reset() {
		readPos = 0;
		dataLen = 0;
		lastSeq = 0;
		fragLen = 0;
		lastInfo = 0;
	}

	private int lastInfo = -1;

	/* 里面的数据是未符号的 */
	void parseHeader(int start, int type) {
		// The byte at header offset 14 is reported through onVideoInfoChange whenever it differs
		// from the last one seen. lastInfo starts at -1, but reset sets it to 0.
		byte info = rawBuf[start + 14];

		if (lastInfo != info) {
			lastInfo = info;
			listener.onVideoInfoChange(type, lastInfo);
		}

		if (type == 1) {// 视频
			// The sequence number is big-endian at header offset 2; any gap, e.g. 5 after 3, calls
			// didLostVideoData.
			int seq = DataUtil.bytesToShort2(rawBuf, start + 2);
			if (seq != lastSeq + 1 && listener != null) {
				listener.didLostVideoData();// 视频补包
			}
			if (seq < lastSeq) {
				Log.e("ERROR : ", " Sequence ERROR  last:  " + lastSeq + " now : " + seq);
			}
			lastSeq = seq;
		}
	}

	/**
	 * The type passed on is the second header byte, e.g. 0x60 or 0x65, not the 0 or 1 given to
	 * parseHeader.
	 */
	void dispatchFrame(int type, byte[] data, int len) {
		if (listener != null) {
			listener.onData(type, lastSeq, data, len);
		}
	}

	// RTP 头长 22 字节，负载长度位于头的第 20 字节处
	public void push(byte[] in_buffer, int size) {

		if (size < 0 || size > rawBuf.length) {
			return;
		}
		// If the chunk does not fit after the unread region, all buffered bytes are dropped. E.g.
		// with 500000 bytes unread at position 0, a 30000-byte chunk needs 530000 bytes, more than
		// 524288, so the buffer restarts empty.
		if (size > rawBuf.length - readPos - dataLen) {
			readPos = 0;
			dataLen = 0;
		}
		System.arraycopy(in_buffer, 0, rawBuf, readPos + dataLen, size);
		dataLen += size;
		while (dataLen >= 22) {
			int i = DataUtil.getRtpHeadPos(rawBuf, readPos, dataLen);
			if (i >= 0) {

				if (i != readPos) {
					Log.e("SDK_LOG_TAG: ","error pos data lost error start=" + i + ",curPos=" + readPos + "mDataLen= " + dataLen);
					dataLen -= (i - readPos);
					readPos = i;
					if (dataLen < 22) {// 不完整的数据，将原有数据删除
						DataUtil.delData(rawBuf, readPos, dataLen);
						readPos = 0;
						return;
					}
				}

				// Payload length is little-endian at header offset 20; the payload starts at
				// offset 22.
				int payloadLen = DataUtil.bytesToShort(rawBuf, i + 20);
				if (dataLen < payloadLen + 22) {// 不完整的数据，将原有数据删除
					DataUtil.delData(rawBuf, readPos, dataLen);
					readPos = 0;
					return;
				}
				if (rawBuf[i + 1] == DataUtil.RTP_HEAD_BYTE_TWO_VIDEO) {
					parseHeader(i, 1);
				}

				else if (rawBuf[i + 1] == DataUtil.RTP_HEAD_BYTE_VIDEO_MJPEG) {
					parseHeader(i, 0);
				}

				// A fragment byte with all of the 0x1c bits set marks a fragmented frame. A start
				// fragment overwrites fragBuf, middle and end fragments append to it, and overflow
				// discards the partial frame.
				if ((rawBuf[i + 12] & 0x1c) == DataUtil.SLICE) {
					int flag = rawBuf[i + 13] & 0xe0;
					if (flag == DataUtil.SLICE_START) {// 开始包
						System.arraycopy(rawBuf, readPos + 22, fragBuf, 0, payloadLen);
						fragLen = payloadLen;
					} else if (flag == DataUtil.SLICE_END) {// 结束包

						if (fragLen + payloadLen <= fragBuf.length) {
							System.arraycopy(rawBuf, readPos + 22, fragBuf, fragLen, payloadLen);
							fragLen += payloadLen;
							byte[] frmData = DataUtil.getData(fragBuf, 0, fragLen);

							dispatchFrame(rawBuf[i + 1], frmData, frmData.length);
						} else {
							fragLen = 0;
						}
					} else {
						if (fragLen + payloadLen <= fragBuf.length) {
							System.arraycopy(rawBuf, readPos + 22, fragBuf, fragLen, payloadLen);
							fragLen += payloadLen;
						} else {
							fragLen = 0;
						}
					}
				} else {
					byte[] frmData = DataUtil.getData(rawBuf, readPos + 22, payloadLen);

					dispatchFrame(rawBuf[i + 1], frmData, payloadLen);
				}

				// With 22 or fewer bytes left, the rest is moved to index 0 for the next push, so
				// a 22-byte header with no payload waits for more data.
				dataLen = dataLen - payloadLen - 22;
				readPos = readPos + payloadLen + 22;
				if (dataLen <= 22) {// 不完整的数据，将剩余数据删除
					DataUtil.delData(rawBuf, readPos, dataLen);
					readPos = 0;
					return;
				}
			} else {
				Log.e("SDK_LOG_TAG: ", "find head error curPos=%d " + readPos + ", mDataLen=%d" + dataLen);
				readPos = 0;
				dataLen = 0;
				return;
			}
		}
	}

}
