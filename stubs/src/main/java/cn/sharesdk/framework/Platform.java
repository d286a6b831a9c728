// Stand-in for ShareSDK 3.x Platform (see cn.sharesdk.framework.ShareSDK): share() answers the listener on the main
// thread: onComplete when the platform was configured (and not disabled) and the params hold what the platform
// needs for that share (the share then lands in ShareSDK.SHARED), onError otherwise.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import java.util.HashMap;

public abstract class Platform {
    public static final int SHARE_WEBPAGE = 4;
    public static final int ACTION_SHARE = 9;

    private PlatformActionListener listener;

    public abstract String getName();

    /** Why [sp] cannot be shared on this platform, or null when it can. */
    protected abstract String checkParams(ShareParams sp);

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * The real ShareSDK reports here whether the platform's client app is installed. This stub
     * instead checks whether setPlatformDevInfo configured the platform and whether its "Enable"
     * entry is not false, so a missing or null "Enable" counts as valid and no app needs to be
     * present.
     */
    public boolean isClientValid() {
        HashMap<String, Object> devInfo = ShareSDK.getDevInfo(getName());
        return devInfo != null && !Boolean.FALSE.equals(devInfo.get("Enable"));
    }

    public void share(final ShareParams sp) {
        final String error = !isClientValid() ? getName() + " is not configured" : checkParams(sp);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    ShareSDK.SHARED.add(new Pair<>(getName(), sp));
                }
                if (listener == null) {
                    return;
                }
                if (error == null) {
                    listener.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
                } else {
                    listener.onError(Platform.this, ACTION_SHARE, new Throwable(error));
                }
            }
        });
    }

    protected static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }

    public static class ShareParams {
        private String text;
        private String title;
        private String url;
        private String imageUrl;
        private int shareType;
        private String siteUrl;
        private String titleUrl;

        public String getText() { return text; }
        public void setText(String text) { this.text = text; }
        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }
        public String getUrl() { return url; }
        public void setUrl(String url) { this.url = url; }
        public String getImageUrl() { return imageUrl; }
        public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
        public int getShareType() { return shareType; }
        public void setShareType(int shareType) { this.shareType = shareType; }
        public String getSiteUrl() { return siteUrl; }
        public void setSiteUrl(String siteUrl) { this.siteUrl = siteUrl; }
        public String getTitleUrl() { return titleUrl; }
        public void setTitleUrl(String titleUrl) { this.titleUrl = titleUrl; }
    }
}
