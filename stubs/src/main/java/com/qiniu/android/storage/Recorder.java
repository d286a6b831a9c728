// Stand-in for the Qiniu Android SDK 7.x (com.qiniu.android.storage): the keeper of a chunked upload's progress,
// which lets the cloud SDK resume it. The local store (see UploadManager) copies at once and needs none.
package com.qiniu.android.storage;

public interface Recorder {
}
