/*
 * Shows a bottom-anchored dialog that opens driving directions to a given coordinate in one of
 * three map apps. The Builder inflates the layout, wires each map button to the matching launcher
 * method and then dismisses the dialog, and create makes it closable by back press or outside tap.
 * Each launcher asks isAvilible whether the target package is installed. If it is, it fires that
 * app's deep link with latitude placed before longitude. Otherwise it shows a toast and tries to
 * open the store listing.
 */
package com.quaritix.gphfix.widget

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.quaritix.gphfix.R
import java.net.URISyntaxException
import org.jetbrains.anko.sdk27.coroutines.onClick

class MapDialog constructor(context: Context, themeResId: Int = R.style.HintDialog) : Dialog(context, themeResId){


    /**
     * Copies every installed package name into a list, then looks for an exact match; the flag 0
     * requests no extra package details, and a null result from the package manager leaves the
     * list empty so the answer is false.
     */
    private fun isAvilible(context: Context, packageName: String): Boolean {
        //获取packagemanager
        val packageManager = context.getPackageManager()
        //获取所有已安装程序的包信息

        val packageInfos = packageManager.getInstalledPackages(0)
        //用于存储所有已安装程序的包名
        val packageNames = ArrayList<String>()

        //从packageInfos中将包名逐一取出，压入packageNames中
        if (packageInfos != null) {
            for (i in packageInfos.indices) {
                packageNames.add(packageInfos.get(i).packageName)
            }
        }
        //判断packageNames中是否有目标程序的包名，有TRUE，没有FALSE
        return packageNames.contains(packageName)
    }
    /**
     * 调用百度地图客户端
     */
    fun baiduMap(lng: String, lat: String) {
        if (isAvilible(context, "com.baidu.BaiduMap")) {//传入指定应用包名
            val intent = Intent()
            // The method takes lng before lat, but the link puts lat first: baiduMap("116.40",
            // "39.90") yields destination=39.90,116.40.
            intent.data = Uri.parse("baidumap://map/direction?destination=" + lat + "," + lng + "&mode=driving")
            context.startActivity(intent)
        } else {//未安装
            //提示用户下载
            Toast.makeText(context, "您尚未安装百度地图", Toast.LENGTH_LONG).show()
            // The app is not installed, so after the toast the store listing is opened for the
            // user to install it, where a store app is there to open it.
            val uri = Uri.parse("market://details?id=com.baidu.BaiduMap")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // No store app takes market links; the toast above is all the user gets.
                e.printStackTrace()
            }
        }
    }

    /**
     * 调用高德
     */
    fun gaodeMap(lng: String, lat: String) {
        if (isAvilible(context, "com.autonavi.minimap")) {
            var intent = Intent()
            intent.action = "android.intent.action.VIEW"
            intent.addCategory("android.intent.category.DEFAULT")
            intent.`package` = "com.autonavi.minimap"
            try {
                // Intent.getIntent parses the string as an intent URI, and a malformed string
                // throws URISyntaxException, which is caught below so nothing launches.
                // Coordinates are again swapped into lat-first order: gaodeMap("116.40", "39.90")
                // gives dlat=39.90&dlon=116.40.
                intent = Intent.getIntent("amapuri://route/plan/?dlat=" + lat + "&dlon=" + lng + "&d&dev=0&t=0")
                context.startActivity(intent)
            } catch (e: URISyntaxException) {
                e.printStackTrace()
            }
        } else {
            //提示用户下载
            Toast.makeText(context, "您尚未安装高德地图", Toast.LENGTH_LONG).show()
            val uri = Uri.parse("market://details?id=com.autonavi.minimap")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // No store app takes market links; the toast above is all the user gets.
                e.printStackTrace()
            }
        }
    }

    /**
     * 调用腾讯地图
     */
    fun tengxunMap(lng: String, lat: String) {
        if (isAvilible(context, "com.tencent.map")) {
            var intent = Intent()
            intent.action = "android.intent.action.VIEW"
            intent.addCategory("android.intent.category.DEFAULT")
            intent.`package` = "com.tencent.map"
            try {
                // Builds the route-plan link with latitude ahead of longitude in tocoord, and a
                // parse failure is caught below.
                intent = Intent.getIntent("qqmap://map/routeplan?type=drive&tocoord=+ " + lat + ", " + lng + " ")
                context.startActivity(intent)
            } catch (e: URISyntaxException) {
                e.printStackTrace()
            }
        } else {
            //提示用户下载
            Toast.makeText(context, "您尚未安装腾讯地图", Toast.LENGTH_LONG).show()
            val uri = Uri.parse("market://details?id=com.tencent.map")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // No store app takes market links; the toast above is all the user gets.
                e.printStackTrace()
            }
        }
    }


    /**
     * The longitude and latitude given here are captured by the button handlers, so every map
     * choice uses the same coordinate.
     */
    class Builder constructor(context: Context, longitude: String, latitude: String) {

        /**
         * Each Builder makes a single dialog instance, and both create and show hand back or show
         * that same instance.
         */
        private var mDialog: MapDialog = MapDialog(context, R.style.HintDialog)

        private lateinit var mLayout: View

        init {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            mLayout = inflater.inflate(R.layout.dialog_map, null, false)
            mDialog.addContentView(mLayout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

            val cancelBtn2 = mLayout.findViewById<TextView>(R.id.cancel_btn2)
            cancelBtn2.onClick {
                mDialog.dismiss()
            }
            val baiduBtn = mLayout.findViewById<TextView>(R.id.baidu_btn)
            // Each map button runs its launcher first and then dismisses, whether the app opened,
            // the store opened or only a toast appeared.
            baiduBtn.onClick {
                mDialog.baiduMap(longitude, latitude)
                mDialog.dismiss()
            }
            val gaodeBtn = mLayout.findViewById<TextView>(R.id.gaode_btn)
            gaodeBtn.onClick {
                mDialog.gaodeMap(longitude, latitude)
                mDialog.dismiss()
            }
            val tencentBtn = mLayout.findViewById<TextView>(R.id.tencent_btn)
            tencentBtn.onClick {
                mDialog.tengxunMap(longitude, latitude)
                mDialog.dismiss()
            }
        }

        /**
         * Sets the inflated layout as the content and allows cancelling by back press or outside
         * tap. Repeated calls return the same dialog.
         */
        fun create(): MapDialog {
            mDialog.setContentView(mLayout)
            mDialog.setCancelable(true)
            mDialog.setCanceledOnTouchOutside(true)
            return mDialog
        }

        fun show() {
            val dialog = create()
            dialog.show()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.let {
            // Zero decor padding lets the content reach the screen edges instead of keeping the
            // theme's insets.
            it.decorView.setPadding(0, 0, 0, 0)
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            val layoutParams = it.attributes
            // setLayout above made both dimensions match the parent; overriding the height here
            // leaves a window that is full width and only as tall as its content.
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            it.attributes = layoutParams
            // Pins the window to the bottom of the screen, where it sits as a sheet.
            it.setGravity(Gravity.BOTTOM)
        }
    }
}
