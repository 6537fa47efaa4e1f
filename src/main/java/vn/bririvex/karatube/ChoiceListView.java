package vn.bririvex.karatube;

import android.content.Context;
import android.util.SparseArray;

import vn.bririvex.karatube.stream.HttpClientFactory;
import vn.bririvex.karatube.stream.StreamInfo;

public class ChoiceListView extends HttpClientFactory {

    public int selectedIndex;

    public ChoiceListView(Context context) {
        super(context);
    }

    @Override
    protected void handleStreams(SparseArray<StreamInfo> items) {

    }
}
