// Stand-in for the device's WebView provider (Chromium, absent under Robolectric) where the app needs it:
// FileChooserParams.parseResult reads the files a chooser returned (its data URI, else the URIs of its
// clip), null when it was cancelled or returned nothing.
package com.obmebex.standin.webview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {

    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        if (data.getData() != null) return new Uri[] {data.getData()};
        ClipData clip = data.getClipData();
        if (clip == null || clip.getItemCount() == 0) return null;
        Uri[] uris = new Uri[clip.getItemCount()];
        for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
        return uris;
    }
}
