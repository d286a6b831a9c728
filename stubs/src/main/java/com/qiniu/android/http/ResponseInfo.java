// Stand-in for the Qiniu Android SDK 7.x (com.qiniu.android.http): the outcome of an upload. See UploadManager.
package com.qiniu.android.http;

public final class ResponseInfo {

    public static final int OK = 200;
    /** The file is missing or unreadable. */
    public static final int INVALID_FILE = -3;
    /** No key or token, or a key leading out of the store. */
    public static final int INVALID_ARGUMENT = -4;

    public final int statusCode;
    /** Why the upload failed; null when it succeeded. */
    public final String error;

    public ResponseInfo(int statusCode, String error) {
        this.statusCode = statusCode;
        this.error = error;
    }

    public boolean isOK() {
        return statusCode == OK && error == null;
    }

    @Override
    public String toString() {
        return "ResponseInfo{statusCode=" + statusCode + ", error=" + error + "}";
    }
}
