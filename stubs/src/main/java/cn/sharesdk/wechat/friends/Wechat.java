// Stand-in for ShareSDK's WeChat platform (see cn.sharesdk.framework.ShareSDK): a share needs the web page type with
// a web page's title and url (the one share type the app sends to WeChat).
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {
    public static final String NAME = "Wechat";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected String checkParams(ShareParams sp) {
        if (sp.getShareType() != SHARE_WEBPAGE) {
            return "share type " + sp.getShareType() + " is not supported";
        }
        return isEmpty(sp.getTitle()) || isEmpty(sp.getUrl()) ? "title or url is empty" : null;
    }
}
