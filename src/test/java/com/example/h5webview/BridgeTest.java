package com.example.h5webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.king.zxing.CameraScan;
import com.king.zxing.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** The page's calls through the idtApp bridge that MainActivity registers. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0);
    private MainActivity activity;
    private ShadowWebView page;
    private InJavaScriptLocalObj bridge;

    @Before
    public void start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = shadowOf(activity.main_webView);
        bridge = (InJavaScriptLocalObj) page.getJavascriptInterface("idtApp");
    }

    static String awaitToast() throws InterruptedException {
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private static File file(String folder, String name) {
        return new File(Environment.getExternalStoragePublicDirectory(folder), name);
    }

    @Test
    public void savesADataUrlImageInPictures() throws Exception {
        bridge.downLoadFile("{\"url\":\"data:image/png;base64," + Base64.encodeToString(PNG, 0) + "\",\"name\":\"a.png\"}");
        assertArrayEquals(PNG, Files.readAllBytes(file(Environment.DIRECTORY_PICTURES, "a.png").toPath()));
    }

    @Test
    public void downloadsAServedFileInDownload() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(PNG)));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        bridge.downLoadFile("{\"url\":\"" + server.url("/f.bin") + "\",\"name\":\"f.bin\",\"size\":\"" + PNG.length + "\"}");
        assertEquals("下载完成: " + file(Environment.DIRECTORY_DOWNLOADS, "f.bin"), awaitToast());
        assertArrayEquals(PNG, Files.readAllBytes(file(Environment.DIRECTORY_DOWNLOADS, "f.bin").toPath()));
        server.shutdown();
    }

    @Test
    public void callsOrDialsTheNumber() {
        bridge.callPhone("{\"type\":\"CALL\",\"number\":\"10086\"}");
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:10086", call.getAction() + " " + call.getDataString());
        bridge.callPhone("{\"type\":\"DIAL\",\"number\":\"10010\"}");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:10010", dial.getAction() + " " + dial.getDataString());
    }

    @Test
    public void scanResultReachesThePage() {
        assertEquals(1, JSON.parseObject(scan("{\"a\":1}")).getJSONObject("result").getIntValue("a"));
        assertEquals("hello", JSON.parseObject(scan("hello")).getString("result"));
    }

    private String scan(String result) {
        bridge.scanQRCode("{}");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(1, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(CameraScan.SCAN_RESULT, result));
        shadowOf(Looper.getMainLooper()).idle();
        String js = page.getLastEvaluatedJavascript();
        JSONObject message = JSON.parseObject(js.substring("onNativeResult(".length(), js.length() - 1));
        assertEquals("scanQRCode", message.getString("type"));
        return message.getString("data");
    }

    @Test
    public void paramsWithoutUrlChangeNothing() {
        bridge.downLoadFile("{\"name\":\"b.png\"}");
        assertFalse(file(Environment.DIRECTORY_PICTURES, "b.png").exists());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
