/*
 * Checks genTestUserSig by undoing its encoding. The string is turned back into Base64 by mapping
 * '*', '-' and '_' to '+', '/' and '='. It is then decoded and inflated with zlib, and the
 * resulting JSON must carry the user id, SDKAPPID and EXPIRETIME. TLS.sig is then recomputed as
 * HMAC-SHA256, with the signing time taken from the JSON itself.
 */
package com.quaritix.reslib.signature

import android.app.Application
import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.zip.Inflater
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GenerateTestUserSigTest {

    @Test
    fun signsTheUserIdWithTheConfiguredAppIdAndKey() {
        val userSig = GenerateTestUserSig.genTestUserSig("master_1")

        val compressed = Base64.decode(userSig.replace('*', '+').replace('-', '/').replace('_', '='), Base64.DEFAULT)
        val inflater = Inflater()
        inflater.setInput(compressed)
        val buffer = ByteArray(4096)
        // A single inflate into 4096 bytes takes the whole JSON only if it fits in that buffer.
        val json = JSONObject(String(buffer, 0, inflater.inflate(buffer)))
        assertEquals("master_1", json.getString("TLS.identifier"))
        assertEquals(GenerateTestUserSig.SDKAPPID, json.getLong("TLS.sdkappid"))
        assertEquals(GenerateTestUserSig.EXPIRETIME, json.getLong("TLS.expire"))

        // HMAC pads a short key with zeros to its 64-byte block
        val key = GenerateTestUserSig.SECRETKEY.toByteArray().copyOf(64)
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        // Field order, the "name:value" form and the newline after every field must all match the
        // signer byte for byte, or the HMAC differs.
        val content = "TLS.identifier:master_1\nTLS.sdkappid:${GenerateTestUserSig.SDKAPPID}\n" +
                "TLS.time:${json.getLong("TLS.time")}\nTLS.expire:${GenerateTestUserSig.EXPIRETIME}\n"
        assertEquals(Base64.encodeToString(mac.doFinal(content.toByteArray()), Base64.NO_WRAP), json.getString("TLS.sig"))
    }
}
