/*
 * Immutable holder for the metadata that a page returns to a JavaScript call. parseJson builds it
 * from a JSON object with a required url, a required nested meta-tag object and an optional tk.
 * The web view client reads the stop paths and share fields from it.
 */
package com.obmebex.android.jobsearch.webview;

import android.net.Uri;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Metadata parsed from the page's Indeed meta tags.
 */
public class PageMetadata {
    private final Uri uri;

    private final String tk;

    private final String upNavStopPaths;

    // From metatags.
    private final String shareUrl;
    private final String shareMessage;
    private final boolean fancyShare;

    public PageMetadata(Uri uri, String tk, String upNavStopPaths,
                        String shareUrl, String shareMessage, boolean fancyShare) {
        this.uri = uri;
        this.tk = tk;
        this.upNavStopPaths = upNavStopPaths;
        this.shareUrl = shareUrl;
        this.shareMessage = shareMessage;
        this.fancyShare = fancyShare;
    }

    public static PageMetadata parseJson(String result) throws JSONException {
        /*
         * Example response:
         *   {
         *       'tk' : 'abcde',
         *       'url' : 'https://jobs.example/m/',
         *       'indeedMetaTags' : {
         *           'indeed-android-upNavStopPaths': 'path1,path2,path3',
         *           'indeed-share-message': 'Check out this position!',
         *           'indeed-share-url': 'https://jobs.example/viewjob?....'
         *           'indeed-share-type': 'fancy'    // or null or ...
         *       }
         *   }
         */
        JSONObject map = new JSONObject(result);

        // optString returns an empty string rather than null when tk is absent. A missing url or
        // meta-tag object makes getString or getJSONObject throw JSONException, which the caller
        // treats as no metadata.
        String tk = map.optString("tk");
        String url = map.getString("url");
        Uri uri = Uri.parse(url);

        JSONObject indeedMetaTagsJson = map.getJSONObject("indeedMetaTags");
        String upNavStopPaths = null;
        String shareUrl = null;
        String shareMessage = null;
        // Stays true when no share-type tag is present. When one is present, only the exact value
        // "fancy" keeps it true; "plain", for example, makes it false.
        boolean fancyShare = true; // default
        Iterator<String> itr = indeedMetaTagsJson.keys();
        while (itr.hasNext()) {
            String tagId = itr.next();
            // Every tag value is read as a string. Unrecognised tag names are skipped, and a
            // repeated name keeps the last value read.
            String tagContent = indeedMetaTagsJson.getString(tagId);
            if (tagId.equals("indeed-android-upNavStopPaths")) {
                upNavStopPaths = tagContent;
            } else if (tagId.equals("indeed-share-url")) {
                shareUrl = tagContent;
            } else if (tagId.equals("indeed-share-message")) {
                shareMessage = tagContent;
            } else if (tagId.equals("indeed-share-type")) {
                fancyShare = tagContent.equals("fancy");
            }
        }

        return new PageMetadata(uri, tk, upNavStopPaths, shareUrl, shareMessage, fancyShare);
    }

    public Uri getUri() {
        return uri;
    }

    public String getTk() {
        return tk;
    }

    public String getUpNavStopPaths() {
        return upNavStopPaths;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public String getShareMessage() {
        return shareMessage;
    }

    public boolean isFancyShare() {
        return fancyShare;
    }
}
