package com.melririo.dictator.mobile;

import android.content.Context;

import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.Intrinsics;

public final class PermissionHelper {
    
    /**
     * True only if every check returns 0. An empty array returns true without checking context.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            Intrinsics.checkNotNull(context);
            if (ContextCompat.checkSelfPermission(context, permission) != 0) {
                return false;
            }
        }
        return true;
    }
}
