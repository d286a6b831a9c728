// Stand-in for the Qiniu Android SDK 7.x (com.qiniu.android.common): a named region. See UploadManager.
package com.qiniu.android.common;

public final class FixedZone extends Zone {

    /** East China. */
    public static final FixedZone zone0 = new FixedZone("z0");

    private final String region;

    public FixedZone(String region) {
        this.region = region;
    }

    @Override
    public String toString() {
        return region;
    }
}
