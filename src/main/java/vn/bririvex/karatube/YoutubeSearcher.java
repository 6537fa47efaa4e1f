/*
 * Fetches search-result HTML for a key and turns it into newline-separated records of the form
 * id;title;description;thumbnail;-1, keeping each successful result in an in-memory cache. The
 * request URL is JNI.getInstance().f16() followed by the encoded key, and result items are chosen
 * with the selector from f15(). Long keys can be answered from the cache by prefix before any
 * request is made. Any failure returns null.
 */
package vn.bririvex.karatube;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class YoutubeSearcher {
    private static YoutubeSearcher instance;
    private final List<SearchEntry> cache = new ArrayList<SearchEntry>();
    
    private YoutubeSearcher() {
    }
    
    public static YoutubeSearcher getInstance() {
        if (instance == null) {
            instance = new YoutubeSearcher();
        }
        
        return instance;
    }
    
    public String search(String searchKey) {
        // Keys of 15 characters or fewer always go to the network. For longer keys, the last 8
        // characters are dropped, and the first cached query, in insertion order, that starts with
        // the rest (ignoring case) supplies the result. For example, "karaoke song name" (17
        // characters) matches on "karaoke s".
        if (searchKey.length() > 15) {
            String smallerKey = searchKey.substring(0, searchKey.length() - 8);
            
            for (SearchEntry entry : cache) {
                if (entry.query.toLowerCase().startsWith(smallerKey.toLowerCase())) {
                    return entry.results;
                }
            }
        }
        
        try {
            final OkHttpClient client = new OkHttpClient.Builder().build();
            
            Response response = null;
    
            try {
                // The key is form-encoded (spaces become '+') before being appended to the URL.
                final Request request = new Request.Builder().url(JNI.getInstance().f16() + URLEncoder.encode(searchKey, "UTF-8"))
                        .header("User-Agent", "")
                        .build();
                response = client.newCall(request).execute();
                // The body is read once as a string, then parsed and filtered with the f15()
                // selector.
                final Elements items = Jsoup.parse(response.body().string()).select(JNI.getInstance().f15());
                
                if (items == null) {
                    return null;
                }
                
                final StringBuilder sb = new StringBuilder();
                
                for (Element element : items) {
                    try {
                        // Each item needs at least two links: the first gives href and title, the
                        // second the description text. With fewer links, get throws, and the catch
                        // below skips the item.
                        final Elements links = element.select("a");
                        final Element titleLink = links.get(0);
                        final Element descriptionLink = links.get(1);
                        final String href = titleLink.attr("href");
                        // The id is everything after the first '=' in href, so "/watch?v=abc123"
                        // gives "abc123". Items with further parameters keep an '&' in the id and
                        // are skipped.
                        final String id = href.substring(href.indexOf("=") + 1);
                        
                        if (id.contains("&")) {
                            continue;
                        }
                        
                        String title = titleLink.attr("title");
                        
                        if (!AppUtils.isEmpty(title)) {
                            // Semicolons are removed because ';' separates fields and '\n'
                            // separates records in the result.
                            title = title.replace(";", "");
                        }
                        else {
                            title = "";
                        }
                        
                        String description = descriptionLink.text();
                        
                        if (!AppUtils.isEmpty(description)) {
                            description = description.replace(";", "");
                        }
                        else {
                            description = "";
                        }
                        
                        String thumbnail = String.format("https://img.youtube.com/vi/%s/mqdefault.jpg", id);
                        
                        if (!AppUtils.isEmpty(thumbnail)) {
                            thumbnail = thumbnail.replace(";", "");
                        }
                        else {
                            thumbnail = "";
                        }
                        
                        sb.append(id);
                        sb.append(';');
                        sb.append(title);
                        sb.append(';');
                        sb.append(description);
                        sb.append(';');
                        sb.append(thumbnail);
                        sb.append(';');
                        sb.append("-1");
                        sb.append('\n');
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                
                // Drops the final record separator, so n records give n-1 newlines.
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\n') {
                    sb.setLength(sb.length() - 1);
                }
                
                final String result = sb.toString();
                // An empty result is cached too, so later long keys with a matching prefix get it
                // without a request.
                cache.add(new SearchEntry(searchKey, result));
                return result;
            }
            catch (Exception err) {
                err.printStackTrace();
            }
            finally {
                // Runs after the return value is built or an exception is caught, releasing the
                // response body either way.
                if (response != null && response.body() != null) {
                    response.body().close();
                }
            }
        }
        catch (Exception err1) {
        	err1.printStackTrace();
        }
        
        return null;
    }
}
