// Stand-in for Tencent TUIKit 4.x PopMenuAction (see com.tencent.qcloud.tim.uikit.TUIKit). Java, as the app
// null-checks the listener getter and then calls it (a Kotlin var would not smart-cast).
package com.tencent.qcloud.tim.uikit.component.action;

public class PopMenuAction {
    private String actionName;
    private PopActionClickListener actionClickListener;

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public PopActionClickListener getActionClickListener() {
        return actionClickListener;
    }

    public void setActionClickListener(PopActionClickListener actionClickListener) {
        this.actionClickListener = actionClickListener;
    }
}
