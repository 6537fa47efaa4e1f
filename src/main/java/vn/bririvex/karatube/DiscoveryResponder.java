/*
 * Runs a background thread that answers UDP discovery probes. It listens on the port from
 * JNI.getInstance().f03(), and for each datagram whose text starts with f04() it sends the bytes
 * of f05() to the sender's address at that same port, not the packet's source port. shutdown()
 * ends the loop, and the socket closes when run returns.
 */
package vn.bririvex.karatube;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;

public class DiscoveryResponder extends Thread {
    private volatile boolean running = true;
    private final byte[] buff = new byte[1024];
    private final UdpSocket socket;
    
    public DiscoveryResponder() throws SocketException {
        setPriority(Thread.NORM_PRIORITY);
        
        socket = new UdpSocket(JNI.getInstance().f03());
        // The timeout makes receive return every two seconds, so the loop notices shutdown() even
        // with no traffic; the timeout exception is swallowed by the catch in run.
        socket.setSoTimeout(2000);
    }
    
    public void shutdown() {
        running = false;
    }
    
    @Override
    public void run() {
        while (running) {
            try {
                final DatagramPacket receivedPacket = new DatagramPacket(buff, buff.length);
                
                socket.receive(receivedPacket);
                
                if (receivedPacket.getLength() > 0) {
                    final String receivedData = new String(receivedPacket.getData(), 0, receivedPacket.getLength());
                    
                    if (receivedData.startsWith(JNI.getInstance().f04())) {
                        final InetAddress senderAddress = receivedPacket.getAddress();
                        final byte reply[] = JNI.getInstance().f05().getBytes();
                        final DatagramPacket sendingPacket = new DatagramPacket(reply, reply.length, senderAddress, JNI.getInstance().f03());
                        socket.send(sendingPacket);
                    }
                }
            }
            catch (Throwable err) {
            }
        }
        
        socket.close();
    }
}
