// Stand-in for ShareSDK's QZone platform (see cn.sharesdk.framework.ShareSDK): the same needs as QQ.
package cn.sharesdk.tencent.qzone;

import cn.sharesdk.tencent.qq.QQ;

public class QZone extends QQ {
    public static final String NAME = "QZone";

    @Override
    public String getName() {
        return NAME;
    }
}
