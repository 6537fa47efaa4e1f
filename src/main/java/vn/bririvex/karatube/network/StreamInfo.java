/*
 * Holds one stream address that can't change after construction; StreamFormat extends it, and
 * HttpClientFactory hands it out.
 */
package vn.bririvex.karatube.network;

/**
 * One stream of a video, as listed on its watch page.
 */
public class StreamInfo {
    private final String url;

    public StreamInfo(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
