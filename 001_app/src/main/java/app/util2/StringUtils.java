/*
 * String helpers for display: highlighting a term in text, stripping punctuation, decoding bytes,
 * null and empty checks, and trimming trailing decimal zeros.
 */
package app.util2;

import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
    private static final Pattern blankPattern = Pattern.compile("\\s+");

    /**
     * The first parameter is the text shown and the second is the term: each occurrence of text
     * inside keywords is wrapped in a red font tag, and newlines become <br/>. Below API 24 the
     * text comes back without highlighting; null or empty keywords give an empty span.
     */
    public static Spanned highlightKeyword(String keywords, String text) {
        Spanned spanned = null;
        if (keywords == null || keywords.equals("")) {
            spanned = new SpannableString("");
            return spanned;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String htmlText = keywords.replace(text, "<font color='red'>" + text + "</font>");
            htmlText = htmlText.replace("\n", "<br/>");
            spanned = Html.fromHtml(htmlText, Html.FROM_HTML_MODE_COMPACT);
        } else {
            spanned = new SpannableString(keywords);
        }

        return spanned;
    }

    public static String removeSymbols(String str) {  
        // Removes ASCII and full-width punctuation, spaces, \r, \n, \f and backslashes, then
        // trims.
        String regEx = "[`~!$^()=|':;',\\[\\].<>/?~！@#￥%…&*（）—+|{}【】‘；：”“’。，、？ \\-·_\r\n\\\\\f《》]";

        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("").trim();
    }

    public static String bytesToString(byte[] data, String charsetName) throws UnsupportedEncodingException {
        if (charsetName == null)
            return new String(data);


        return new String(data,charsetName);
    }

    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    public static String trimTrailingZeros(String number) {
        // Only numbers with a dot after the first character change: "12.500" becomes "12.5" and
        // "3.000" becomes "3", while "100" and ".5" are returned unchanged.
        if (number.indexOf(".") > 0) {
            //删除多余的0
            number = number.replaceAll("0+?$", "");
            //如最后一位是.则去掉
            number = number.replaceAll("[.]$", "");
        }
        return number;
    }

    public static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }
}
