/*
 * Each add records the request in a shared list and queues a task on a fixed pool. At most the
 * given number of transfers run at once, and the rest wait in the executor. A worker streams the
 * response body to the destination file in 8 KiB reads, posts progress as it goes, and removes its
 * request from the list when it ends, whether it succeeded or failed. cancelAll flags every listed
 * request, and that flag both stops the copy loop and drops any callback not yet run on the main
 * thread.
 */
package vn.bririvex.karatube.download;

import android.os.Handler;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs added requests on a fixed number of worker threads: an HTTP GET written to the destination
 * path. The listener hears progress, then completion or failure, on the main thread.
 */
public class Downloader {
    /**
     * Every callback goes through this main-looper handler, whichever worker thread produced it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Requests added and not yet finished. It is guarded by its own monitor because add, cancelAll
     * and finishing workers all touch it from different threads.
     */
    private final List<DownloadRequest> requests = new ArrayList<DownloadRequest>();
    private final ExecutorService executor;

    public Downloader(int threads) {
        executor = Executors.newFixedThreadPool(threads);
    }

    public void add(final DownloadRequest request) {
        synchronized (requests) {
            requests.add(request);
        }
        executor.execute(new Runnable() {
            public void run() {
                download(request);
            }
        });
    }

    /**
     * Stops running and waiting requests; they report nothing more.
     */
    public void cancelAll() {
        synchronized (requests) {
            for (DownloadRequest request : requests) {
                // A request cancelled while still waiting in the executor still runs download, but
                // its loop stops before the first read and every callback it posts is dropped.
                request.cancelled = true;
            }
            // Clearing only empties the list; a worker that finishes later removes a request that
            // is no longer there, which does nothing.
            requests.clear();
        }
    }

    private void download(final DownloadRequest request) {
        try (Response response = client.newCall(new Request.Builder().url(request.getUri().toString()).build()).execute()) {
            if (!response.isSuccessful()) {
                post(request, listener -> listener.onDownloadFailed(request, response.code(), response.message()));
                return;
            }
            // contentLength is -1 when the server sends no length; progress below then stays 0 and
            // is posted just once.
            final long total = response.body().contentLength();
            final byte[] buf = new byte[8192];
            long done = 0;
            int lastProgress = -1;
            try (InputStream in = response.body().byteStream();
                 OutputStream out = new FileOutputStream(request.getDestinationUri().getPath())) {
                for (int n; !request.cancelled && (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                    done += n;
                    // Whole percent, computed in long so that done * 100 cannot overflow int. With
                    // total 2000000 and full 8192-byte reads, the first two reads give 0 and the
                    // third, at 24576 bytes, gives 1.
                    final int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    // Posting only on change caps progress posts at 101 for a known length,
                    // instead of one post per buffer.
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        // done keeps changing, so it can't be captured by the lambda; this final
                        // copy holds the value for the post that runs later.
                        final long downloaded = done;
                        post(request, listener -> listener.onProgress(request, total, downloaded, progress));
                    }
                }
            }
            // Also reached after a cancel stops the loop early; post then drops the callback
            // because the flag is set.
            post(request, listener -> listener.onDownloadComplete(request));
        } catch (Exception e) {
            // A null exception message reaches the listener as the text null via String.valueOf;
            // -1 stands where no HTTP status exists.
            post(request, listener -> listener.onDownloadFailed(request, -1, String.valueOf(e.getMessage())));
        } finally {
            synchronized (requests) {
                requests.remove(request);
            }
        }
    }

    private void post(final DownloadRequest request, final Consumer<DownloadListener> callback) {
        handler.post(() -> {
            // The flag is checked when the callback runs, not when it was posted, so a cancelAll
            // between the two still suppresses it. A request with no listener reports nothing.
            if (!request.cancelled && request.getListener() != null) {
                callback.accept(request.getListener());
            }
        });
    }
}
