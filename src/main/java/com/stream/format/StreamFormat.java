/*
 * Adds nothing to StreamInfo: SongRepository makes one per listed anchor, and HttpClientFactory
 * passes each on as a StreamInfo.
 */
package com.stream.format;

import vn.bririvex.karatube.network.StreamInfo;

/**
 * A stream of a video keyed by its itag in SongRepository's listings.
 */
public class StreamFormat extends StreamInfo {
    public StreamFormat(String url) {
        super(url);
    }
}
