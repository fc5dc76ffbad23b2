/*
 * Keeps one non-blocking TCP connection, driven by run() on its own thread, that sends queued byte
 * arrays and reports events through a SocketListener. send() may be called from other threads
 * while running: it queues the data and wakes the selector. Each pass of the loop then flushes the
 * queue before handling connect and read readiness. The loop raises socketKeepAlive every
 * keepAliveInterval seconds but exits once one wait reaches 6 s. On exit it flushes what is left,
 * closes channel and selector and calls socketDidDisconnected. Errors report -1 for connect, -2
 * for select, -3 for write and -4 for read failures.
 */
package alranix.ufo.sdk.net;

import android.os.Process;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

public class SocketClient implements Runnable {
    public static String DEFAULT_HOST = "203.0.113.1";

    public interface SocketListener {
        public void socketDidError (int code);
        public void socketDidDisconnected ();
        public void socketDidConnected ();
        public void socketDidReadData (final byte[] data, final int length);

        //keepAlive
        void socketKeepAlive();

    }

    private boolean running;
    private SocketChannel channel = null;

    /**
     * Reused for every read; the array handed to socketDidReadData is overwritten by the next
     * read, so a listener that keeps bytes must copy them.
     */
    private ByteBuffer  readBuffer = ByteBuffer.allocate (8192);
    private LinkedBlockingQueue<byte []> sendQueue = new LinkedBlockingQueue<byte[]>();
    private Selector selector;
    private SocketListener listener;
    private int keepAliveInterval;
    private String host = DEFAULT_HOST;
    private int port = 6320;
    public SocketClient(SocketListener listener,int keepAliveInterval) {
        this.listener = listener;
        this.keepAliveInterval = keepAliveInterval;
    }

    /**
     * Called only from run(); messages queued before the connection completes are dropped by the
     * clear below.
     */
    private void flushWrites () {
        if (channel.isConnected()) {
            while (!sendQueue.isEmpty()) {
                ByteBuffer data = ByteBuffer.wrap(sendQueue.poll ());

                try {
                    // A full send buffer takes only part of a message; the rest is written too.
                    while (data.hasRemaining()) {
                        // The channel is non-blocking, so this loop keeps retrying until the whole
                        // message has gone out.
                        channel.write(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    notifyError(-3);
                    running = false;
                    return;
                }
            }
        } else {
            sendQueue.clear();
        }
    }

    private void notifyError (int code) {
        if (listener != null) {
            listener.socketDidError(code);
        }
    }

    private void handleRead (SelectionKey key) {
        SocketChannel sc = (SocketChannel)key.channel();
        int len = 0;

        readBuffer.clear();

        try {
            // If this throws, len stays 0 and the key is re-armed below, though running is already
            // false.
            len = sc.read(readBuffer);
        } catch (NotYetConnectedException e) {
            e.printStackTrace();

            notifyError (-4);
            running = false;
        } catch (IOException e) {
            e.printStackTrace();

            notifyError (-4);
            running = false;
        }

        // -1 means the peer closed the stream; the loop then ends and run() reports the
        // disconnect.
        if (len == -1) {
            try {
                key.cancel();
                sc.close();
                running = false;
            } catch (IOException e) {
                e.printStackTrace();
                running = false;
            }
        } else {
            if (len > 0) {
                notifyRead(readBuffer.array(), len);
            }
            key.interestOps(SelectionKey.OP_READ);
        }
    }

    private void notifyRead (final byte[] data, final int length) {
        if (listener != null) {
            listener.socketDidReadData(data, length);
        }
    }

    private void connect () {
        try {
            channel = SocketChannel.open();
            channel.configureBlocking(false);

            selector = SelectorProvider.provider().openSelector();

            // Registered before connect() so the selector reports OP_CONNECT when the pending
            // connection completes.
            channel.register (selector, SelectionKey.OP_CONNECT|SelectionKey.OP_READ);
            channel.connect(new InetSocketAddress(host,port));
        } catch (IOException e) {
            e.printStackTrace();

            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            // run() then skips its loop but still closes the selector and calls
            // socketDidDisconnected after this error.
            notifyError (-1);
            channel = null;
            running = false;
        }
    }

    private void handleConnect (SelectionKey key) {
        SocketChannel sc = (SocketChannel) key.channel();

        if (sc.isConnectionPending()) {
            try {
                sc.finishConnect();
            } catch (IOException e) {
                e.printStackTrace();

                notifyError(-1);
                running = false;
                return;
            }

            if (listener != null) {
                listener.socketDidConnected();
            }
        }
    }

    public void send (final byte[] data) {
        // Data sent before run() sets running, or after the loop ends, is dropped.
        if (running) {
            sendQueue.offer(data);

            // Makes a blocked select return at once so the data goes out now, not at the next 6 s
            // timeout.
            selector.wakeup();
        }
    }

    @Override
    public void run() {
        // Applies to this socket thread.
        Process.setThreadPriority(-20);
        running = true;
        connect ();
        //keepAlive
        long start = System.currentTimeMillis () / 1000;
        Log.e("SDK_LOG_TAG: "," start "+ running);

        while (running) {
            try {
                // Returns on readiness, on a send wakeup, or after 6000 ms.
                selector.select(6000);


            } catch (IOException e) {
                e.printStackTrace();
                notifyError(-2);
                running = false;
                break;
            }
            //keepAlive
            long current = System.currentTimeMillis () / 1000;
            // E.g. with an interval of 2, a wake after 3 s fires socketKeepAlive and restarts the
            // timer; a select that waited its full 6 s with no traffic ends the loop instead.
            if (current >= start + keepAliveInterval) {
                Log.e("SDK_LOG_TAG: ", "time = " + (current - start));
                if (current - start >= 6) {
                    break;
                }
                if (listener != null) {
                    listener.socketKeepAlive();
                }
                start = current;
            }

            flushWrites ();

            Set<SelectionKey> selectedKeys = selector.selectedKeys();
            Iterator<SelectionKey> i = selectedKeys.iterator();

            while (i.hasNext()) {
                SelectionKey key = i.next();
                // Removed so the same readiness is not handled twice after the next select.
                i.remove();

                // Invalid keys and write readiness are ignored; writes happen in flushWrites on
                // each pass.
                if (!key.isValid()) {

                } else if (key.isConnectable()) {
                    handleConnect (key);
                } else if (key.isReadable()) {
                    handleRead (key);
                } else if (key.isWritable()) {

                }
            }
        }
        Log.e("SDK_LOG_TAG: ", "end socket thread  queue size :" + sendQueue.size());
        // A channel that is still connected gets its remaining queue written before it is closed.
        if (channel != null) {
            flushWrites ();
            try {
                channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (selector != null) {
            try {
                selector.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        sendQueue.clear();
        readBuffer.clear();
        channel = null;

        if (listener != null) {
            listener.socketDidDisconnected();
        }
    }


}
