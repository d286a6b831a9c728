/*
 * Handles broadcasts from the cn.jpush push SDK, and acts only when AccountHelper reports a
 * logged-in user. Each intent action is matched in one `when`. Most actions are only logged, while
 * message and notification arrivals parse the EXTRA JSON and persist its clickType and clickUrl
 * through SharedPreferencesUtils. On a notification tap the same parsing runs first; then the
 * stored pair is read back and decides which screen to start. Any exception in this chain is
 * caught and printed in onReceive, so a malformed broadcast is dropped instead of escaping the
 * receiver.
 */
package com.quaritix.gphfix.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log

import com.quaritix.gphfix.login.AccountHelper
import com.quaritix.gphfix.main.bill.detail.BillDetailActivity
import com.quaritix.gphfix.main.home.HomeFragment
import com.quaritix.gphfix.main.mine.notify.NotifyActivity
import com.quaritix.reslib.utils.SharedPreferencesUtils

import org.json.JSONException
import org.json.JSONObject

class NotifyReceiver : BroadcastReceiver() {
    /**
     * Last clickType parsed from an EXTRA JSON, assigned only in processCustomMessage; routing on
     * a tap reads the persisted preference copy, not this field.
     */
    private var clickType: String? = null
    private var clickUrl: String? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            if (intent != null && context != null) {
                // With no logged-in user every action is ignored, including registration and
                // connection changes.
                if (AccountHelper.isLogin(context)) {
                    val bundle = intent.extras
                    // A broadcast without extras fails the !! here and goes straight to the catch
                    // below, before any action is handled.
                    Log.d(TAG, "[NotifyReceiver] onReceive - " + intent.action + ", extras: " + printBundle(bundle!!))
                    when {
                        //获取 Registration Id
                        "cn.jpush.android.intent.REGISTRATION" == intent.action -> {
                            val regId = bundle.getString("cn.jpush.android.REGISTRATION_ID")
                            Log.d(TAG, "[NotifyReceiver] 接收Registration Id : " + regId!!)
                        }

                        //接受消息
                        "cn.jpush.android.intent.MESSAGE_RECEIVED" == intent.action -> {
                            Log.d(TAG, "[NotifyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE")!!)
                            processCustomMessage(context, bundle)
                        }

                        //推送通知
                        "cn.jpush.android.intent.NOTIFICATION_RECEIVED" == intent.action -> {
                            Log.d(TAG, "[NotifyReceiver] 接收到推送下来的通知")
                            // getInt yields 0 if the notification id is absent.
                            val notifactionId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID")
                            // Saves this notification's clickType and clickUrl.
                            processCustomMessage(context, bundle)
                            Log.d(TAG, "[NotifyReceiver] 接收到推送下来的通知的ID: $notifactionId")
                        }

                        //点击通知跳转页面
                        "cn.jpush.android.intent.NOTIFICATION_OPENED" == intent.action -> {
                            Log.d(TAG, "[NotifyReceiver] 用户点击打开了通知")
                            // The opened notification's own EXTRA gives its clickType and clickUrl.
                            // Empty or unknown types fall through the `when` and open nothing.
                            processCustomMessage(context, bundle)
                            // Reads back what processCustomMessage stored under the same keys. If
                            // that parse failed or EXTRA was empty, the values left by an earlier
                            // message are used instead.
                            var sClickType = SharedPreferencesUtils.getParam(context, "ClickType", "")!!.toString()
                            var sClickUrl = SharedPreferencesUtils.getParam(context, "ClickUrl", "")!!.toString()
                            Log.d(TAG, "[NotifyReceiver] ClickType=$sClickType    ClickUrl=$sClickUrl")
                            when (sClickType) {
                                //通知页面
                                "0" -> {
                                    var intent = Intent(context, NotifyActivity::class.java)
                                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from
                                    // a receiver's non-Activity context; CLEAR_TOP removes
                                    // activities above an existing instance in its task.
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    context.startActivity(intent)
                                }

                                //账单详情
                                "4" -> {
                                    var intent = Intent(context, BillDetailActivity::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    // For this type clickUrl carries the bill id, e.g. EXTRA
                                    // {"clickType":"4","clickUrl":"88"} opens BillDetailActivity
                                    // with billId "88".
                                    intent.putExtra("billId", sClickUrl)
                                    context.startActivity(intent)
                                }

                                //账单详情
                                "12" -> {
                                    // Same target as type "4", but the home page is refreshed
                                    // first when a HomeFragment instance is set; a null INSTANCE
                                    // only skips the refresh.
                                    HomeFragment.INSTANCE?.refreshPage()
                                    var intent = Intent(context, BillDetailActivity::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    intent.putExtra("billId", sClickUrl)
                                    context.startActivity(intent)
                                }
                            }
                        }

                        "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK" == intent.action -> {
                            Log.d(TAG, "[NotifyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA")!!)
                        }

                        //在线连接状态
                        "cn.jpush.android.intent.CONNECTION" == intent.action -> {
                            // Defaults to false when the extra is missing.
                            val connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false)
                            Log.w(TAG, "[NotifyReceiver]" + intent.action + " connected state change to " + connected)
                        }
                        else -> Log.d(TAG, "[NotifyReceiver] Unhandled intent - " + intent.action!!)
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception is printed and the broadcast is otherwise dropped, including the null
            // assertions on missing extras above.
            e.printStackTrace()
        }
    }

