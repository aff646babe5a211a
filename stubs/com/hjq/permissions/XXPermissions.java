/* Stand-in for the XXPermissions library, which no reachable registry serves: the members this app
 * calls, doing the work through Android's own permission API. */
package com.hjq.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public final class XXPermissions {
    private final Activity activity;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String... permissions) {
        this.permissions.addAll(Arrays.asList(permissions));
        return this;
    }

    public void request(OnPermissionCallback callback) {
        RequestFragment fragment = new RequestFragment();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PERMISSION_GRANTED) {
                fragment.missing.add(permission);
            }
        }
        fragment.callback = callback;
        if (fragment.missing.isEmpty()) {
            callback.onGranted(permissions, true);
        } else {
            activity.getFragmentManager().beginTransaction().add(fragment, null).commitAllowingStateLoss();
        }
    }

    /**
     * The permission list is ignored and the app's details settings page is always opened, whereas
     * the XXPermissions library picks the settings page from the permissions given, which matters
     * for special permissions.
     */
    public static void startPermissionActivity(Activity activity, List<String> permissions) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }

    public static final class RequestFragment extends Fragment {
        final List<String> missing = new ArrayList<>();
        OnPermissionCallback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestPermissions(missing.toArray(new String[0]), 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            List<String> granted = new ArrayList<>(), denied = new ArrayList<>();
            boolean never = false;
            for (int i = 0; i < names.length; i++) {
                (results[i] == PERMISSION_GRANTED ? granted : denied).add(names[i]);
                never |= results[i] != PERMISSION_GRANTED && !shouldShowRequestPermissionRationale(names[i]);
            }
            if (!granted.isEmpty()) {
                callback.onGranted(granted, denied.isEmpty());
            }
            if (!denied.isEmpty()) {
                callback.onDenied(denied, never);
            }
        }
    }
}
