/*
 * WebView that loads URLs and lets native code call functions in the page's JavaScript.
 */
package com.example.h5webview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MyWebView extends WebView {

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void openUrl(String url) {
        loadUrl(url);
    }

    /** Calls the page's JavaScript function with the JSON as its argument, on the UI thread. */
    public void requestJson(String function, String json) {
        // json is inserted unquoted as a JavaScript expression, so ("onNativeResult", "{"a":1}")
        // runs onNativeResult({"a":1}). Posting lets callers on any thread use this method, and
        // the script's result is ignored.
        post(() -> evaluateJavascript(function + "(" + json + ")", null));
    }
}
