/*
 * Subclasses HttpClientFactory, passing the context straight to its constructor and overriding
 * onStreamsLoaded with an empty body, so the loaded streams are not used here.
 */
package vn.bririvex.karatube;

import android.content.Context;
import android.util.SparseArray;

import vn.bririvex.karatube.network.HttpClientFactory;
import vn.bririvex.karatube.network.StreamInfo;

public class ChoiceListView extends HttpClientFactory {

    public int loadVersion;

    public ChoiceListView(Context context) {
        super(context);
    }

    @Override
    public void onStreamsLoaded(SparseArray<StreamInfo> items) {

    }
}
