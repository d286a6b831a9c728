// Stand-in for ShareSDK's WeChat Moments platform (see cn.sharesdk.framework.ShareSDK): the same needs as WeChat.
package cn.sharesdk.wechat.moments;

import cn.sharesdk.wechat.friends.Wechat;

public class WechatMoments extends Wechat {
    public static final String NAME = "WechatMoments";

    @Override
    public String getName() {
        return NAME;
    }
}
