/*
 * Thin wrappers over system services and intents: reading the clipboard, opening this app's
 * settings page, opening the dialer and reading the installed version code.
 */
package com.quaritix.gphfix.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object SystemHelper {

    /** 读取剪贴板文本，读后清空；没有文本时为"" */
    fun readClipWithClear(context: Context): String {
        val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Only the first clip item is read, coerced to text.
        val text = manager.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString() ?: ""
        // The clipboard is replaced with an empty plain-text clip only when text was found, so a
        // read that finds nothing leaves the clipboard untouched.
        if (text.isNotEmpty()) manager.setPrimaryClip(ClipData.newPlainText("", ""))
        return text
    }

    /** 打开本应用的详情设置页（权限设置） */
    fun gotoPermissionSettings(context: Context) {
        // The package: Uri points the settings page at this app's own entry.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
        context.startActivity(intent)
    }

    /** 打开拨号界面 */
    fun callPhone(context: Context, number: String) {
        // ACTION_DIAL only fills in the dialer; the user still places the call.
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
    }

    /**
     * Reads the deprecated int versionCode of this app's own package.
     */
    @Suppress("DEPRECATION")
    fun getVersionCode(context: Context): Int =
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode
}
