// Stand-in for harvie1208 badgelib (com.harvie1208.badgelib), which is not served for this build: keeps the
// launcher icon's badge count in the app's preferences and sends it to launchers that take the common badge
// broadcast (Android itself has no call that sets a count).
package com.harvie1208.badgelib;

import android.content.Context;
import android.content.Intent;

public class BadgeHelper {

    public static final String PREFS = "badge";
    public static final String KEY_COUNT = "count";

    public static void setCount(int count, Context context) {
        if (context == null) {
            return;
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_COUNT, count).apply();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null || launch.getComponent() == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        context.sendBroadcast(intent);
    }
}
