// Stand-in for Tencent TUIKit 4.x configs (see com.tencent.qcloud.tim.uikit.TUIKit): held, nothing more to do here.
package com.tencent.qcloud.tim.uikit.config

import com.tencent.imsdk.TIMSdkConfig

class TUIKitConfigs {
    var sdkConfig: TIMSdkConfig? = null
    var customFaceConfig: CustomFaceConfig? = null
    var generalConfig: GeneralConfig? = null
}

class CustomFaceConfig

class GeneralConfig
