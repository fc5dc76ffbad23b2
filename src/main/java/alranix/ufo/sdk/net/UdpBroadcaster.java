/*
 * Sends datagrams through one broadcast-enabled socket to the address of SocketClient.DEFAULT_HOST
 * as it stands when open() runs; send() returns false until open() has succeeded.
 */
package alranix.ufo.sdk.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Keeps one broadcast socket aimed at the camera's host (the one setTCP_HOST sets) and port 8898;
 * open() does nothing if the socket is already open, and close() makes it reusable.
 */
public final class UdpBroadcaster {
    private DatagramSocket socket = null;

    private InetAddress address = null;
    private DatagramPacket packet = null;

    public boolean open() {
        boolean ret = true;

        if (socket == null) {
            try {
                socket = new DatagramSocket();
                socket.setBroadcast(true);

                // Resolved once per open, so a later change to DEFAULT_HOST takes effect only
                // after close() and open().
                address = InetAddress.getByName(SocketClient.DEFAULT_HOST);

            } catch (SocketException e) {
                e.printStackTrace();

                // Resets the fields so a later open() starts again from scratch.
                close ();
                ret = false;
            } catch (UnknownHostException e) {
                e.printStackTrace();

                close ();
                ret = false;
            }

        }

        return ret;
    }

    public boolean send (final byte[] data) {
        boolean ret = false;

        if (socket != null) {
            // Built on first send and then reused; setData also sets the length to the new array's
            // length, so a 12-byte message after a 40-byte one sends 12 bytes.
            if (packet == null) {
                packet = new DatagramPacket(data,
                        data.length, address, 8898);
            } else {
                packet.setData(data);
            }

            try {
                socket.send(packet);
                ret = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return  ret;
    }

    public void close () {
        if (socket != null) {
            socket.close ();

            socket = null;

            // Dropping the packet makes the next send rebuild it with the address resolved by the
            // next open().
            packet = null;
            address = null;
        }
    }
}
