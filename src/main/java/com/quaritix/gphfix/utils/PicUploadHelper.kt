/*
 * Uploads a list of local images to Qiniu storage. upload first fetches an upload token from the
 * server using the account token and checks the response code. On success it hands off to
 * uploadToQiniu, which uploads one image at a time and moves to the next only after the previous
 * one succeeds. Uploaded keys are collected by index and passed to the listener once every image
 * is done, while an upload failure reports false through the same listener. A waiting layer is
 * shown at the start and dismissed on completion or on upload failure.
 */
package com.quaritix.gphfix.utils

import android.content.Context
import android.util.Log
import com.quaritix.gphfix.loge
import com.quaritix.gphfix.login.AccountHelper
import com.quaritix.gphfix.model.GetQnTokenBean
import com.quaritix.reslib.R
import com.quaritix.reslib.data.HttpUtil
import com.quaritix.reslib.data.api.IResponseAPI
import com.quaritix.reslib.data.api.REQUEST_HOST
import com.quaritix.reslib.data.api.cacheAPI
import com.quaritix.reslib.data.api.onRequestFailedLoading
import com.quaritix.reslib.data.model.ResponseModel
import com.quaritix.reslib.utils.NetworkHelper
import com.quaritix.reslib.utils.WaitingLayerUtils
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.qiniu.android.common.FixedZone
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.UploadManager

object PicUploadHelper {

    /**
     * The listener receives success, a message and the uploaded keys in list order. An empty list
     * returns early without calling the listener or showing the waiting layer.
     */
    fun upload(context: Context, imgPath: ArrayList<String>, uploadListener: (Boolean, String, Array<String>) -> Unit) {

        if (imgPath.isEmpty()) {
            loge("请选择图片后上传！")
            return
        }

        WaitingLayerUtils.waitingShow(context)

        val api = object : IResponseAPI {
            override fun obtainContext(): Context? {
                return context
            }

            override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
                uploadListener.invoke(false, msg ?: "上传失败，请重试", arrayOf())
                WaitingLayerUtils.waitingDismiss()
            }
        }

        // fetch the Qiniu upload token, then upload the images one by one
        val url = "/qiNiu/getToken"
        val isLoading = false
        val apiContext = api.obtainContext() ?: return
        val params = RequestParams()
        params.put("token", AccountHelper.getToken(context))
        HttpUtil.get(REQUEST_HOST + url, params, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, content: String?) {
                super.onSuccess(statusCode, content)
                if (content.isNullOrEmpty()) {
                    api.onRequestFailedLoading(url, apiContext.getString(R.string.str_data_null), isLoading)
                    return
                }
                Log.e(url, content)
                cacheAPI(url, content)
                // A body that is not JSON (an error page) parses to no model: the data error below.
                val model = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                // This is lazy so the token bean is parsed only when the uploadToQiniu call reads
                // it, after every code check below has passed.
                val bean by lazy { Gson().fromJson(content, GetQnTokenBean::class.java) }
                if (model == null) {
                    api.onRequestFailedLoading(url, apiContext.getString(R.string.str_data_error) + content, isLoading)
                    return
                }
                // A 401 code reports the server message with its code and then calls onTokenLose.
                // The upload is not started.
                if (model.code == 401) {
                    if (api.obtainContext() == null) {
                        return
                    }
                    api.onRequestFailedLoading(url, model.msg, isLoading, model.code)
                    api.onTokenLose()
                    return
                }
                if (model.code == 500) {
                    if (api.obtainContext() == null) {
                        return
                    }
                    if (isLoading) {
                        WaitingLayerUtils.waitingDismiss()
                    }
                    api.on500Error(url, model.msg, -1)
                    return
                }
                // Any non-zero code other than 401 and 500 is reported as a failure carrying the
                // server's message and code.
                if (model.code != 0) {
                    api.onRequestFailedLoading(url, model.msg, isLoading, model.code)
                    return
                }
                if (api.obtainContext() == null) {
                    return
                }
                if (isLoading) {
                    WaitingLayerUtils.waitingDismiss()
                }
                // This starts the chain at index 0 with one empty slot per image. Each successful
                // upload fills its slot.
                uploadToQiniu(bean.data.token, AccountHelper.getPhone(context), Array(imgPath.size) { "" }, imgPath, 0, uploadListener)
            }

            override fun onFailure(error: Throwable, content: String?) {
                super.onFailure(error, content)
                Log.e("onFailure", content ?: "")
                if (!NetworkHelper.isNetworkAvailable(apiContext)) {
                    api.onRequestFailedLoading(url, apiContext.getString(R.string.str_no_network), isLoading)
                    return
                }
                api.onRequestFailedLoading(url, apiContext.getString(R.string.str_server_no_response), isLoading)
            }
        })
    }

    /**
     * index counts the images already uploaded, so index equal to imgPath.size means every slot of
     * urls is filled. For two images the calls run with index 0, then 1, then 2, and the last call
     * reports success.
     */
    private fun uploadToQiniu(token: String, phone: String, urls: Array<String>, imgPath: ArrayList<String>, index: Int,
                              listener: (Boolean, String, Array<String>) -> Unit) {
        if (index == imgPath.size) {
            WaitingLayerUtils.waitingDismiss()
            listener.invoke(true, "上传成功", urls)
            return
        }
        loge("这次上传的图片地址：${imgPath[index]}")
        //config
        val config = Configuration.Builder()
                .chunkSize(512 * 1024)    // 分片上传时，每片的大小
                .putThreshhold(1024 * 1024)   // 启用分片上传阀值
                .connectTimeout(10)           // 链接超时，单位秒
                .useHttps(true)               // 是否使用https上传域名
                .responseTimeout(60)          // 服务器响应超时，单位秒
                .recorder(null)           // recorder分片上传时，已上传片记录器
                .zone(FixedZone.zone0)        // 设置区域，指定不同区域的上传域名、备用域名、备用IP。
                .build()
        // A new manager is built for each image, with a 1 MB threshold for chunked upload and 512
        // KB chunks.
        val uploadManager = UploadManager(config)

        //url
        val url = "STORE/certification/${StringBuffer(phone).reverse()}${System.currentTimeMillis()}.jpg"

        // The key is the reversed phone number followed by the current milliseconds. For example,
        // phone 123 at time 1000 gives STORE/certification/3211000.jpg. On success the key is
        // stored at this index and the next image starts. On failure the chain stops and the
        // listener gets false with the keys gathered so far, leaving the later slots empty.
        uploadManager.put(imgPath[index], url, token, { key, info, response ->
            if (info.isOK) {
                urls[index] = url
                uploadToQiniu(token, phone, urls, imgPath, index + 1, listener)
            } else {
                listener.invoke(false, "上传失败，请重试", urls)
                val error: String = info.error
                loge(error)
                WaitingLayerUtils.waitingDismiss()
            }
        }, null)

    }
}
