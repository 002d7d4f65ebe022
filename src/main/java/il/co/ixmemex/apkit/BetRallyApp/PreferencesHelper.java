/*
 * Keeps the app's settings in the default SharedPreferences, each a string, a long or a JSON-array
 * string under its own key, read and written through static helpers that take a Context. The
 * install id and the working URL are also cached in static fields, so a caller with a null Context
 * gets the value last read or set in this process. The cookie helpers parse the "name=value;
 * name=value" text that the WebView's CookieManager returns for a URL. The URL helpers compare
 * hosts and add query parameters while keeping a fragment last.
 */
package il.co.ixmemex.apkit.BetRallyApp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.UUID;

/**
 * The app's stored settings, and helpers over strings, URLs and the WebView's cookies.
 */
public class PreferencesHelper {

    /**
     * These names are the stored keys, so renaming one leaves values saved under the old name
     * unread; SplashWrapTest writes "lastLogin" directly, so that test must change along with it.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_WORKING_URL = "workingURL";
    private static final String KEY_UPDATE_URL = "updateURL";
    private static final String KEY_LAST_LOG_TIME = "lastLogTime";
    private static final String KEY_USER_NAME = "userName";
    private static final String KEY_USER_TOKEN = "userToken";
    private static final String KEY_USER_ID = "userID";
    private static final String KEY_DOMAIN_LIST = "domainList";
    private static final String KEY_LAST_LOGIN = "lastLogin";
    private static final String KEY_REFERRER = "referrer";

    // kept for the callers that have no context (the log formatter)
    private static String mId = null;
    private static String mWorkingURL = null;

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static String getString(Context context, String key) {
        return preferences(context).getString(key, null);
    }

    /**
     * apply() updates the in-memory copy at once and writes to disk in the background, so a
     * getString right after it already sees the new value.
     */
    private static void setString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static boolean isEmptyString(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * The CR LF alternative comes first, so a Windows line end becomes one space, not two: "a" CR
     * LF "b" LF "c" gives "a b c".
     */
    public static String replaceNewLine(String value) {
        return value == null ? null : value.replaceAll("\\r\\n|\\r|\\n", " ");
    }

    // an id for this installation, made once and kept
    public static synchronized String id(Context context) {
        // Only the first call with a Context reads or makes the id; a call with a null Context
        // before that returns null. synchronized keeps two threads from making two different ids.
        if (mId == null && context != null) {
            mId = getString(context, KEY_ID);
            // No stored id means a first run, so a random UUID is made and saved; later calls, and
            // later runs, return that same value.
            if (mId == null) {
                mId = UUID.randomUUID().toString();
                setString(context, KEY_ID, mId);
            }
        }
        return mId;
    }

    public static String getWorkingURL(Context context) {
        if (context != null) {
            // With a Context, the cache is refreshed from storage on every call; without one, the
            // last cached value is returned, which is null if nothing was read or set yet.
            mWorkingURL = getString(context, KEY_WORKING_URL);
        }
        return mWorkingURL;
    }

    public static void setWorkingURL(Context context, String url) {
        // The cache is set even when the Context is null, so readers without a Context see the new
        // URL even though nothing is stored.
        mWorkingURL = url;
        if (context != null) {
            setString(context, KEY_WORKING_URL, url);
        }
    }

    public static String getUpdateURL(Context context) {
        return getString(context, KEY_UPDATE_URL);
    }

    public static void setUpdateURL(Context context, String url) {
        setString(context, KEY_UPDATE_URL, url);
    }

    public static String getLastLogTime(Context context) {
        return getString(context, KEY_LAST_LOG_TIME);
    }

    public static void setLastLogTime(Context context, String lastLogTime) {
        setString(context, KEY_LAST_LOG_TIME, lastLogTime);
    }

    public static String getUserName(Context context) {
        return getString(context, KEY_USER_NAME);
    }

    public static void setUserName(Context context, String userName) {
        setString(context, KEY_USER_NAME, userName);
    }

    public static String getUserToken(Context context) {
        return getString(context, KEY_USER_TOKEN);
    }

    public static void setUserToken(Context context, String userToken) {
        setString(context, KEY_USER_TOKEN, userToken);
    }

    public static String getUserID(Context context) {
        return getString(context, KEY_USER_ID);
    }

    public static void setUserID(Context context, String userID) {
        setString(context, KEY_USER_ID, userID);
    }

    public static String getReferrer(Context context) {
        return getString(context, KEY_REFERRER);
    }

    public static void setReferrer(Context context, String referrer) {
        setString(context, KEY_REFERRER, referrer);
    }

    /**
     * Returns null when no list was stored or when the stored text fails to parse (the failure is
     * logged); otherwise the domains come back in the order setDomainList got them.
     */
    public static String[] getDomainList(Context context) {
        String stored = getString(context, KEY_DOMAIN_LIST);
        if (stored == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(stored);
            String[] domains = new String[array.length()];
            for (int i = 0; i < domains.length; i++) {
                domains[i] = array.getString(i);
            }
            return domains;
        } catch (JSONException ex) {
            LogUtil.writeExceptionLog("getDomainList", ex);
            return null;
        }
    }

    public static void setDomainList(Context context, String[] domains) {
        JSONArray array = new JSONArray();
        for (String domain : domains) {
            array.put(domain);
        }
        setString(context, KEY_DOMAIN_LIST, array.toString());
    }

    /**
     * Stores the current wall-clock time in ms, which getLastLogin reads back.
     */
    public static void setLastLogin(Context context) {
        preferences(context).edit().putLong(KEY_LAST_LOGIN, System.currentTimeMillis()).apply();
    }

    // the time of the last login in ms, -1 when there was none
    public static long getLastLogin(Context context) {
        return preferences(context).getLong(KEY_LAST_LOGIN, -1);
    }

    // the value of the cookie 'name' that the WebView holds for url, null when absent
    public static String getCookie(String url, String name) {
        String cookies = isEmptyString(url) ? null : CookieManager.getInstance().getCookie(url);
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                // The limit of 2 keeps any '=' inside the value, so "t=a=b" gives name "t" and
                // value "a=b". Names match case-sensitively, and the first match wins.
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    // field 'index' (from 0) of the cookie's value, its fields separated by '|'
    public static String getCookieValue(String url, String name, int index) {
        String value = getCookie(url, name);
        if (value != null) {
            // The '|' is escaped because split takes a regex, and trailing empty fields are
            // dropped. "en|2|4711_x|0" gives four fields, so index 2 is "4711_x"; "en|2" gives
            // two, so index 2 returns null.
            String[] fields = value.split("\\|");
            if (index >= 0 && index < fields.length) {
                return fields[index];
            }
        }
        return null;
    }

    public static boolean isSameHost(String url1, String url2) {
        if (isEmptyString(url1) || isEmptyString(url2)) {
            return false;
        }
        // Only the hosts are compared, ignoring case, scheme, port and path, so an http URL and an
        // https URL whose hosts differ only in case match. A URL with no host, such as "tel:1",
        // never matches.
        String host = Uri.parse(url1).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(url2).getHost());
    }

    // adds appendQuery to the uri's query, keeping its #fragment last
    public static String appendUri(String uri, String appendQuery) {
        // Splits at the first '#', joins the new query with '&' when a '?' is already present and
        // with '?' otherwise, then puts the fragment back. For example, "/page?x=1#top" plus
        // "app=B" gives "/page?x=1&app=B#top".
        String fragment = "";
        int hash = uri.indexOf('#');
        if (hash >= 0) {
            fragment = uri.substring(hash);
            uri = uri.substring(0, hash);
        }
        return uri + (uri.contains("?") ? "&" : "?") + appendQuery + fragment;
    }
}
