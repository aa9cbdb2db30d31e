/*
 * Builds a user agent: "Tauri" alone, or "Tauri/a/b" for parts a and b.
 */
package com.melririo.dictator.mobile;

import android.text.TextUtils;

public final class Logger {
    public static final class Companion {
        public static String userAgent(String... parts) {
            return parts.length == 0 ? "Tauri" : "Tauri/" + TextUtils.join("/", parts);
        }
    }

}
