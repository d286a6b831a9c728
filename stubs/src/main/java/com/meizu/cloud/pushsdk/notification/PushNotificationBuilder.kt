// Stand-in for the Meizu push SDK's PushNotificationBuilder (see com.meizu.cloud.pushsdk.MzPushMessageReceiver).
package com.meizu.cloud.pushsdk.notification

class PushNotificationBuilder
