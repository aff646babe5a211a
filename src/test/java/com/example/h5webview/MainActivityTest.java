/*
 * Drives MainActivity under Robolectric with a local MockWebServer answering every HTTP host, and
 * checks the start page and its bridge, the permission request, the bridge's save, download, call
 * and scan actions, the update dialog, and the password-guarded exit. Each test starts the
 * activity through launch, which first queues a reply for the update check that the activity sends
 * while starting. Asynchronous results are waited for with await, which keeps running the main
 * looper. The JavaScript bridge registered as idtApp is called directly with JSON strings, as a
 * page would call it.
 */
package com.example.h5webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.h5webview.widget.MyDialog;
import com.king.app.updater.service.DownloadService;
import com.king.zxing.CameraScan;
import com.king.zxing.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.Permission;
import java.util.function.Supplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Fixed payload that the save and download tests write and then compare byte for byte with the
     * files on disk.
     */
    private static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0);
    /**
     * JUnit makes a new test instance for each test, so each test gets its own server and its own
     * reply queue.
     */
    private final MockWebServer server = new MockWebServer();
    private MainActivity activity;
    private ShadowWebView page;
    private InJavaScriptLocalObj bridge;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getPort.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // These JVM proxy properties make the default proxy selector send plain HTTP requests for
        // any host to the mock server, so the app's update host is answered locally and request
        // lines carry the full URL.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stopServer() throws Exception {
        // Clearing proxyHost alone turns the proxy off, since proxyPort is not read without it.
        System.clearProperty("http.proxyHost");
        server.shutdown();
    }

    private ShadowActivity launch() throws Exception {
        // A 404 reply makes the update check fail, so no update dialog gets in the way of the
        // test.
        return launch(new MockResponse().setResponseCode(404));
    }

    // The update host goes to the local server through the JVM's proxy settings
    private ShadowActivity launch(MockResponse updateReply) throws Exception {
        // Queued before setup because the activity sends the update check while it starts.
        server.enqueue(updateReply);
        // A known ANDROID_ID lets the request line be checked for unique_id=id1.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "id1");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // takeRequest waits for the check to arrive, so the line is checked only after the
        // activity has sent it; the absolute URL is there because the request went through the
        // proxy.
        assertTrue(server.takeRequest().getRequestLine().startsWith("GET http://app.updates.example/mobile/getUpdateInfo/?unique_id=id1&"));
        page = shadowOf(activity.main_webView);
        // The bridge is looked up under idtApp, the name the page uses.
        bridge = (InJavaScriptLocalObj) page.getJavascriptInterface("idtApp");
        return shadowOf(activity);
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, such as toasts and JavaScript calls queued
        // from other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> T await(Supplier<T> value) throws Exception {
        // Polls up to 300 times with 10 ms sleeps, about 3 s in all, running the main looper each
        // round. If the value never appears, null is returned, which the tests use to assert that
        // nothing was shown.
        for (int i = 0; i < 300 && value.get() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        return value.get();
    }

    // Start

    @Test
    public void showsThePageWithTheBridge() throws Exception {
        launch();
        String start = page.getLastLoadedUrl();
        // The start URL must match the fixed host, port and path, with a numeric t parameter.
        assertTrue(start.matches("http://203\\.0\\.113\\.10:18070/idtApp/djcph5\\?t=\\d+"));
        // A URL on the start page's server is loaded in the WebView and one on another host is
        // not, so the last loaded URL stays start + "1".
        page.getWebViewClient().shouldOverrideUrlLoading(activity.main_webView, start + "1");
        page.getWebViewClient().shouldOverrideUrlLoading(activity.main_webView, "http://example.com/");
        assertEquals(start + "1", page.getLastLoadedUrl());
        assertTrue(activity.main_webView.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge);
    }

    @Test
    public void asksThePermissionsAndOpensSettingsWhenNeverAllowed() throws Exception {
        ShadowActivity shadow = launch();
        Intent request = shadow.getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        // All three permissions must be asked for in one request, in this order.
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE}, names);
        // -1 is PackageManager.PERMISSION_DENIED for each permission; after three denials the app
        // must send the user to its settings page.
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{-1, -1, -1}));
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page targets the app's own package.
        assertEquals("package:com.example.h5webview", settings.getDataString());
    }

    // The page's bridge

    private static File file(String folder, String name) {
        return new File(Environment.getExternalStoragePublicDirectory(folder), name);
    }

    @Test
    public void savesADataUrlImageInPicturesAndNothingWithoutUrl() throws Exception {
        launch();
        // A request without url must do nothing: no toast and, as checked below, no b.png.
        bridge.downLoadFile("{\"name\":\"b.png\"}");
        assertNull(ShadowToast.getTextOfLatestToast());
        // The data URL is decoded and written at once on this thread, so no waiting is needed; the
        // folder part x/ of the name is dropped and the file is saved as a.png.
        bridge.downLoadFile("{\"url\":\"data:image/png;base64," + Base64.encodeToString(PNG, 0) + "\",\"name\":\"x/a.png\"}");
        assertArrayEquals(PNG, Files.readAllBytes(file(Environment.DIRECTORY_PICTURES, "a.png").toPath()));
        assertFalse(file(Environment.DIRECTORY_PICTURES, "b.png").exists());
    }

    @Test
    public void downloadsAServedFileInDownload() throws Exception {
        launch();
        server.enqueue(new MockResponse().setBody(new Buffer().write(PNG)));
        // size is sent as a string in the JSON.
        bridge.downLoadFile("{\"url\":\"" + server.url("/f.bin") + "\",\"name\":\"f.bin\",\"size\":\"" + PNG.length + "\"}");
        // The download runs on an OkHttp thread, so the test waits for the completion toast before
        // it reads the file.
        assertEquals("下载完成: " + file(Environment.DIRECTORY_DOWNLOADS, "f.bin"), await(ShadowToast::getTextOfLatestToast));
        assertArrayEquals(PNG, Files.readAllBytes(file(Environment.DIRECTORY_DOWNLOADS, "f.bin").toPath()));
    }

    @Test
    public void callsOrDialsTheNumber() throws Exception {
        ShadowActivity shadow = launch();
        bridge.callPhone("{\"type\":\"CALL\",\"number\":\"10086\"}");
        Intent call = shadow.getNextStartedActivity();
        // Action and data are joined so that one assertion checks both.
        assertEquals(Intent.ACTION_CALL + " tel:10086", call.getAction() + " " + call.getDataString());
        bridge.callPhone("{\"type\":\"DIAL\",\"number\":\"10010\"}");
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:10010", dial.getAction() + " " + dial.getDataString());
    }

    private JSONObject scan(String result) {
        bridge.scanQRCode("{}");
        // The scan must start CaptureActivity for a result with request code 1; the class name and
        // the code are joined into one string.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName() + 1, request.intent.getComponent().getClassName() + request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(CameraScan.SCAN_RESULT, result));
        // The reply to the page is posted to the main looper, so it runs only after idling.
        idle();
        String js = page.getLastEvaluatedJavascript();
        // Strips the onNativeResult( prefix and the closing parenthesis, leaving the JSON message,
        // whose type must be scanQRCode.
        JSONObject message = JSON.parseObject(js.substring("onNativeResult(".length(), js.length() - 1));
        assertEquals("scanQRCode", message.getString("type"));
        return message.getJSONObject("data");
    }

    @Test
    public void scanResultReachesThePage() throws Exception {
        launch();
        // A scan text that is JSON reaches the page as an object, and plain text reaches it as a
        // string.
        assertEquals(1, scan("{\"a\":1}").getJSONObject("result").getIntValue("a"));
        assertEquals("hello", scan("hello").getString("result"));
    }

    // The update check

    private Dialog launchWithUpdateReply(MockResponse reply) throws Exception {
        launch(reply);
        // Gives null if no dialog appears within await's roughly 3 s.
        return await(ShadowDialog::getLatestDialog);
    }

    private static MockResponse reply(boolean isUpdate, String apkUrl) {
        // Update reply in the shape the app reads: updateInfo says whether to update and where the
        // APK is, and noticeInfo fills the dialog's title and content.
        return new MockResponse().setBody("{\"data\":{\"updateInfo\":{\"isUpdate\":" + isUpdate + ",\"isApk\":true,\"apkUrl\":\""
                + apkUrl + "\"},\"noticeInfo\":{\"title\":\"新版本\",\"content\":\"修复问题\"}}}");
    }

    @Test
    public void updateDialogDownloadsTheApk() throws Exception {
        byte[] apk = "PK-apk-bytes".getBytes();
        Dialog dialog = launchWithUpdateReply(reply(true, server.url("/app.apk").toString()));
        assertEquals("新版本", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("修复问题", ((TextView) dialog.findViewById(R.id.tvContent)).getText().toString());

        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's bindService connects to the binder registered for a component, so a
        // created DownloadService's binder is registered here for the updater to bind to.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
        // Confirming starts the APK download from the mock server.
        dialog.findViewById(R.id.btnConfirm).performClick();
        assertEquals("下载完成", await(ShadowToast::getTextOfLatestToast));
        // Dialog 0 is the update dialog and dialog 1 is the download progress, which must end at
        // 100.
        ProgressBar progress = ShadowDialog.getShownDialogs().get(1).findViewById(R.id.progressBar);
        assertEquals(100, progress.getProgress());
        // The next started activity carries a URI to the downloaded APK, which is read back to
        // compare its bytes.
        try (InputStream in = app.getContentResolver().openInputStream(shadowOf(app).getNextStartedActivity().getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    @Test
    public void noUpdateOrAFailedCheckShowsNothing() throws Exception {
        // Neither isUpdate false nor a 500 reply may show a dialog, and each check waits out the
        // full await timeout.
        assertNull(launchWithUpdateReply(reply(false, "")));
        assertNull(launchWithUpdateReply(new MockResponse().setResponseCode(500)));
        assertFalse(activity.isFinishing());
    }

    // Leaving: back asks, and only the admin password leaves

    private AlertDialog pressBack() throws Exception {
        // Drops the permission request intent that launch left queued, so later checks see only
        // activities started after back.
        launch().getNextStartedActivity();
        activity.onBackPressed();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("请确认是否退出程序 !", shadowOf(question).getMessage().toString());
        assertFalse(activity.isFinishing());
        return question;
    }

    /**
     * Confirming the question opens the password dialog, a MyDialog; the password goes into
     * edt_pwd and tv_sure submits it.
     */
    private Dialog enter(AlertDialog question, String password) {
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_pwd)).setText(password);
        dialog.findViewById(R.id.tv_sure).performClick();
        return dialog;
    }

    @Test
    public void backAsksAndCancelLeavesAllAsItWas() throws Exception {
        AlertDialog question = pressBack();
        // Cancelling must close the question, keep the activity and start nothing.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(question.isShowing() || activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aWrongPasswordToastsAndStays() throws Exception {
        AlertDialog question = pressBack();
        // An empty password is refused with a toast, and 1234 is refused too, making two toasts in
        // all.
        assertTrue(enter(question, "") instanceof MyDialog);
        assertEquals("密码错误，请联系管理员 !", ShadowToast.getTextOfLatestToast());
        enter(question, "1234");
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theAdminPasswordGoesHomeAndExits() throws Exception {
        AlertDialog question = pressBack();
        // Turns System.exit into a SecurityException so the JVM keeps running and the exit status
        // can be checked; the empty checkPermission allows everything else, including the later
        // removal of this manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // 2021 is the password that is accepted.
            enter(question, "2021");
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removed in finally so that later tests and the runner do not run under this manager.
            System.setSecurityManager(null);
        }
        // Before exiting, the app starts the home screen as a new task, with no other flags.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
    }
}
