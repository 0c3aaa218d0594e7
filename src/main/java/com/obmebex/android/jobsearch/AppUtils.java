/*
 * Static helpers shared by the app: they split and decode URL query strings, add network and
 * app-version parameters to URLs, keep values in one private SharedPreferences file, set up
 * WebView settings and prepare files for a resume. The URL builders change the caller's
 * StringBuilder in place and use appendToUrl to pick '?' or '&', so they can be chained in any
 * order. The preference methods all open the PREFERENCES_NAME file, and
 * wasAppUpdatedSinceLastLaunch also writes to it, so its answer changes after the first call for a
 * given version.
 */
package com.obmebex.android.jobsearch;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.WebSettings;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class AppUtils {
    private static final String TAG = "Indeed/AppUtils";

    /**
     * Name of the one preferences file read and written by every preference method here; other
     * classes can open the same file through this public constant.
     */
    public static final String PREFERENCES_NAME = "indeedPrefs";

    private static final String APP_VERSION_CODE_PREF = "appVersionCode";
    private static final String EXTERNAL_JS_PARAM_NAME = "externalJsUrl";
    private static final String DEFAULT_EXTERNAL_JS_URL = "app/external.js";

    /**
     * Splits the raw query on '&' without decoding, e.g. "q=nurse&l=Ohio" gives ["q=nurse",
     * "l=Ohio"], and a URL with no query gives an empty list. The list comes from Arrays.asList,
     * so it is fixed-size and callers cannot add or remove entries.
     */
    public static List<String> getParamsAsList(URL url) {
        List<String> param_list;
        String query = url.getQuery();
        if (query != null) {
            String[] params = query.split("&");
            param_list = Arrays.asList(params);
        } else
            param_list = Arrays.asList();

        return param_list;
    }

    /**
     * Returns true only once per upgrade, because the stored code is overwritten as soon as it
     * differs and a later call for the same version sees equal codes. Example: stored 12 with 13
     * installed gives true and stores 13; stored 0 (first launch) or stored 14 with 13 installed
     * also stores 13 but gives false. A failed package lookup is logged and yields false without
     * touching preferences.
     */
    public static boolean wasAppUpdatedSinceLastLaunch(Context context) {
        boolean updated = false;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int currentVersionCode = packageInfo.versionCode;

            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            int savedVersionCode = prefs.getInt(APP_VERSION_CODE_PREF, 0);

            if (currentVersionCode != savedVersionCode) {
                // update the current version stored in preferences
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(APP_VERSION_CODE_PREF, currentVersionCode);
                // commit writes synchronously, so the new code is saved before the method returns.
                editor.commit();

                // if this is not the first launch, and the current version is more recent, the app was updated
                if (savedVersionCode != 0 && currentVersionCode > savedVersionCode)
                    updated = true;

            }
        } catch (PackageManager.NameNotFoundException e) {
            IndeedLogger.error(TAG, "Error while getting version code of app ", e);
        }

        return updated;
    }

    /**
     * Keeps only pieces that split into exactly two parts around '=', so "a=b=c", "a=" and a bare
     * "flag" are dropped. Only the value is URL-decoded; the key stays raw, and a repeated key
     * keeps its last value.
     */
    public static HashMap<String, String> getDecodedParamsAsHashMap(URL url) {
        List<String> param_list = AppUtils.getParamsAsList(url);
        HashMap<String, String> paramMap = new HashMap<String, String>(param_list.size());
        if (param_list.size() > 0) {
            for (String s : param_list) {
                String[] kv_pair = s.split("=");
                if (Arrays.asList(kv_pair).size() == 2)
                    paramMap.put(kv_pair[0], AppUtils.urlDecode(kv_pair[1]));
            }
        }

        return paramMap;
    }

    /**
     * Returns the decoded text, with '+' turned into a space, or the input unchanged if UTF-8 is
     * reported as unsupported.
     */
    public static String urlDecode(String s) {
        try {
            s = URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            IndeedLogger.error(TAG, "Error while decoding " + s, e);
        }
        return s;
    }

    /**
     * Encodes in form style with UTF-8, so a space becomes '+'; on an encoding error the input
     * comes back unchanged.
     */
    public static String urlEncode(String s) {
        try {
            s = URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            IndeedLogger.error(TAG, "Error while encoding " + s, e);
        }
        return s;
    }

    public static String getCountryDomain(String country_code) {
        String domain = Configuration.COUNTRY_MAP.get(country_code);

        return domain;
    }

    /**
     * Adds connection details only when a network is active and the URL already contains the saved
     * homepage domain; otherwise the text is returned untouched. A mobile connection reports
     * ctype=cdn, and any other type reports its lowercased name, e.g. WIFI gives ctype=wifi.
     */
    static public String appendNetworkInfo(MainActivity activity, StringBuilder url) {

        ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                HomepagePrefs homepagePrefs = new HomepagePrefs(activity);
                int domainIndex = url.indexOf(homepagePrefs.getHomepageDomain());
                if (domainIndex != -1) {
                    url.append(appendToUrl(url.toString()));

                    if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        url.append("ctype=cdn");
                    } else {
                        url.append("ctype=" + urlEncode(networkInfo.getTypeName().toLowerCase()));
                    }

                    // The subtype becomes a second parameter only when it is non-empty.
                    String subtype = networkInfo.getSubtypeName();
                    if (!TextUtils.isEmpty(subtype)) {
                        url.append("&netType=" + urlEncode(subtype.toLowerCase()));
                    }
                }
            }
        }
        else {
            IndeedLogger.error(TAG, "Unable to log network info");
        }
        return url.toString();
    }

    /**
     * Appends the encoded marker after '?' or '&', e.g. version "3.1" yields app=3.1%2CAndroid;
     * returns null if UTF-8 encoding fails.
     */
    static public String appendAppMarker(StringBuilder url, String appVersion) {
        String versionName = appVersion + ",Android";

        url.append(appendToUrl(url.toString()));

        url.append("app=");
        try {
            url.append(URLEncoder.encode(versionName, "UTF-8"));
        } catch(UnsupportedEncodingException e) {
            IndeedLogger.error(TAG, "Error encoding url", e);
            return null;
        }
        return url.toString();
    }

    static private String appendToUrl(String url) {
        // '?' starts the query when the URL has none yet; otherwise '&' joins another parameter.
        return (url.indexOf("?") == -1) ? "?" : "&";
    }

    public static int getSDKVersion() {
        // Build.VERSION.SDK is a string, so it is parsed into the API level number.
        return Integer.parseInt(Build.VERSION.SDK);
    }

    public static String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Null until some other code stores a "deviceId" value in the preferences file.
        String deviceId = prefs.getString("deviceId", null);
        return deviceId;
    }

    public static String getVersion(Context context) {
        // Returned when the package lookup fails.
        String appVersion = "1.0";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            IndeedLogger.error(TAG, e.getMessage());
        }
        return appVersion;
    }

    /**
     * Calls setDomStorageEnabled(true) by reflection so the code still runs on WebSettings classes
     * that lack the method; that case is only logged at info level, while a failing or
     * inaccessible call is logged as an error. Nothing is thrown to the caller.
     */
    public static void attemptToEnableDomStorage(WebSettings webSettings) {
        try {
            Class[] setDomStorageEnabledSignature = {boolean.class};
            Method setDomStorageEnabled = webSettings.getClass().getMethod("setDomStorageEnabled", setDomStorageEnabledSignature);

            setDomStorageEnabled.invoke(webSettings, true);
        } catch (NoSuchMethodException e) {
            // dom storage is not available on this sdk version
            IndeedLogger.info(TAG, "Dom storage not available.");
        } catch (InvocationTargetException e) {
            IndeedLogger.error(TAG, e.toString());
        } catch (IllegalAccessException e) {
            IndeedLogger.error(TAG, e.toString());
        }
    }

    /**
     * The app's settings for its web views: JavaScript, DOM storage and wide viewports.
     */
    public static void configureDefaultWebSettings(WebSettings webSettings) {
        webSettings.setJavaScriptEnabled(true);
        attemptToEnableDomStorage(webSettings);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
    }

    /**
     * Creates (or empties) the file with the given name in the app's private resume folder
     * (files/resume, shared through the FileProvider).
     */
    public static File createBlankFileInSandbox(Context context, String filename) throws IOException {
        File dir = new File(context.getFilesDir(), "resume");
        dir.mkdirs();
        File file = new File(dir, filename);
        // Opening and closing an output stream creates the file or truncates an existing one to
        // zero bytes; if the folder could not be made, this throws FileNotFoundException, an
        // IOException.
        new java.io.FileOutputStream(file).close();
        return file;
    }

    /**
     * Empties a folder on external storage and creates a fresh PDF file in it, returning null when
     * the name is rejected or creation fails.
     */
    public static File prepareDirectory(String filename) {
        File dir = new File(Environment.getExternalStorageDirectory(), "/Indeed/");

        dir.mkdirs();

        // Each file already in the folder is deleted, so only the newly prepared resume remains;
        // listFiles gives null if the folder cannot be listed.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }

        // Null becomes "Resume.pdf"; any other name gets ".pdf" unless it already ends with it.
        if (filename != null) {
            if (!filename.endsWith(".pdf")) {
                filename += ".pdf";
            }
        }
        else {
            filename = "Resume.pdf";
        }

        // keep only the value after the first '='
        filename = filename.substring(filename.indexOf("=") + 1);

        // The '=' cut runs after the suffix is added; with no '=', indexOf gives -1 and the whole
        // name is kept, while "file=cv" becomes "cv.pdf".
        File resume = new File(Environment.getExternalStorageDirectory(), "/Indeed/" + filename);

        try {
            // Comparing canonical paths rejects names that resolve outside the folder, such as
            // "../x.pdf"; the trailing separator stops a sibling folder whose name merely starts
            // with the same text from passing as a prefix.
            String dirPath = dir.getCanonicalPath() + File.separator;
            if (!resume.getCanonicalPath().startsWith(dirPath)) {
                IndeedLogger.error(TAG, "Invalid resume file name " + filename);
                return null;
            }
            // createNewFile returns false rather than throwing if the file already exists.
            resume.createNewFile();
        } catch (IOException e) {
            IndeedLogger.error(TAG, e.toString(), e);
            resume = null;
        }

        return resume;
    }

    /**
     * Stores the url from which the external Javascript is loaded.
     */
    public static void setExternalJsUrl(Context context, String newUrl) {
        IndeedLogger.debug(TAG, "Setting external js url to " + newUrl);

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(EXTERNAL_JS_PARAM_NAME, newUrl);
        editor.commit();
    }

    /**
     * Returns the stored URL, or, when none or an empty one is stored, the mobile homepage with
     * scheme plus "app/external.js"; that default is rebuilt on each call and never saved.
     */
    public static String getExternalJsUrl(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String result = prefs.getString(EXTERNAL_JS_PARAM_NAME, null);
        if (TextUtils.isEmpty(result)) {
            HomepagePrefs homepagePrefs = new HomepagePrefs(context);
            String externalJsUrl = homepagePrefs.getMobileHomepageWithScheme() + DEFAULT_EXTERNAL_JS_URL;
            result = externalJsUrl;
        }
        return result;
    }
}
