package com.melririo.dictator.mobile;

import android.content.Context;

import checks.Checks;
import permission.Permissions;

public final class PermissionHelper {
    
    /**
     * True only if every check returns 0. An empty array returns true without checking context.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            Checks.checkNotNull(context);
            if (Permissions.check(context, permission) != 0) {
                return false;
            }
        }
        return true;
    }
}
