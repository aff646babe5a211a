/*
 * Runs a GET on one shared OkHttp client off the main thread and reports the result to an
 * INetCallback on the main thread, through a Handler built on the given context's main looper.
 */
package com.example.h5webview.net;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OKHttpNetManager {
    public static final OkHttpClient client = new OkHttpClient();

    public void get(String url, INetCallback callback, Context context) {
        Handler main = new Handler(context.getMainLooper());
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> callback.onFailed(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is read here on OkHttp's thread, before the response is closed, and
                // only the finished string is posted.
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        throw new IOException("HTTP " + r.code());
                    }
                    String body = r.body().string();
                    main.post(() -> callback.onSuccess(body));
                } catch (IOException e) {
                    // Non-2xx replies such as HTTP 404, and body read errors, reuse onFailure, so
                    // callers always get onFailed on the main thread.
                    onFailure(call, e);
                }
            }
        });
    }
}
