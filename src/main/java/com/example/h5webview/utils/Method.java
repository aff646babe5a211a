/*
 * Carries out page requests on the device: saving a data-URL image to the public Pictures folder,
 * downloading a URL into public Downloads, and starting a call or the dialer. Both file paths go
 * through publicFile, and results are reported by toasts posted to the UI thread.
 */
package com.example.h5webview.utils;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.widget.Toast;

import com.example.h5webview.net.OKHttpNetManager;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

public class Method {
    /**
     * Decodes what follows the first comma, e.g. "data:image/png;base64,AAA" gives "AAA"; with no
     * comma, indexOf is -1, so the whole string is decoded. A bad payload or a write error only
     * shows a toast.
     */
    public static void saveBase64ToLocal(Activity activity, String dataUrl, String name) {
        File file = publicFile(Environment.DIRECTORY_PICTURES, name);
        try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
            sink.write(Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT));
        } catch (IOException | IllegalArgumentException e) {
            toast(activity, "图片保存失败");
            return;
        }
        // Scanning only after a successful write adds the file to the media store.
        MediaScannerConnection.scanFile(activity, new String[]{file.getPath()}, null, null);
        toast(activity, "图片已保存: " + file.getPath());
    }

    public static void downloadFile(Activity activity, String url, long size, String name) {
        File file = publicFile(Environment.DIRECTORY_DOWNLOADS, name);
        OKHttpNetManager.client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                toast(activity, "下载失败");
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        throw new IOException("HTTP " + r.code());
                    }
                    // The body streams to disk without being held in memory; any failure goes to
                    // onFailure, which shows a toast and skips the success toast.
                    try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                        sink.writeAll(r.body().source());
                    }
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                toast(activity, "下载完成: " + file.getPath());
            }
        });
    }

    public static void callPhone(Activity activity, boolean isCall, String number) {
        // ACTION_CALL places the call at once and needs CALL_PHONE; ACTION_DIAL only opens the
        // dialer with the number filled in.
        activity.startActivity(new Intent(isCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    private static File publicFile(String folder, String name) {
        File dir = Environment.getExternalStoragePublicDirectory(folder);
        dir.mkdirs();
        // Only the last path segment of name is kept, e.g. "x/a.png" becomes Pictures/a.png.
        return new File(dir, new File(name).getName());
    }

    private static void toast(Activity activity, String text) {
        // runOnUiThread lets the OkHttp callback threads show toasts.
        activity.runOnUiThread(() -> Toast.makeText(activity, text, Toast.LENGTH_SHORT).show());
    }
}
