// Stand-in for the Meizu push SDK's status messages (see com.meizu.cloud.pushsdk.MzPushMessageReceiver).
package com.meizu.cloud.pushsdk.platform.message

class PushSwitchStatus

class RegisterStatus(val pushId: String?)

class SubAliasStatus

class SubTagsStatus

class UnRegisterStatus
