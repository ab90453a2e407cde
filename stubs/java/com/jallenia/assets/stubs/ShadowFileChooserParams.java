/*
 * Stand-in for WebChromeClient.FileChooserParams.parseResult, which Robolectric cannot run for
 * want of a WebView provider: the chosen document's Uri on RESULT_OK, null otherwise.
 */
package com.jallenia.assets.stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
        return new Uri[]{data.getData()};
    }
}
