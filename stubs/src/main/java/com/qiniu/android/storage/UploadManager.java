// Stand-in for the Qiniu Android SDK 7.x (com.qiniu.android.storage): the served SDK can only reach Qiniu's
// cloud, so this one stores the file under its key in a local folder, the system property qiniu.local.dir or
// else <java.io.tmpdir>/qiniu (the app's cache folder on a device), and answers on the main thread through the
// UpCompletionHandler as the SDK does: OK with {"key", "hash" (SHA-1 hex)}, or not OK with the error set.
// Like a network upload, it answers no sooner than the millisecond after the call.
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UploadManager {

    public static final String DIR_PROPERTY = "qiniu.local.dir";

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final Configuration config;

    public UploadManager(Configuration config) {
        this.config = config;
    }

    /** The folder the files are stored in. */
    public static File storeDir() {
        String dir = System.getProperty(DIR_PROPERTY);
        return dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "qiniu");
    }

    public void put(final String filePath, final String key, final String token,
                    final UpCompletionHandler completionHandler, UploadOptions options) {
        final long calledAt = System.currentTimeMillis();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                ResponseInfo info;
                JSONObject response = null;
                try {
                    response = store(filePath, key, token);
                    info = new ResponseInfo(ResponseInfo.OK, null);
                } catch (IllegalArgumentException e) {
                    info = new ResponseInfo(ResponseInfo.INVALID_ARGUMENT, e.getMessage());
                } catch (IOException e) {
                    info = new ResponseInfo(ResponseInfo.INVALID_FILE, e.toString());
                }
                while (System.currentTimeMillis() <= calledAt) {
                    Thread.yield();
                }
                final ResponseInfo result = info;
                final JSONObject body = response;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        completionHandler.complete(key, result, body);
                    }
                });
            }
        });
    }

    private JSONObject store(String filePath, String key, String token) throws IOException {
        if (key == null || key.isEmpty() || token == null || token.isEmpty()) {
            throw new IllegalArgumentException("no key or token");
        }
        File source = new File(filePath == null ? "" : filePath);
        if (!source.isFile()) {
            throw new IOException("file not found: " + filePath);
        }
        File dir = storeDir().getCanonicalFile();
        File target = new File(dir, key).getCanonicalFile();
        if (!target.getPath().startsWith(dir.getPath() + File.separator)) {
            throw new IllegalArgumentException("key out of the store: " + key);
        }
        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] buffer = new byte[Math.max(config.chunkSize, 4096)];
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                sha1.update(buffer, 0, n);
                out.write(buffer, 0, n);
            }
        }
        StringBuilder hash = new StringBuilder();
        for (byte b : sha1.digest()) {
            hash.append(String.format("%02x", b));
        }
        try {
            return new JSONObject().put("key", key).put("hash", hash.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
