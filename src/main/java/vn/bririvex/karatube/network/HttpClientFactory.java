/*
 * Each load starts a new thread that calls SongRepository.loadStreams and copies the resulting
 * table into a SparseArray keyed by the same itags. It then posts onStreamsLoaded to the main
 * looper of the Context given at construction, so subclasses only supply what to do with the
 * streams. Calls to load are independent: two loads run on two threads and may report in either
 * order.
 */
package vn.bririvex.karatube.network;

import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;

import com.stream.format.StreamFormat;

import java.util.Hashtable;
import java.util.Map;

import okhttp3.OkHttpClient;
import vn.bririvex.karatube.data.SongRepository;

/**
 * Lists the streams of a watch page off the main thread and hands them, keyed by itag, to
 * onStreamsLoaded on the main thread; null when the page can't be had.
 */
public abstract class HttpClientFactory {
    private final Handler handler;

    public HttpClientFactory(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    /**
     * A new client on every call; SongRepository takes one for each page fetch.
     */
    public static OkHttpClient create() {
        return new OkHttpClient.Builder().build();
    }

    public void load(final String watchUrl) {
        new Thread(new Runnable() {
            public void run() {
                final Hashtable<Integer, StreamFormat> formats = SongRepository.getInstance().loadStreams(watchUrl);
                // A null table stays null, so onStreamsLoaded can tell a failed page apart from
                // one that lists no streams.
                final SparseArray<StreamInfo> streams = formats == null ? null : new SparseArray<StreamInfo>();
                if (formats != null) {
                    for (Map.Entry<Integer, StreamFormat> entry : formats.entrySet()) {
                        streams.put(entry.getKey(), entry.getValue());
                    }
                }
                handler.post(new Runnable() {
                    public void run() {
                        onStreamsLoaded(streams);
                    }
                });
            }
        }).start();
    }

    public abstract void onStreamsLoaded(SparseArray<StreamInfo> streams);
}
