/*
 * Keeps the push token from the phone maker's push service in one process-wide instance and hands
 * it to the Tencent IM SDK. setThirdPushToken must run before setPushTokenToTIM, which pairs the
 * stored token with the certificate id for the device brand. The upload result is only logged.
 */
package com.quaritix.gphfix.receiver;

import android.text.TextUtils;
import android.util.Log;

import com.quaritix.gphfix.im.PrivateConstants;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMOfflinePushToken;
import com.tencent.imsdk.utils.IMFunc;

/**
 * 厂商推送的token：各厂商注册后存入，再连同该厂商的推送证书ID交给腾讯IM用于离线推送
 */
public class ThirdPushTokenMgr {
    private static final String TAG = "ThirdPushTokenMgr";
    private static final ThirdPushTokenMgr INSTANCE = new ThirdPushTokenMgr();

    private String mThirdPushToken;

    public static ThirdPushTokenMgr getInstance() {
        return INSTANCE;
    }

    public String getThirdPushToken() {
        return mThirdPushToken;
    }

    public void setThirdPushToken(String token) {
        mThirdPushToken = token;
    }

    public void setPushTokenToTIM() {
        // Nothing is sent until a non-empty token has been stored.
        if (TextUtils.isEmpty(mThirdPushToken)) return;
        long bussId;
        // Brand checks run in the order Xiaomi, Huawei, Vivo; any other brand, not only Meizu,
        // gets the Meizu id.
        if (IMFunc.isBrandXiaoMi()) {
            bussId = PrivateConstants.INSTANCE.getXM_PUSH_BUZID();
        } else if (IMFunc.isBrandHuawei()) {
            bussId = PrivateConstants.INSTANCE.getHW_PUSH_BUZID();
        } else if (IMFunc.isBrandVivo()) {
            bussId = PrivateConstants.INSTANCE.getVIVO_PUSH_BUZID();
        } else {
            bussId = PrivateConstants.INSTANCE.getMZ_PUSH_BUZID();
        }
        // The callback only logs, so a failed upload is not retried here.
        TIMManager.getInstance().setOfflinePushToken(new TIMOfflinePushToken(bussId, mThirdPushToken), new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                Log.e(TAG, "setOfflinePushToken failed " + code + " " + desc);
            }

            @Override
            public void onSuccess() {
                Log.i(TAG, "setOfflinePushToken success");
            }
        });
    }
}
