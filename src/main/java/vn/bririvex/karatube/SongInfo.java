/*
 * Holds one song's video id, title, artist and thumbnail. It round-trips them through a
 * semicolon-separated string: toString joins the four fields, and the string constructor splits
 * them back with AppUtils.splitTrimmed, expecting at least four parts.
 */
package vn.bririvex.karatube;

public class SongInfo {
    public String videoId;
    public String title;
    public String artist;
    public String thumbnail;

    public SongInfo() {

    }

    public SongInfo(String songInfo) {
        String[] data = AppUtils.splitTrimmed(songInfo, ';');
        videoId = data[0];
        title = data[1];
        artist = data[2];
        thumbnail = data[3];
    }

    public SongInfo(SongInfo song) {
        videoId = song.videoId;
        title = song.title;
        artist = song.artist;
        thumbnail = song.thumbnail;
    }

    @Override
    public String toString() {
        return videoId + ";" + title + ";" + artist + ";" + thumbnail;
    }
}
