/*
 * Pairs a search query with its result text, as YoutubeSearcher caches it.
 */
package vn.bririvex.karatube;

public class SearchEntry {
    public String query;
    public String results;
    
    public SearchEntry() {
    }
    
    public SearchEntry(String query, String results) {
        this.query = query;
        this.results = results;
    }
}
