/*
 * String helpers: capitalizing, repeating and joining text, wrapping HTML fragments in a page with
 * a viewport tag, highlighting a range with spans, opening links, copying to the clipboard and
 * URL-encoding. All methods are static; getTransportName reads resources through the application
 * instance, while openUrl and copyToClipboard act through the given Context.
 */
package app.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.IllegalCharsetNameException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

import app.rx.schedulers.DebugLogger;

/**
 * Class that represents helper methods for manipulation with strings.
 */
public class StringUtils {

    private static final String HTML_TEMPLATE =
            "<!DOCTYPE html>" +
                    "<head>" +
                    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                    "</head>" +
                    "<body>%s</body>" +
                    "</html>";

    public static String capitalize(String value) {
        // Only the first character is upper-cased; null and "" come back unchanged.
        return value == null || value.equals("") ? value : value.substring(0, 1).toUpperCase()
                + value.substring(1);
    }

    public static String repeat(String value, int count) {
        if (TextUtils.isEmpty(value)) return "";
        if (count <= 0) return value;
        // A string of count NUL characters has each one replaced by value, so "ab" with 3 gives
        // "ababab"; a null or empty value gives "".
        return new String(new char[count]).replace("\0", value);
    }

    /**
     * The separator goes before every element but the first: "a", "b", "c" with ", " gives "a, b,
     * c"; an empty iterable gives "".
     */
    public static String join(Iterable<String> pColl, String separator) {
        StringBuilder ret = new StringBuilder();
        String sep = "";
        for (String s : pColl) {
            ret.append(sep);
            ret.append(s);
            sep = separator;
        }
        return ret.toString();
    }

    private static String getHtmlTemplate(){
        return HTML_TEMPLATE;
    }

    public static String getPriceFormat(double minorUnits){
        return "%.2f";
    }

    @Nullable
    public static String getTransportName(String value) {
        if(TextUtils.isEmpty(value)) {
            return null;
        }
        String transport = null;
        Context context = TaxophoneApplication.instance();
        // Looks up a string resource by built name, e.g. "bus" gives gis_transport_bus; an id of 0
        // means no such resource and yields null.
        int id = context.getResources().getIdentifier("gis_transport_" + value, "string", context.getPackageName());
        if (id != 0) {
            try {
                transport = context.getString(id);
            } catch (Throwable tr) {
                DebugLogger.getInstance().logException(tr);
            }
        }
        return transport;
    }

    public static String wrapHtml(String value) {
        if(!TextUtils.isEmpty(value)) {
            // Text that already has a body only gets the image style prepended; other text is
            // first placed in the template's body, and the style then goes before the doctype.
            // Null or empty input gives "".
            if(value.contains("<body>")) {
                return ("<style>img{display: inline;height: auto;max-width: 100%;}</style>").concat(value);

            } else {
                String s = "<style>img{display: inline;height: auto;max-width: 100%;}</style>";
                value = String.format(getHtmlTemplate(), value);
                return s.concat(value);
            }

        }
        return "";
    }

    @NonNull
    public static String nullToEmpty(@Nullable String value) {
        return value != null ? value : "";
    }

    public static boolean hasHtmlTags(@Nullable String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        // Any angle-bracketed run with at least one character inside counts, so "a <b> c" matches.
        Pattern pattern = Pattern.compile("<[^>]+>");
        Matcher matcher = pattern.matcher(value);
        return matcher.find();
    }

    public static SpannableStringBuilder highlightText(String text, int start, int end, int color){
        SpannableStringBuilder result = null;
        if(!TextUtils.isEmpty(text)) {
            // The range is clamped to the text; the bold span ends exclusively, while the color
            // span also covers text later inserted at its end. Empty text gives null.
            start = Math.max(0, start);
            end = Math.min(end, text.length());
            ForegroundColorSpan span = new ForegroundColorSpan(color);
            StyleSpan boldStyle = new StyleSpan(android.graphics.Typeface.BOLD);
            result = new SpannableStringBuilder(text);
            result.setSpan(boldStyle, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            result.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        return result;
    }

    public static void openUrl(Context ctx, String href, BaseActivity.ActionCallback callback) {
        if(TextUtils.isEmpty(href) || ctx == null) {
            return;
        }

        try {
            Uri uri = Uri.parse(href);
            PackageManager pm = ctx.getPackageManager();
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK lets startActivity work from a non-Activity context. If no app resolves the
            // intent, the callback runs instead; exceptions are logged.
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (browserIntent.resolveActivity(pm) != null) {
                ctx.startActivity(browserIntent);
            } else {
                if (callback != null) {
                    callback.execute();
                }
            }
        } catch (Exception ex) {
            DebugLogger.getInstance().logException(ex);
        }
    }

    /**
     * Removes some punctuation characters, brackets and whitespace from given string.
     *
     * @param value String to be cleared up
     * @return String without these characters
     */
    @Nullable
    public static String removePunctuation(String value) {
        // For example "a.b, (c)" becomes "abc".
        return value != null ? value.replaceAll("[;:.,\\s\\[\\]()]", "") : null;
    }

    /**
     * Removes comma characters from string borders.
     *
     * @param commaSeparatedValue String to be cleared up
     * @return String without comma characters at beginning and end of input one.
     */
    public static String trimCommas(String commaSeparatedValue) {
        if(commaSeparatedValue == null || commaSeparatedValue.isEmpty()) {
            return commaSeparatedValue;
        }
        // Whitespace is trimmed first, then at most one comma from each end: " ,a,b,, " gives
        // "a,b,".
        String result = commaSeparatedValue.trim();
        if(result.startsWith(",")) {
            result = result.substring(1);
        }
        if(result.endsWith(",")) {
            result = result.substring(0, result.length()-1);
        }
        return result;
    }

    /**
     * Replaces the last occurrence by reversing the text, the search string and the replacement.
     * The search string and the replacement are both taken literally.
     */
    public static String replaceFirst2(String text, String searchString, String replacement) {
        // replaceFirst2("a-b-c", "-", "+") reverses to "c-b-a", replaces the first "-" giving
        // "c+b-a", and reverses back to "a-b+c".
        StringBuffer buffer = new StringBuffer(text).reverse();
        searchString = Pattern.quote(new StringBuffer(searchString).reverse().toString());
        String replace =
                buffer.toString().replaceFirst(searchString,
                        Matcher.quoteReplacement(new StringBuffer(replacement).reverse().toString()));
        buffer = new StringBuffer(replace).reverse();
        return buffer.toString();
    }

    public static void copyToClipboard(Context context, String text) {
        if (text == null || text.isEmpty() || context == null) {
            return;
        }
        final ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip gets an empty label; null or empty text or a null context does nothing.
        final ClipData clipData = ClipData.newPlainText("", text);
        cm.setPrimaryClip(clipData);
    }

    public static String twoDigits(int i) {
        String result = String.valueOf(i);
        // Pads a single character with a leading zero: 7 gives "07", while 12 and -5 are
        // unchanged.
        if (result.length() == 1) {
            result = "0" + result;
        }
        return result;
    }

    @Nullable
    public static String urlEncode(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        try {
            // Form encoding, so spaces become "+"; null or empty input gives null, and on an
            // encoding exception the input is logged and returned unchanged.
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalCharsetNameException ex) {
            DebugLogger.getInstance().logException(ex);
            return url;
        }
    }

}
