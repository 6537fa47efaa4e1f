/*
 * Serves one remote client over a socket. run() reads one command byte at a time and any payload
 * after it. It then either posts a Message to the Handler, whose what equals the command byte, or
 * writes a reply itself. Replies and pushed updates are frames made of a tag byte, a big-endian
 * int length and the bytes; the status frame carries a single byte instead. The send methods, the
 * handshake and search replies all hold the static sendLock. run() creates dataOut, so it must
 * start before any send method is used.
 */
package vn.bririvex.karatube;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ClientConnection implements Runnable {
	/**
	 * Static, so it is shared by every connection: a slow write to one client holds up sends to
	 * all the others.
	 */
	private static final Object sendLock = new Object();

	/**
	 * Receives the command Messages; cleared when run() returns, so a finished connection drops
	 * its reference.
	 */
	private Handler handler;

	/**
	 * Set only by close(). run() tests it before each command, so a close takes effect after the
	 * command in progress.
	 */
	private boolean closed;
    /**
     * True while the handshake is being written. sendStatus, sendString, sendSongInfo, sendText
     * and close return without acting while it is set.
     */
    private boolean busy;
    /**
     * Turns true only after the first handshake. SocketServer broadcasts only to ready
     * connections, so a client never gets updates before its initial state.
     */
    private boolean ready;

	private Socket socket = null;

    private InputStream inputStream;
    private OutputStream outputStream;
	private DataInputStream dataIn;
	private DataOutputStream dataOut;

	public ClientConnection(Socket socket, Handler handler) {
		this.socket = socket;
		this.handler = handler;
		this.closed = false;
        this.busy = false;
        this.ready = false;
	}

	/**
	 * Holding sendLock means the socket is never closed in the middle of a guarded frame. Closing
	 * the socket also makes a read blocked in run() throw, and that catch ends the loop.
	 */
	public void close() {
        synchronized (sendLock) {
            // While busy, close returns without setting closed, so the connection stays open.
            if (busy) {
                return;
            }
            closed = true;
            try {
                if (socket != null && !socket.isClosed()) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
	}

    /**
     * The frame is tag 17 and one byte. write(int) keeps only the low 8 bits, and SocketServer
     * passes 1 for true and 0 for false.
     */
    public void sendStatus(int status) {
        synchronized (sendLock) {
            if (busy) {
                return;
            }
            try {
                dataOut.write(17);
                dataOut.write(status);
                dataOut.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The frame is tag 10, an int length and the text bytes in the platform default charset; the
     * other frames use UTF-8. Null and empty text both send length 0.
     */
    public void sendString(String text) {
        synchronized (sendLock) {
            if (busy) {
                return;
            }
            try {
                if (text == null || text.length() == 0) {
                    dataOut.write(10);
                    dataOut.writeInt(0);
                } else {
                    dataOut.write(10);
                    byte[] data = text.getBytes();
                    dataOut.writeInt(data.length);
                    dataOut.write(data);
                }
                dataOut.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The frame is tag 18 with the UTF-8 bytes of "videoId;title;artist;thumbnail" from
     * SongInfo.toString; a null song sends length 0.
     */
    public void sendSongInfo(SongInfo song) {
        synchronized (sendLock) {
            if (busy) {
                return;
            }
            try {
                if (song != null) {
                    byte[] data = song.toString().getBytes("UTF-8");
                    dataOut.write(18);
                    dataOut.writeInt(data.length);
                    dataOut.write(data);
                } else {
                    dataOut.write(18);
                    dataOut.writeInt(0);
                }
                dataOut.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The frame is tag 20 with the UTF-8 text; an empty string sends length 0.
     */
    public void sendText(String txt) {
        synchronized (sendLock) {
            if (busy) {
                return;
            }
            try {
                dataOut.write(20);
                if (txt.length() > 0) {
                    byte[] data = txt.getBytes("UTF-8");
                    dataOut.writeInt(data.length);
                    dataOut.write(data);
                } else {
                    dataOut.writeInt(0);
                }
                dataOut.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Returns exactly len bytes, reading chunks of at most 8192 in a loop because read may return
     * fewer bytes than asked. For len 10000 with full reads it takes 8192, then 1808. The starting
     * buffer is capped at 8192, so a large claimed length is not allocated up front. A negative
     * length, or end of stream mid-payload, throws and ends run().
     */
    private byte[] readBytes(int len) throws IOException {
        if (len < 0) {
            throw new IOException("Invalid length: " + len);
        }
        byte[] buf = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, buf.length));
        int remaining = len;
        while (remaining > 0) {
            int n = dataIn.read(buf, 0, Math.min(buf.length, remaining));
            if (n == -1) {
                throw new EOFException();
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

	@Override
	public void run() {
		try {
			// The streams are created on the connection's own thread. A send method called before
			// this throws NullPointerException, which its catch prints.
			this.inputStream  = socket.getInputStream();
			this.dataIn = new DataInputStream(inputStream);
			this.outputStream  = socket.getOutputStream();
			this.dataOut = new DataOutputStream(outputStream);
			while (!this.closed) {
				// The pause comes before every command byte, so a burst of five commands takes at
				// least one second.
				Thread.sleep(200);
				int read = dataIn.read();
				byte command = (byte) read;
				if (read == -1) {
					close();
					return;
				}
				// Command bytes with no case are skipped, and the next byte is read as a new
				// command.
				switch (command) {
                    case 1: {
                        // initial handshake: favorites, status, current song and queue
                        busy = true;
                        synchronized (sendLock) {
                            // The handshake is tag 1 and a length-prefixed UTF-8 favorites list. A
                            // status frame (17), a current-song frame (18) and a queue frame (10)
                            // follow, all under one hold of the lock.
                            dataOut.writeByte(1);
                            String favorites = FavoriteStore.getInstance().buildText();
                            if (!AppUtils.isEmpty(favorites)) {
                                byte[] data = favorites.getBytes("UTF-8");
                                dataOut.writeInt(data.length);
                                dataOut.write(data);
                            } else {
                                dataOut.writeInt(0);
                            }
                            dataOut.write(17);
                            // 1 when ThisApplication.playing is set, 0 otherwise.
                            dataOut.writeByte(ThisApplication.playing ? 1 : 0);

                            SongInfo cur = SongQueue.getInstance().getCurrent();
                            if (cur != null) {
                                byte[] data = cur.toString().getBytes("UTF-8");
                                dataOut.write(18);
                                dataOut.writeInt(data.length);
                                dataOut.write(data);
                            } else {
                                dataOut.write(18);
                                dataOut.writeInt(0);
                            }

                            // Cleared before sendString, which would otherwise return without
                            // writing the queue. Its nested synchronized on sendLock is allowed
                            // because Java monitors are reentrant for the thread that holds them.
                            busy = false;
                            // serialize leaves out the current song at index 0, so this frame
                            // lists only the songs after it.
                            sendString(SongQueue.getInstance().serialize());
                            dataOut.flush();
                        }

                        this.ready = true;
                        break;
                    }
                    case 2: {
                        int timeout = 0;
                        // Polls up to three times, 100 ms apart (300 ms at most), for the 4-byte
                        // length; readInt still blocks if the length has not arrived by then.
                        while (dataIn.available() < 4 && timeout < 3) {
                            Thread.sleep(100);
                            timeout++;
                        }
                        int len = dataIn.readInt();
                        byte[] data = readBytes(len);
                        String songInfo = new String(data, "UTF-8");
                        SongInfo song = new SongInfo(songInfo);

                        // The SongInfo goes in obj and what is the command byte, so commands 2 and
                        // 3 differ only in that code.
                        Message msg = handler.obtainMessage(2, song);
                        msg.sendToTarget();
                        break;
                    }
                    case 3: {
                        int timeout = 0;
                        while (dataIn.available() < 4 && timeout < 3) {
                            Thread.sleep(100);
                            timeout++;
                        }
                        int len = dataIn.readInt();
                        byte[] data = readBytes(len);
                        String songInfo = new String(data, "UTF-8");
                        SongInfo song = new SongInfo(songInfo);

                        Message msg = handler.obtainMessage(3, song);
                        msg.sendToTarget();
                        break;
                    }
                    case 4: {
                        // Commands 4, 5, 6, 12, 13 and 15 carry no payload and are forwarded with
                        // only their code.
                        Message msg = handler.obtainMessage(4);
                        msg.sendToTarget();
                        break;
                    }
                    case 5: {
                        Message msg = handler.obtainMessage(5);
                        msg.sendToTarget();
                        break;
                    }
                    case 6: {
                        Message msg = handler.obtainMessage(6);
                        msg.sendToTarget();
                        break;
                    }
                    case 7: {
                        int timeout = 0;
                        while (dataIn.available() < 4 && timeout < 3) {
                            Thread.sleep(100);
                            timeout++;
                        }
                        int position = dataIn.readInt();

                        // The int from the client travels in arg1; arg2 is 0.
                        Message msg = handler.obtainMessage(7, position, 0);
                        msg.sendToTarget();
                        break;
                    }
                    case 8: {
                        int timeout = 0;
                        while (dataIn.available() < 4 && timeout < 3) {
                            Thread.sleep(100);
                            timeout++;
                        }
                        int position = dataIn.readInt();

                        Message msg = handler.obtainMessage(8, position, 0);
                        msg.sendToTarget();
                        break;
                    }
                    case 9: {
                        int timeout = 0;
                        while (dataIn.available() < 4 && timeout < 3) {
                            Thread.sleep(100);
                            timeout++;
                        }
                        int position = dataIn.readInt();
                        
                        Message msg = handler.obtainMessage(9, position, 0);
                        msg.sendToTarget();
                        break;
                    }
                    case 11: {
                        // Disconnect request: close sets closed, and continue goes back to the
                        // loop test, which then exits.
                        close();
                        continue;
                    }
                    case 12: {
                        Message msg = handler.obtainMessage(12);
                        msg.sendToTarget();
                        break;
                    }
                    case 13: {
                        Message msg = handler.obtainMessage(13);
                        msg.sendToTarget();
                        break;
                    }
                    case 14: {
                        int timeout = 0;
                        while (dataIn.available() < 1 && timeout < 3) {
                            Thread.sleep(100);
                            timeout++;
                        }
                        // One unsigned byte, 0 to 255, is passed in arg1; it is -1 if the stream
                        // ended.
                        int second = dataIn.read();

                        Message msg = handler.obtainMessage(14, second, 0);
                        msg.sendToTarget();
                        break;
                    }
                    case 15: {
                        Message msg = handler.obtainMessage(15);
                        msg.sendToTarget();
                        break;
                    }
                    case 16: {
                        // getPackageInfo can throw NameNotFoundException, which the outer catch
                        // turns into closing the connection.
                        int versionCode = ThisApplication.getAppContext()
                                .getPackageManager()
                                .getPackageInfo(ThisApplication.getAppContext().getPackageName(), 0)
                                .versionCode;
                        // The reply frame is tag 16 and the installed versionCode as an int.
                        dataOut.writeByte(16);
                        dataOut.writeInt(versionCode);
                        dataOut.flush();
                        break;
                    }
                    case 19: {
                        int timeout = 0;
                        while (dataIn.available() < 4 && timeout < 3) {
                            Thread.sleep(100);
                            timeout++;
                        }

                        int numBytes = dataIn.readInt();
                        timeout = 0;
                        // Waits up to 300 ms more for the whole query to be buffered; readBytes
                        // then blocks for any remainder.
                        while (dataIn.available() < numBytes && timeout < 3) {
                            Thread.sleep(100);
                            timeout++;
                        }
                        final byte data[] = readBytes(numBytes);

                        final String query = new String(data);

                        // The search runs on its own thread so the read loop keeps taking
                        // commands. Replies to overlapping searches go out in the order the
                        // searches finish, each as tag 19 with a UTF-8 result, or length 0 for
                        // null.
                        Thread thread = new Thread(new Runnable() {
                            public void run() {
                                YoutubeSearcher searcher = YoutubeSearcher.getInstance();
                                String res = searcher.search(query);
                                synchronized (sendLock) {
                                    try {
                                        dataOut.write(19);
                                        if (res != null) {
                                            byte[] data  = res.getBytes("UTF-8");
                                            dataOut.writeInt(data.length);
                                            dataOut.write(data);
                                        } else {
                                            dataOut.writeInt(0);
                                        }
                                        dataOut.flush();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        thread.start();
                        break;
                    }
                    case 20: {
                        int timeout = 0;
                        while (dataIn.available() < 4 && timeout < 3) {
                            Thread.sleep(100);
                            timeout++;
                        }
                        int len = dataIn.readInt();
                        byte[] data = readBytes(len);
                        String songInfo = new String(data, "UTF-8");
                        SongInfo song = new SongInfo(songInfo);
                        // Records the play in FavoriteStore before posting code 20 with no
                        // payload.
                        FavoriteStore.getInstance().recordPlay(song);

                        Message msg = handler.obtainMessage(20);
                        msg.sendToTarget();
                        break;
                    }
                    case 21: {
                        int timeout = 0;
                        while (dataIn.available() < 4 && timeout < 3) {
                            Thread.sleep(100);
                            timeout++;
                        }
                        int len = dataIn.readInt();
                        byte[] data = readBytes(len);
                        String songInfo = new String(data, "UTF-8");
                        SongInfo song = new SongInfo(songInfo);
                        FavoriteStore.getInstance().removeRecord(song);

                        // Also posts code 20, so the handler sees adding and removing a record the
                        // same way.
                        Message msg = handler.obtainMessage(20);
                        msg.sendToTarget();
                        break;
                    }
				}
			}
		} catch (Exception e) {
            // Any exception ends the loop and closes the connection, including the EOFException
            // from readInt or readBytes at end of stream.
            e.printStackTrace();
            close();
		}
        this.handler = null;
	}
}
