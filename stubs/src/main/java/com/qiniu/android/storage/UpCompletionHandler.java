// Stand-in for the Qiniu Android SDK 7.x (com.qiniu.android.storage): told the outcome of an upload, on the main
// thread. See UploadManager.
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {
    void complete(String key, ResponseInfo info, JSONObject response);
}
