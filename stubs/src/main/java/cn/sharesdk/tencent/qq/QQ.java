// Stand-in for ShareSDK's QQ platform (see cn.sharesdk.framework.ShareSDK): a share needs a title and its link (titleUrl).
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {
    public static final String NAME = "QQ";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected String checkParams(ShareParams sp) {
        return isEmpty(sp.getTitle()) || isEmpty(sp.getTitleUrl()) ? "title or titleUrl is empty" : null;
    }
}
