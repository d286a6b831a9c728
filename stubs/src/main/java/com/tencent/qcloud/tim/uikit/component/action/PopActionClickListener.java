// Stand-in for Tencent TUIKit 4.x pop-menu callback (see com.tencent.qcloud.tim.uikit.TUIKit).
package com.tencent.qcloud.tim.uikit.component.action;

public interface PopActionClickListener {
    void onActionClick(int position, Object data);
}
