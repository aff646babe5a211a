/*
 * Hosts the web page in a MyWebView, exposes InJavaScriptLocalObj to its scripts as idtApp, asks
 * for runtime permissions and checks for an app update at launch. The update path runs from
 * doCheckAPPUpdate through customDialog and updateDialog to the AppUpdater callbacks, which share
 * tvProgress, progressBar and the single toast. Scan results started by the bridge come back
 * through onActivityResult and are forwarded to the page as JSON. Pressing back never leaves
 * directly: it opens a confirm dialog and then a password dialog that ends the process.
 */
package com.example.h5webview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.h5webview.net.INetCallback;
import com.example.h5webview.net.OKHttpNetManager;
import com.example.h5webview.utils.AppUtils;
import com.example.h5webview.utils.DeviceIdUtil;
import com.example.h5webview.widget.MyDialog;
import com.example.h5webview.widget.MyWebView;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.king.app.dialog.AppDialog;
import com.king.app.updater.AppUpdater;
import com.king.app.updater.UpdateConfig;
import com.king.app.updater.callback.UpdateCallback;
import com.king.app.updater.http.OkHttpManager;
import com.king.zxing.CameraScan;

import java.io.File;
import java.util.Date;
import java.util.List;

@SuppressLint({"JavascriptInterface", "WrongViewCast"})
public class MainActivity extends AppCompatActivity {

    AlertDialog normalDialog;

