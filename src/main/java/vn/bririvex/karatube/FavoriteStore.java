/*
 * Keeps two in-memory song lists, favorites and per-song play counts, behind one lazily created
 * instance. recordPlay and removeRecord change the counts and rewrite favorite.txt under the
 * external storage directory; loadFromFile replaces the counts from that file. Because each save
 * overwrites the file with only what is in memory, loadFromFile should run before the first
 * change. Both ignore songs whose video id is in favorites. buildText renders favorites and then
 * counts, but serialize, and so the file, holds only the counts.
 */
package vn.bririvex.karatube;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class FavoriteStore {
    /**
     * Sorts by descending play count: with lhs at 3 and rhs at 5 the result is 2, so lhs goes
     * after rhs.
     */
    private static final Comparator<IndexedSongInfo> countComparator = new Comparator<IndexedSongInfo>() {
        @Override
        public int compare(IndexedSongInfo lhs, IndexedSongInfo rhs) {
            return rhs.playCount - lhs.playCount;
        }
    };
    
    /**
     * Insertion order, no duplicate check in addFavorite; matched against other songs by videoId.
     */
    private final List<SongInfo> favorites = new LinkedList<SongInfo>();
    private final List<IndexedSongInfo> playCounts = new LinkedList<IndexedSongInfo>();
    private String fallbackText;
    private static FavoriteStore instance;
    
    private FavoriteStore() {
    }
    
    public static FavoriteStore getInstance() {
        if (instance == null) {
            instance = new FavoriteStore();
        }
        
        return instance;
    }
    
    /**
     * FileOutputStream truncates the file, so the whole list is rewritten each time. If the folder
     * does not exist, the constructor throws and the ignored exception leaves the file unchanged.
     */
    private void saveToFile() {
        final String content = serialize();
        
        try {
            final String location = String.format("%s/vn.bririvex.karatube/favorite.txt", Environment.getExternalStorageDirectory().getAbsolutePath());
            final FileOutputStream outputStream = new FileOutputStream(new File(location));
            // try-with-resources closes the writer, which also closes outputStream.
            try (final BufferedWriter streamWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"))) {
                streamWriter.write(content);
                streamWriter.flush();
            }
        }
        catch (Exception e) {
            // Ignore this
        }
    }
    
    public void setFallbackText(String text) {
        fallbackText = text;
    }
    
    /**
     * Songs already in favorites, by video id, are not counted, so a song never appears in both lists.
     */
    public void recordPlay(SongInfo song) {
        if (song == null) {
            return;
        }
        
        for (final SongInfo favSong : favorites) {
            if (favSong.videoId.equals(song.videoId)) {
                return;
            }
        }
        
        try {
            boolean found = false;
            
            for (final IndexedSongInfo indexedSong : playCounts) {
                if (indexedSong.videoId.equals(song.videoId)) {
                    indexedSong.playCount++;
                    found = true;
                    break;
                }
            }
            
            // A new song is appended with count 1. After an increment the list is re-sorted;
            // Collections.sort is stable, so with counts 3, 2, 2 a play of the last song gives 3,
            // 3, 2, with that song after the earlier 3.
            if (!found) {
                final IndexedSongInfo newSong = new IndexedSongInfo(song);
                newSong.playCount = 1;
                playCounts.add(newSong);
            }
            else {
                Collections.sort(playCounts, countComparator);
            }
            
            saveToFile();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void loadFromFile() {
        try {
            final String location = String.format("%s/vn.bririvex.karatube/favorite.txt", Environment.getExternalStorageDirectory().getAbsolutePath());
            File favFile = new File(location);
            if (favFile.exists()) {
                final FileInputStream inputStream = new FileInputStream(favFile);
                final InputStreamReader streamReader = new InputStreamReader(inputStream, "UTF-8");
                final BufferedReader bufferedReader = new BufferedReader(streamReader);
                
                String data;
                // Cleared so a second load doesn't duplicate entries; skipped when the file is
                // missing, which keeps the current counts.
                playCounts.clear();
                
                while ((data = bufferedReader.readLine()) != null) {
                    if (data.length() > 0) {
                        // Only lines that split into exactly two fields, song text and count, as
                        // serialize writes them, are used. A count that fails to parse throws to
                        // the outer catch, which ends the load with the entries read so far.
                        final String[] parts = AppUtils.splitTrimmed(data, '\t');
                        
                        if (parts.length == 2) {
                            final IndexedSongInfo newSong = new IndexedSongInfo(parts[0]);
                            newSong.playCount = Integer.parseInt(parts[1]);
                            playCounts.add(newSong);
                        }
                    }
                }
                
                bufferedReader.close();
            }
        }
        catch (Exception e) {
        }
    }
    
    public void removeRecord(SongInfo song) {
        if (song == null) {
            return;
        }
        
        for (final SongInfo favSong : favorites) {
            if (favSong.videoId.equals(song.videoId)) {
                return;
            }
        }
        
        // Breaking right after remove keeps the for-each iterator from continuing past a
        // structural change, which would throw ConcurrentModificationException.
        for (final IndexedSongInfo indexedSong : playCounts) {
            if (indexedSong.videoId.equals(song.videoId)) {
                playCounts.remove(indexedSong);
                saveToFile();
                break;
            }
        }
    }
    
    /**
     * Joins favorites and then play counts with newlines. One favorite "A" and one count "B" give
     * "A\nB".
     */
    public String buildText() {
        final StringBuilder sb = new StringBuilder();
        
        if (favorites.size() > 0) {
            for (int i = 0; i < favorites.size(); i++) {
                sb.append(favorites.get(i).toString());
                sb.append("\n");
            }
        }
        
        if (playCounts.size() > 0) {
            for (int i = 0; i < playCounts.size(); i++) {
                sb.append(playCounts.get(i).toString());
                sb.append("\n");
            }
        }
        
        // The fallback is used only when it is non-empty and both lists are empty, so it never
        // mixes with songs.
        if (!AppUtils.isEmpty(fallbackText) && favorites.size() == 0 && playCounts.size() == 0) {
            sb.append(fallbackText);
        }
        
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\n') {
            sb.setLength(sb.length() - 1);
        }
       
        return sb.toString();
    }
    
    public void addFavorite(SongInfo song) {
        favorites.add(song);
    }
    
    /**
     * Writes one line per count as the song's toString, a tab and the count, with newlines only
     * between lines. No counts gives "".
     */
    public String serialize() {
        StringBuilder sb = new StringBuilder();
        
        
        if (playCounts.size() > 0) {
            for (int i = 0; i < playCounts.size(); i++) {
                final IndexedSongInfo indexedSong = playCounts.get(i);
                sb.append(indexedSong.toString());
                sb.append("\t");
                sb.append(indexedSong.playCount);
                
                if (i < playCounts.size() - 1) {
                    sb.append("\n");
                }
            }
        }
        
        return sb.toString();
    }
}
