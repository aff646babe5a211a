/* Stand-in for the XXPermissions library, which no reachable registry serves: the callback it answers. */
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    void onGranted(List<String> permissions, boolean all);

    void onDenied(List<String> permissions, boolean never);
}