    /**
     * Builds a multi-line log string with one "key:..., value:..." line per bundle entry, reading
     * the id as Int and the connection flag as Boolean. EXTRA is expanded into one line per JSON
     * key, so {"clickType":"4","clickUrl":"88"} gives "value: [clickType - 4]" and "value:
     * [clickUrl - 88]". An empty EXTRA is skipped, and invalid JSON adds no line for that key.
     */
    private fun printBundle(bundle: Bundle): String {
        val sb = StringBuilder()
        for (key in bundle.keySet()) {
            when (key) {
                "cn.jpush.android.NOTIFICATION_ID" -> sb.append("\nkey:$key, value:" + bundle.getInt(key))
                "cn.jpush.android.CONNECTION_CHANGE" -> sb.append("\nkey:$key, value:" + bundle.getBoolean(key))
                "cn.jpush.android.EXTRA" -> {
                    if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                        Log.i(TAG, "This message has no Extra data")
                        continue
                    }
                    try {
                        val json = JSONObject(bundle.getString("cn.jpush.android.EXTRA"))
                        val it = json.keys()
                        while (it.hasNext()) {
                            val myKey = it.next()
                            sb.append("\nkey:" + key + ", value: [" + myKey + " - " + json.optString(myKey) + "]")
                        }
                    } catch (e: JSONException) {
                        Log.e(TAG, "Get message extra JSON error!")
                    }

                }
                else -> sb.append("\nkey:$key, value:" + bundle.get(key))
            }
        }
        return sb.toString()
    }

    private fun processCustomMessage(context: Context, bundle: Bundle) {
        val resultStr = bundle.getString("cn.jpush.android.EXTRA")
        // A missing EXTRA fails this !! and throws up to onReceive's catch, so nothing is stored.
        Log.e("EXTRA_EXTRA", resultStr!!)
        // An empty EXTRA leaves the stored pair unchanged.
        if (resultStr.length != 0) {
            try {
                val result = JSONObject(resultStr)
                // optString gives "" for a missing key, so an EXTRA without clickType stores an
                // empty type.
                clickType = result.optString("clickType")
                clickUrl = result.optString("clickUrl")
                SharedPreferencesUtils.setParam(context, "ClickType", clickType)
                SharedPreferencesUtils.setParam(context, "ClickUrl", clickUrl)
            } catch (e: JSONException) {
                // The JSONObject constructor throws before any assignment, so on invalid JSON the
                // preferences keep their previous values.
                e.printStackTrace()
            }
        }
    }

    companion object {
        private val TAG = "JIGUANG-Notify"
    }
}
