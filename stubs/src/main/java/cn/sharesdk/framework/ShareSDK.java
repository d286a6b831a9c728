// Stand-in for ShareSDK 3.x (cn.sharesdk.framework): the share service and the WeChat/QQ apps are hosts that are
// not rebuilt here. A platform is configured by setPlatformDevInfo; a share answers its listener (see Platform).
package cn.sharesdk.framework;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {
    private static final HashMap<String, HashMap<String, Object>> sDevInfo = new HashMap<>();

    /** What the platforms' apps took, in order (the hosts' side, for tests): platform name and params. */
    public static final List<Pair<String, Platform.ShareParams>> SHARED = new ArrayList<>();

    public static void setPlatformDevInfo(String platformName, HashMap<String, Object> devInfo) {
        sDevInfo.put(platformName, new HashMap<>(devInfo));
    }

    static HashMap<String, Object> getDevInfo(String platformName) {
        return sDevInfo.get(platformName);
    }

    /** The platform of that name, or null for a name this SDK does not have. */
    public static Platform getPlatform(String platformName) {
        if (Wechat.NAME.equals(platformName)) return new Wechat();
        if (WechatMoments.NAME.equals(platformName)) return new WechatMoments();
        if (QQ.NAME.equals(platformName)) return new QQ();
        if (QZone.NAME.equals(platformName)) return new QZone();
        return null;
    }
}
