/*
 * Accepts TCP clients on its own thread and runs each one as a ClientConnection on a pool of
 * maximum-priority threads. It keeps every connection in a copy-on-write list that the broadcast
 * methods walk. Broadcasts reach only open connections that have finished their handshake.
 * shutdown closes every connection and the server socket, which ends run().
 */
package vn.bririvex.karatube;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SocketServer extends Thread {
	private static final class PriorityThreadFactory implements
			ThreadFactory {

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setPriority(Thread.MAX_PRIORITY);
			return t;
		}
	}

	/**
	 * Copy-on-write, so broadcast threads can iterate while run() adds and removes entries, and
	 * run() can remove during its own loop, without ConcurrentModificationException.
	 */
	private final List<ClientConnection> connections;

	private final ThreadPoolExecutor pool;

	private ServerSocket serverSocket;

	private boolean stopped;

	private Handler handler;

    public SocketServer(int port, Handler handler) throws IOException {
		setPriority(Thread.NORM_PRIORITY);
		this.stopped = false;
		this.handler = handler;
		this.serverSocket = new ServerSocket();
		// Set before bind so the port can be bound again soon after an earlier server on it
		// closed.
		this.serverSocket.setReuseAddress(true);
		this.serverSocket.bind(new InetSocketAddress(port));
		this.connections = new CopyOnWriteArrayList<ClientConnection>();
		// Core and maximum are both 100 and the queue is unbounded, so at most 100 clients are
		// served at once; later ones wait in the queue without a thread.
		this.pool = new ThreadPoolExecutor(100, 100, 10, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(),
				new PriorityThreadFactory());
	}

	public void shutdown() {
		Thread t = new Thread(new Runnable() {

			public void run() {
				stopped = true;
				for (ClientConnection con : connections) {
					if (con != null && !con.isClosed()) {
						con.close();
					}
				}
				// Lets running connections finish; any later execute in run() throws
				// RejectedExecutionException.
				pool.shutdown();
				try {
					if (serverSocket != null) {
						Log.d("KARATUBE", "serverSocket closed");
						serverSocket.close();
					}
				} catch (IOException e) {
                    e.printStackTrace();
				}
			}
		});
		t.start();
	}
	
	public void broadcastString(final String text) {
		// Each broadcast runs on a fresh thread, so the caller never blocks on socket writes. Two
		// broadcasts started back to back may reach a client in either order.
		Thread t = new Thread(new Runnable() {

			public void run() {
				for (ClientConnection con : connections) {
					if (con != null && !con.isClosed() && con.isReady()) {
						con.sendString(text);
					}
				}
			}
		});
		t.start();
	}

    public void broadcastSongInfo(final SongInfo song) {
        Thread t = new Thread(new Runnable() {

            public void run() {
                for (ClientConnection con : connections) {
                    if (con != null && !con.isClosed() && con.isReady()) {
                        con.sendSongInfo(song);
                    }
                }
            }
        });
        t.start();
    }

    public void broadcastStatus(final boolean status) {
        Thread t = new Thread(new Runnable() {

            public void run() {
                for (ClientConnection con : connections) {
                    if (con != null && !con.isClosed() && con.isReady()) {
                        con.sendStatus(status ? 1 : 0);
                    }
                }
            }
        });
        t.start();
    }

    public void broadcastText(final String text) {
        Thread t = new Thread(new Runnable() {

            public void run() {
                for (ClientConnection con : connections) {
                    if (con != null && !con.isClosed() && con.isReady()) {
                        con.sendText(text);
                    }
                }
            }
        });
        t.start();
    }

	@Override
	public void run() {
		while (!this.stopped) {
			ClientConnection task = null;
			try {
				Socket socket = this.serverSocket.accept();
				// Closed connections are pruned only here, when a new client arrives.
				for (ClientConnection con : connections) {
					if (con.isClosed()) {
						connections.remove(con);
					}
				}
				task = new ClientConnection(socket, handler);
				connections.add(task);
				this.pool.execute(task);
			} catch (RejectedExecutionException ree) {
                // the server is shutting down
                task.close();
                connections.remove(task);
            } catch (IOException ioe) {
                // Any accept failure, including the one caused by shutdown closing the socket,
                // closes the socket and interrupts pool threads with shutdownNow, ending the
                // server.
                try {
                    if (this.serverSocket != null && !this.serverSocket.isClosed()) {
						this.serverSocket.close();
                    }
                } catch (IOException e) {

                }
                this.pool.shutdownNow();
				break;
			}
		}
		this.handler = null;
	}
}
