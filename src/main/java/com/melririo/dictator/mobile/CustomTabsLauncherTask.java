/*
 * Runs one of two UI actions for MainActivity: kind 0 passes a CookieManager to
 * MainActivity.configureCookies, and any other kind opens a Uri in a Custom Tab. The Custom Tab
 * intent is built by hand from the extras a Custom Tabs browser reads: visible title, session,
 * instant apps, share state and an Accept-Language header. It is started from the activity, and on
 * newer platforms with options that withhold the app's identity.
 */
package com.melririo.dictator.mobile;

import android.app.ActivityOptions;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;

import java.util.Locale;

public final class CustomTabsLauncherTask implements Runnable {
   public final int kind;
   public final MainActivity activity;
   public final Object payload;

   public CustomTabsLauncherTask(MainActivity activity, Object payload, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.payload = payload;
   }

   @Override
   public final void run() {
      Object payload = this.payload;
      MainActivity activity = this.activity;
      switch(this.kind) {
      case 0:
         MainActivity.configureCookies(activity, (CookieManager)payload);
         return;
      default:
         // Opens the URI in a Custom Tab
         Uri uri = (Uri)payload;
         Intent intent = new Intent(Intent.ACTION_VIEW);
         intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
         // A freshly created intent never has this extra, so a null session binder is always
         // added; the extra's presence is what makes a browser treat the intent as a Custom Tab.
         if (!intent.hasExtra("android.support.customtabs.extra.SESSION")) {
            Bundle session = new Bundle();
            session.putBinder("android.support.customtabs.extra.SESSION", null);
            intent.putExtras(session);
         }

         intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
         intent.putExtras(new Bundle());
         intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 0);
         // The default locale's tag, for example en-US, is added only when the headers bundle has
         // no Accept-Language yet.
         String locale = Locale.getDefault().toLanguageTag();
         if (!TextUtils.isEmpty(locale)) {
            Bundle headers;
            if (intent.hasExtra("com.android.browser.headers")) {
               headers = intent.getBundleExtra("com.android.browser.headers");
            } else {
               headers = new Bundle();
            }

            if (!headers.containsKey("Accept-Language")) {
               headers.putString("Accept-Language", locale);
               intent.putExtra("com.android.browser.headers", headers);
            }
         }

         ActivityOptions options;
         // From Android 14, share identity is turned off explicitly; older versions start the
         // activity without options.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            options = ActivityOptions.makeBasic();
            options.setShareIdentityEnabled(false);
         } else {
            options = null;
         }

         Bundle optionsBundle = options != null ? options.toBundle() : null;
         intent.setData(uri);
         activity.startActivity(intent, optionsBundle);
      }
   }
}
