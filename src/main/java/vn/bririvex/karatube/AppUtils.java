/*
 * Stateless helpers shared by the app: string checks, a space-trimming splitter used when reading
 * saved song lines, number extraction from a URL query, toast display, and paired regex tables
 * that fold accented Vietnamese lowercase letters to plain ones. The class is abstract and holds
 * only static members.
 */
package vn.bririvex.karatube;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

abstract public class AppUtils {
    /**
     * Centres and enlarges the first child of the toast view, if there is one. If the view isn't a
     * ViewGroup with a TextView first, the exception is caught and no toast is shown.
     */
    public static void showToast(Context context, String text, int duration) {
        try {
            Toast toast = Toast.makeText(context, text, duration);
            
            // getView can return null; then the text styling is skipped, and the toast is still
            // centred and shown.
            ViewGroup group = (ViewGroup) toast.getView();
            if (group != null) {
                TextView messageTextView = (TextView) group.getChildAt(0);
                messageTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                messageTextView.setTextSize(24);
            }
            
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        catch (Throwable err) {
            err.printStackTrace();
        }
    }
    
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
    
    /**
     * Splits on every occurrence of ch and trims only space characters from each token. Unlike
     * String.split, empty and trailing tokens are kept, so the result always has one more entry
     * than there are occurrences of ch. With ',': "a , b" gives "a" and "b"; "a," gives "a" and
     * ""; "  " gives "". str must not be null.
     */
    public static String[] splitTrimmed(String str, char ch) {
        int tokenCount = 1;
        
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == ch) {
                tokenCount++;
            }
        }
        
        final String[] trimmedSplitResults = new String[tokenCount];
        
        int nextStarting = -1;
        for (int i = 0; i < tokenCount; i++) {
            int end = nextStarting + 1;
            
            for (; end < str.length(); end++) {
                if (str.charAt(end) == ch) {
                    break;
                }
            }
            
            int startingPos = nextStarting + 1;
            
            if (startingPos == end) {
                trimmedSplitResults[i] = "";
            }
            else {
                int bpoint = end - 1;
                
                // Walks back over trailing spaces. If it reaches nextStarting, the token was all
                // spaces, and the check below stores an empty string.
                while (bpoint > nextStarting && str.charAt(bpoint) == ' ')
                    bpoint = bpoint - 1;
                if (bpoint > startingPos)
                    while (startingPos < bpoint && str.charAt(startingPos) == ' ')
                        startingPos = startingPos + 1;
                if (bpoint == nextStarting)
                    trimmedSplitResults[i] = "";
                else
                    trimmedSplitResults[i] = str.substring(startingPos, bpoint + 1);
            }
            
            nextStarting = end;
        }
        
        return trimmedSplitResults;
    }
    
    public static boolean isBlank(String str) {
        // Unlike isEmpty, whitespace-only text counts here: trim drops characters up to U+0020, so
        // "  " returns true.
        return str == null || str.trim().length() == 0;
    }
    
    /**
     * Returns the integer after '=' in the first &-separated field containing "clen=". For
     * example, "itag=18&clen=52431&dur=9" gives 52431. The result is 0 when no field matches or
     * the value is missing or not an int; the exception is printed, not thrown.
     */
    public static int parseContentLength(String url) {
        int result = 0;
        
        try {
            final String[] fields = url.split("&");
            
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].contains("clen=")) {
                    final String[] keyValue = fields[i].split("=");
                    result = Integer.parseInt(keyValue[1]);
                    break;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * Regex patterns paired by index with accentReplacements, so both arrays have eight entries
     * and must keep the same order. Entry 0 collapses runs of spaces to one; the others map
     * accented lowercase letters to their base letter, and uppercase is not matched.
     */
    public static final String[] accentPatterns = new String[] {
        " +", // Multiple spaces
        "[aăâáàảãạắằẳẵặấầẩẫậ]", // a
        "[eêéèẻẽẹếềểễệ]", // e
        "[iíìỉĩị]", // i
        "[oôóòỏõọốồổỗộơớờởỡợ]", // o
        "[uưúùủũụứừửữự]", // u
        "[yýỳỷỹỵ]", // y
        "[đ]", // d
    };
    
    public static final String[] accentReplacements = new String[] {
        " ",
        "a",
        "e",
        "i",
        "o",
        "u",
        "y",
        "d",
    };
}
