/*
 * Adds a public playCount to SongInfo, built from a serialized string or by copying another song.
 */
package vn.bririvex.karatube;

public class IndexedSongInfo extends SongInfo {
    public int playCount;

    public IndexedSongInfo(String songInfo) {
        super(songInfo);
    }

    public IndexedSongInfo(SongInfo song) {
        super(song);
    }
}
