package vn.bririvex.karatube;

public class SongInfo {
    public String title;
    public String artist;
    public String album;
    public String url;

    public SongInfo() {

    }

    public SongInfo(String songInfo) {
        String[] data = AppUtils.splitTrimmed(songInfo, ';');
        title = data[0];
        artist = data[1];
        album = data[2];
        url = data[3];
    }

    public SongInfo(SongInfo song) {
        title = song.title;
        artist = song.artist;
        album = song.album;
        url = song.url;
    }

    @Override
    public String toString() {
        return title + ";" + artist + ";" + album + ";" + url;
    }
}
