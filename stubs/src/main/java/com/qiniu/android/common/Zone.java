// Stand-in for the Qiniu Android SDK 7.x (com.qiniu.android.common): the region uploads go to. See UploadManager.
package com.qiniu.android.common;

public abstract class Zone {
}
