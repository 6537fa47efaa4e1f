/*
 * Holds values only and does no parsing or defaulting of its own, so an unset int field stays 0
 * and an unset String field stays null.
 */
package vn.bririvex.karatube;

/**
 * The remote config, one field per line of the config text read by ConfigLoadTask.
 */
public class SongConfig {
    public String defaultVideoId;
    public String message;
    public int status;
    public String favoriteSongs;
    public String nativeKey;
    public String nativeData;
    public int latestVersionCode;
    public String updateFileName;
    public String updateUrl;
    public int streamSource;
}
