// Stand-in for the phone remote app: finds the TV by UDP, or sends it one command (TCP port 6789) and prints the replies.
package stubs.remote;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class Remote {
    public static final int PORT = 6789;
    /** The native stand-in's discovery port and texts (stubs/jni/karatube.c). */
    public static final int DISCOVERY_PORT = 6790;

    public static void main(String[] args) throws IOException {
        int i = 0;
        String host = "localhost";
        if (args.length > 1 && args[0].equals("--host")) {
            host = args[1];
            i = 2;
        }
        if (args.length <= i) {
            System.err.println("usage: Remote [--host H] CMD [ARG] | [--host H] discover");
            System.exit(2);
        }
        if (args[i].equals("discover")) {
            discover(host);
            return;
        }
        int cmd = Integer.parseInt(args[i]);
        String arg = args.length > i + 1 ? args[i + 1] : "";
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        try (Socket socket = new Socket(host, PORT)) {
            DataOutputStream dataOut = new DataOutputStream(socket.getOutputStream());
            DataInputStream dataIn = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            if (cmd != 1) send(dataOut, 1, new byte[0]);
            // the command and its payload go out in one write
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream payload = new DataOutputStream(buf);
            switch (cmd) {
                case 2, 3, 19, 20, 21 -> {
                    byte[] b = arg.getBytes(StandardCharsets.UTF_8);
                    payload.writeInt(b.length);
                    payload.write(b);
                }
                case 7, 8, 9 -> payload.writeInt(Integer.parseInt(arg));
                case 14 -> payload.write(Integer.parseInt(arg));
                default -> { }
            }
            send(dataOut, cmd, buf.toByteArray());
            boolean waitSearch = cmd == 19;
            try {
                while (true) {
                    socket.setSoTimeout(waitSearch ? 10000 : 3000);
                    int code = dataIn.read();
                    if (code < 0) break;
                    switch (code) {
                        case 16 -> out.println("16 version " + dataIn.readInt());
                        case 17 -> out.println("17 status " + dataIn.read());
                        case 1, 10, 18, 19, 20 -> {
                            byte[] b = new byte[dataIn.readInt()];
                            dataIn.readFully(b);
                            String name = code == 10 ? "queue" : code == 18 ? "current" : code == 19 ? "search" : "favourites";
                            out.println(code + " " + name + ":");
                            if (b.length > 0) out.println(new String(b, StandardCharsets.UTF_8));
                        }
                        default -> {
                            out.println(code + " unknown");
                            return;
                        }
                    }
                    if (code == 19) waitSearch = false;
                }
            } catch (SocketTimeoutException e) {
                // line quiet: done
            }
            try {
                send(dataOut, 11, new byte[0]);
            } catch (IOException e) {
                // TV already closed the line
            }
        }
    }

    /** Asks the TV at host for its discovery answer, which comes back to the same UDP port. */
    private static void discover(String host) throws IOException {
        try (DatagramSocket socket = new DatagramSocket(DISCOVERY_PORT)) {
            byte[] ask = "KARATUBE-STUB-DISCOVER".getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(ask, ask.length, InetAddress.getByName(host), DISCOVERY_PORT));
            socket.setSoTimeout(5000);
            DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
            socket.receive(answer);
            System.out.println("discovered " + answer.getAddress().getHostAddress() + ": "
                    + new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8));
        }
    }

    private static void send(DataOutputStream dataOut, int cmd, byte[] payload) throws IOException {
        byte[] b = new byte[payload.length + 1];
        b[0] = (byte) cmd;
        System.arraycopy(payload, 0, b, 1, payload.length);
        dataOut.write(b);
        dataOut.flush();
    }
}
