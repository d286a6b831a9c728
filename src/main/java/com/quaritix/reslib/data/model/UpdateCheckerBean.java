/*
 * Response holder for the version check: a code, a message and a data block with the version,
 * state, download link and force-update flag.
 */
package com.quaritix.reslib.data.model;

/**
 * 版本检查（/installversion/getAndroidVersion）
 */
public class UpdateCheckerBean {
    private int code;
    private String msg;
    private Data data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        /**
         * The version is held as a string, not a number.
         */
        private String vesionCode;
        private String state;
        private String downloadUrl;
        // 0：可以不更新，其它或空：强制更新
        private Integer forceUpdate;

        public String getVesionCode() {
            return vesionCode;
        }

        public String getState() {
            return state;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        /**
         * May return null, and unboxing a null straight into an int throws, so check for null
         * first.
         */
        public Integer getForceUpdate() {
            return forceUpdate;
        }
    }
}
