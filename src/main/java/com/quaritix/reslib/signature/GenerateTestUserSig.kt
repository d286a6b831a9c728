/*
 * Turns a user id into a signature string in one pass. The signed text and the JSON carry the same
 * id, app id, time and expire values, so the receiver can rebuild the signed text from the JSON
 * and check the HMAC. Each call reads the clock, so calls made in different seconds give different
 * output.
 */
package com.quaritix.reslib.signature

import android.util.Base64
import org.json.JSONObject
import java.util.zip.Deflater
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * 在客户端算腾讯云 IM 的 UserSig（服务器没给时用，仅供调试）：
 * HMAC-SHA256 签名，连同各字段写成 JSON，zlib 压缩后做 URL 安全的 base64
 */
object GenerateTestUserSig {

    /**
     * 腾讯云 IM 的 SDKAppID，与 BaseApplication 里 TIMSdkConfig 的一致
     */
    const val SDKAPPID = 0L

    /**
     * 签名密钥：项目里没有配置
     */
    const val SECRETKEY = ""

    /**
     * 签名有效期（秒）：7 天
     */
    const val EXPIRETIME = 604800L

    fun genTestUserSig(userId: String): String {
        val sdkAppId = SDKAPPID
        val key = SECRETKEY
        val expire = EXPIRETIME
        // Seconds since the epoch. The same value goes into both the signed text and the JSON
        // field.
        val time = System.currentTimeMillis() / 1000
        // Field order, the labels and the trailing newline are all part of what is signed, so
        // changing any of them changes the signature.
        val content = "TLS.identifier:$userId\nTLS.sdkappid:$sdkAppId\nTLS.time:$time\nTLS.expire:$expire\n"
        val mac = Mac.getInstance("HmacSHA256")
        // HMAC 把短密钥补零到一块长，空密钥即全零块；SecretKeySpec 不收空数组，所以给一个零字节
        mac.init(SecretKeySpec(if (key.isEmpty()) ByteArray(1) else key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val sig = Base64.encodeToString(mac.doFinal(content.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)

        val json = JSONObject()
        json.put("TLS.ver", "2.0")
        json.put("TLS.identifier", userId)
        json.put("TLS.sdkappid", sdkAppId)
        json.put("TLS.expire", expire)
        json.put("TLS.time", time)
        json.put("TLS.sig", sig)

        // A Deflater with default settings writes a zlib stream. The loop drains it in 2048-byte
        // chunks until finished() holds, so output longer than the buffer still comes out whole.
        val deflater = Deflater()
        deflater.setInput(json.toString().toByteArray(Charsets.UTF_8))
        deflater.finish()
        val buffer = ByteArray(2048)
        val compressed = java.io.ByteArrayOutputStream()
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer))
        }
        // end() frees the native memory the Deflater holds. The Deflater cannot be used after
        // this.
        deflater.end()
        // After standard base64, '+', '/' and '=' are swapped for '*', '-' and '_', so the result
        // contains none of those three characters.
        return Base64.encodeToString(compressed.toByteArray(), Base64.NO_WRAP)
            .replace('+', '*').replace('/', '-').replace('=', '_')
    }
}