    // Requested together by doPermissions at every onCreate.
    private static String[] permissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CALL_PHONE
    };

    MyWebView main_webView;

    // Set in initParams. web_url decides which links stay inside the view, and the other four go
    // into the update-check query.
    String web_url, apkVersion, type, unique_id, packageName;

    private AppUpdater mAppUpdater;

    //UI
    private TextView tvProgress;
    // Null until onDownloading inflates the progress dialog, so updateProgress does nothing before
    // then.
    private ProgressBar progressBar;
    // Created lazily by showToast and reused, so a new message replaces the text instead of
    // queueing another toast.
    private Toast toast;
    private final Object mLock = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        doPermissions();
        // Must run before initWebView, which loads web_url, and before doCheckAPPUpdate, which
        // puts unique_id, apkVersion, packageName and type into its URL.
        this.initParams();
        main_webView = this.findViewById(R.id.main_webView);
        initWebView();
        findViewById(R.id.btn_cs).setOnClickListener(v -> {
        });
        //checkAppUpdate
        doCheckAPPUpdate(this);
    }

    public void initParams() {
        // The current millisecond time in t makes each launch request a different URL.
        web_url = "http://203.0.113.10:18070/idtApp/djcph5?t=" + new Date().getTime();
        type = "dev";//设备类型
        unique_id = DeviceIdUtil.getDeviceId(this);//设备ID
        packageName = AppUtils.getAppPackageName(this);//应用包名
        apkVersion = AppUtils.getAppVersion(this, packageName);//app版本号
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void initWebView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.getWindow().setStatusBarColor(Color.WHITE);
        }
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        main_webView.getSettings().setJavaScriptEnabled(true);
        // JavaScript is enabled first so the page can call the bridge methods as
        // idtApp.downLoadFile, idtApp.callPhone and idtApp.scanQRCode.
        main_webView.addJavascriptInterface(new InJavaScriptLocalObj(this, main_webView), "idtApp");

        // Zoom support is off even though built-in controls are on, so pinch zoom is not
        // available.
        main_webView.getSettings().setSupportZoom(false);
        main_webView.getSettings().setBuiltInZoomControls(true);
        main_webView.getSettings().setDomStorageEnabled(true);
        main_webView.requestFocus();
        main_webView.getSettings().setUseWideViewPort(true);
        main_webView.getSettings().setLoadWithOverviewMode(true);
        //这句是加载网页
        main_webView.openUrl(web_url);
        //setMyWebViewClientEvent
        main_webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            // Only URLs whose host and port match web_url are loaded in this view. Returning true
            // for every URL means all others are dropped. Schemes without an authority, such as
            // tel:, give null, which never matches, so those links do nothing.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (Uri.parse(web_url).getAuthority().equals(Uri.parse(url).getAuthority())) {
                    view.loadUrl(url);
                }
                return true;
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }
        });
        // Returning false leaves long presses to the default WebView handling.
        main_webView.setOnLongClickListener(view -> false);
    }

    private void doPermissions() {
        // Grants need no action. When a permission is denied with never set, the user is sent to
        // the app's permission settings page.
        XXPermissions.with(this)
                .permission(permissions)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        if (never) {
                            XXPermissions.startPermissionActivity(MainActivity.this, permissions);
                        }
                    }
                });
    }

    // Shown on every back press. Confirm opens the password dialog, and cancel just closes this
    // one.
    private void showNormalDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setIcon(null);
        builder.setTitle("温馨提示");
        builder.setMessage("请确认是否退出程序 !");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showPasswordDialog();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    // The dialog is dismissed before the check, so a wrong entry closes it and shows a toast. The
    // user must press back again to retry.
    private void showPasswordDialog() {
        LayoutInflater inflater = getLayoutInflater();
        //自定义Dialog布局
        final View dialogView = inflater.inflate(R.layout.dialog_layout, null);
        //自定义Dialog
        final MyDialog dialog = new MyDialog(this, 0, 0, dialogView, R.style.DialogTheme);
        final EditText edtPwd = dialogView.findViewById(R.id.edt_pwd);
        TextView tvSure = dialogView.findViewById(R.id.tv_sure);
        tvSure.setOnClickListener(view -> {
            dialog.dismiss();
            // On a match, newer systems bring up the home screen and then call System.exit(0).
            // Versions at or below ECLAIR_MR1 use restartPackage instead.
            if ("2021".equals(edtPwd.getText().toString())) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
                    Intent home = new Intent(Intent.ACTION_MAIN);
                    home.addCategory(Intent.CATEGORY_HOME);
                    home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(home);
                    System.exit(0);
                } else {
                    ActivityManager am = (ActivityManager) super.getSystemService(Context.ACTIVITY_SERVICE);
                    am.restartPackage(getPackageName());
                }
            } else {
                Toast.makeText(MainActivity.this, "密码错误，请联系管理员 !", Toast.LENGTH_SHORT).show();
            }
        });
        // Being cancelable lets back or an outside tap close the dialog without exiting.
        dialog.setCancelable(true);
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        showNormalDialog();
    }

    // Below KITKAT only the navigation bar is hidden. From KITKAT on, hide-navigation,
    // immersive-sticky and fullscreen flags are combined, so swiping shows the bars only for a
    // moment. The else-if test is always true when reached.
    protected void hideBottomUIMenu() {
        //隐藏虚拟按键，并且全屏
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one used by InJavaScriptLocalObj.scanQRCode; cancelled scans and
        // other requests are ignored.
        if (resultCode == RESULT_OK && data != null && requestCode == 1) {
            String result = CameraScan.parseScanResult(data);
            Log.e("TAG", result);
            JSONObject msg = new JSONObject();
            msg.put("type", "scanQRCode");
            JSONObject messageObject = new JSONObject();
            // Scanned text that parses as JSON is nested as a value. For example, {"a":1} gives
            // {"type":"scanQRCode","data":{"result":{"a":1}}}. Text that fails to parse is sent as
            // a plain string.
            try {
                messageObject.put("result", JSON.parse(result));
            } catch (Exception e) {
                messageObject.put("result", result);
            }
            msg.put("data", messageObject);
            // Passes the serialized message to the page under the name onNativeResult.
            main_webView.requestJson("onNativeResult", JSON.toJSONString(msg));
        }
    }

    private void doCheckAPPUpdate(Context context) {
        // hotterNumber is always sent as 0 and sysName as android.
        String latestVersionUrl = "http://app.updates.example/mobile/getUpdateInfo/?unique_id=" +
                unique_id + "&apkVersion=" + apkVersion + "&packageName=" + packageName + "&hotterNumber=0&sysName=android&type=" + type;
        Log.e("TAG", latestVersionUrl);
        // A failed request is ignored, so the app keeps running without an update prompt.
        new OKHttpNetManager().get(latestVersionUrl, new INetCallback() {
            @Override
            public void onSuccess(String res) {
                Log.e("TAG", res);
                JSONObject jsonObject = JSON.parseObject(res);
                JSONObject data = jsonObject.getJSONObject("data");
                JSONObject updateInfo = data.getJSONObject("updateInfo");
                JSONObject noticeInfo = data.getJSONObject("noticeInfo");
                // The dialog appears only when updateInfo exists and both isUpdate and isApk are
                // true. Its title and content come from noticeInfo, which is read only inside this
                // branch.
                if (updateInfo != null && updateInfo.getBoolean("isUpdate") && updateInfo.getBoolean("isApk")) {
                    //更新版本
                    String title = noticeInfo.getString("title");
                    String content = noticeInfo.getString("content");
                    String apkUrl = updateInfo.getString("apkUrl");
                    customDialog(title, content, apkUrl);
                }
                Log.e("TAG", JSON.toJSONString(updateInfo));
                Log.e("TAG", JSON.toJSONString(noticeInfo));
            }

            @Override
            public void onFailed(Throwable throwable) {
            }
        }, this);
    }

    // Builds the update notice dialog shown through AppDialog's shared instance.
    public void customDialog(String title, String content, String apkUrl) {
        //自定义view
        View customView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_custom, null);
        TextView mTitle = customView.findViewById(R.id.tvTitle);
        mTitle.setText(title);
        TextView mContent = customView.findViewById(R.id.tvContent);
        mContent.setText(content);

        View btnCancel = customView.findViewById(R.id.btnCancel);
        // The cancel button is hidden, so the only way to act on the dialog is confirm, which
        // starts the download.
        btnCancel.setVisibility(View.GONE);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppDialog.INSTANCE.dismissDialog();
            }
        });
        customView.findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the download first, then dismisses the notice dialog through AppDialog.
                updateDialog(apkUrl);
                AppDialog.INSTANCE.dismissDialog();
            }
        });
        AppDialog.INSTANCE.showDialog(getContext(), customView);
    }

    public void updateDialog(String apkUrl) {
        // Sends the APK URL with a fixed token header. The callbacks below drive the progress
        // dialog and toasts.
        UpdateConfig sUpdateConfig = new UpdateConfig();
        sUpdateConfig.setUrl(apkUrl);
        sUpdateConfig.addHeader("token", "xxxxxx");
        mAppUpdater = new AppUpdater(getContext(), sUpdateConfig).setHttpManager(OkHttpManager.getInstance()).setUpdateCallback(new UpdateCallback() {
            @Override
            public void onDownloading(boolean isDownloading) {
                // isDownloading true means a download is already running, so the user only gets a
                // toast. Otherwise a non-cancelable progress dialog is shown and its views are
                // kept for updateProgress.
                if (isDownloading) {
                    showToast("已经在下载中,请勿重复下载。");
                } else {
                    View customView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_progress, null);
                    tvProgress = customView.findViewById(R.id.tvProgress);
                    progressBar = customView.findViewById(R.id.progressBar);
                    AppDialog.INSTANCE.showDialog(getContext(), customView, false);
                }
            }

            @Override
            public void onStart(String url) {
                // A progress of 0 shows the start text instead of a percentage.
                updateProgress(0, 100);
            }

            @Override
            public void onProgress(long progress, long total, boolean isChange) {
                // Redraws only when isChange is set, which avoids redundant text and bar updates.
                if (isChange) {
                    updateProgress(progress, total);
                }
            }

            @Override
            public void onFinish(File file) {
                // Finish, error and cancel all close the progress dialog and report the outcome in
                // a toast.
                AppDialog.INSTANCE.dismissDialog();
                showToast("下载完成");
            }

            @Override
            public void onError(Exception e) {
                AppDialog.INSTANCE.dismissDialog();
                showToast("下载失败");
            }

            @Override
            public void onCancel() {
                AppDialog.INSTANCE.dismissDialog();
                showToast("取消下载");
            }
        });
        mAppUpdater.start();
    }

    private void updateProgress(long progress, long total) {
        if (tvProgress != null && progressBar != null) {
            if (progress > 0) {
                // Float division gives a percentage. For example, 512 of 2048 gives 0.25 * 100 =
                // 25, shown as the progress text plus 25%.
                int p = (int) (progress * 1.0f / total * 100);
                tvProgress.setText(getString(R.string.app_updater_progress_notification_content) + p + "%");
                progressBar.setProgress(p);
            } else {
                tvProgress.setText(getString(R.string.app_updater_start_notification_content));
            }
        }
    }

    public void showToast(String text) {
        // Double-checked creation under mLock yields one Toast instance. Later calls only change
        // its text and show it again.
        if (toast == null) {
            synchronized (mLock) {
                if (toast == null) {
                    toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
                }
            }
        }

        toast.setText(text);
        toast.show();
    }

    // Returns the activity itself, used to inflate views and show dialogs.
    public Context getContext() {
        return this;
    }
}
