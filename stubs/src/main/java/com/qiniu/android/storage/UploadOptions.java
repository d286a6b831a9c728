// Stand-in for the Qiniu Android SDK 7.x (com.qiniu.android.storage): per-upload options (extra parameters,
// mime type, progress). The app passes none. See UploadManager.
package com.qiniu.android.storage;

public final class UploadOptions {
}
