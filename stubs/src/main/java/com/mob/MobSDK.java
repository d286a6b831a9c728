// Stand-in for MobSDK 3.x (com.mob.MobSDK), under the ShareSDK stand-in (cn.sharesdk.framework): the share service
// is a host that is not rebuilt here. init records the app's context and keys.
package com.mob;

import android.content.Context;

public class MobSDK {
    private static Context sContext;
    private static String sAppKey;
    private static String sAppSecret;

    public static void init(Context context, String appKey, String appSecret) {
        sContext = context.getApplicationContext();
        sAppKey = appKey;
        sAppSecret = appSecret;
    }
}
