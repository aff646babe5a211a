/*
 * Bridges calls from the page's JavaScript to native actions. Each @JavascriptInterface method
 * takes a JSON string, reads its fields, and passes them to the Method helpers or starts the QR
 * scanner. Every method catches its own exceptions, so bad input only prints a stack trace and the
 * page gets no reply.
 */
package com.example.h5webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.example.h5webview.utils.Method;
import com.example.h5webview.widget.MyWebView;
import com.king.zxing.CaptureActivity;

import org.json.JSONObject;

//@JavascriptInterface仍然必不可少，否则无法调用该函数
public class InJavaScriptLocalObj {
    MyWebView main_webView;
    Activity mActivity;
    Context mContext;

    /**
     * Keeps the activity for helper calls and for starting activities. main_webView and mContext
     * are stored but no method here reads them.
     */
    public InJavaScriptLocalObj(Activity activity, MyWebView main_webView) {
        this.mActivity = activity;
        this.main_webView = main_webView;
        this.mContext = activity.getBaseContext();
    }

    @JavascriptInterface
    public void downLoadFile(String params) {
        try {
            Log.e("InJavaScriptLocalObj", params);
            JSONObject paramsJson = new JSONObject(params);
            String url = paramsJson.getString("url");
            String name = paramsJson.getString("name");
            // A data:image URL carries the image inline, so it is saved from Base64 and needs no
            // size. Any other URL must also supply a numeric size, or getString or parseLong
            // throws and nothing is downloaded.
            if (url.startsWith("data:image")) {
                Method.saveBase64ToLocal(mActivity, url, name);
            } else {
                String size = paramsJson.getString("size");
                Method.downloadFile(mActivity, url, Long.parseLong(size), name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void callPhone(String params) {
        try {
            Log.e("InJavaScriptLocalObj", params);
            JSONObject paramsJson = new JSONObject(params);
            String tag = paramsJson.getString("type");
            String number = paramsJson.getString("number");
            // Only the exact value CALL gives true; any other type, even lowercase call, passes
            // false.
            boolean isCall = tag.equals("CALL");
            Method.callPhone(mActivity, isCall, number);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void scanQRCode(String params) {
        try {
            Log.e("InJavaScriptLocalObj", params);
            // Request code 1 must match the check in MainActivity.onActivityResult, which sends
            // the scan result back to the page.
            mActivity.startActivityForResult(new Intent(mActivity, CaptureActivity.class), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
