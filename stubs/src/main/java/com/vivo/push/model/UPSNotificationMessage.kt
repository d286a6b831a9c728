// Stand-in for the vivo push SDK's notification message (see com.vivo.push.PushClient).
package com.vivo.push.model

class UPSNotificationMessage(val title: String?, val content: String?) {
    override fun toString() = "UPSNotificationMessage{title=$title, content=$content}"
}
