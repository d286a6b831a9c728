// Stand-in for the Meizu push SDK's MzPushMessage (see com.meizu.cloud.pushsdk.MzPushMessageReceiver).
package com.meizu.cloud.pushsdk.handler

class MzPushMessage(val title: String?, val content: String?) {
    override fun toString() = "MzPushMessage{title=$title, content=$content}"
}
