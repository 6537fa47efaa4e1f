/*
 * Binds a DatagramSocket to the given port, adding no other behaviour.
 */
package vn.bririvex.karatube;

import java.net.DatagramSocket;
import java.net.SocketException;

public class UdpSocket extends DatagramSocket {
    public UdpSocket(int port) throws SocketException {
        super(port);
    }
}
