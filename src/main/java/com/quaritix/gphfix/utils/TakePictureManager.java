/*
 * Runs a pick flow on behalf of a fragment. The start methods check permissions, then either open
 * the camera or album at once or request the missing permissions. The host fragment must forward
 * onRequestPermissionsResult and its activity results here so the flow continues. Camera shots go
 * to a file chosen before launch and kept in mCameraFile, while album picks come back as a content
 * Uri. Either source is copied, or center-cropped and scaled, into a fresh file. The listener then
 * gets success with that file, or failure with an error code.
 */
package com.quaritix.gphfix.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 拍照或从相册选图：先申请权限，再打开相机或相册，结果可按比例裁剪缩放后存成文件交给回调
 */
public class TakePictureManager {

    /**
     * successful receives the output file and its file Uri. failed receives ERROR_PERMISSION with
     * the denied permission names, or ERROR_NO_PICTURE with an empty list.
     */
    public interface takePictureCallBackListener {
        void successful(boolean isTailor, File outFile, Uri filePath);

        void failed(int errorCode, List<String> deniedPermissions);
    }

    /** 权限被拒绝 */
    public static final int ERROR_PERMISSION = 0;
    /** 取消或没有拿到图片 */
    public static final int ERROR_NO_PICTURE = 1;

    /**
     * The same code tags both the permission request and the activity launch, so each callback can
     * tell which flow to continue.
     */
    private static final int CODE_CAMERA = 0x0101;
    private static final int CODE_ALBUM = 0x0102;

    private final Fragment mFragment;
    private takePictureCallBackListener mListener;
    /**
     * Defaults are cropping on, a square 1:1 ratio and scaling to 800 by 800.
     */
    private boolean mIsTailor = true;
    private int mAspectX = 1;
    private int mAspectY = 1;
    private int mOutX = 800;
    private int mOutY = 800;
    private File mCameraFile;

    public TakePictureManager(Fragment fragment) {
        mFragment = fragment;
    }

    /**
     * Turns cropping on with the given ratio and output size.
     */
    public void setTailor(int aspectX, int aspectY, int outX, int outY) {
        setTailor(aspectX, aspectY, outX, outY, true);
    }

    /**
     * The aspect values are used as divisors when cropping, so neither may be 0 while cropping is
     * on.
     */
    public void setTailor(int aspectX, int aspectY, int outX, int outY, boolean isTailor) {
        mAspectX = aspectX;
        mAspectY = aspectY;
        mOutX = outX;
        mOutY = outY;
        mIsTailor = isTailor;
    }

    public void setTakePictureCallBackListener(takePictureCallBackListener listener) {
        mListener = listener;
    }

    public void startTakeWayByCarema() {
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The camera opens now only if both permissions are already held; otherwise it opens later
        // from onRequestPermissionsResult.
        if (requestMissing(permissions, CODE_CAMERA)) openCamera();
    }

    public void startTakeWayByAlbum() {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
        if (requestMissing(permissions, CODE_ALBUM)) openAlbum();
    }

    /** 返回true表示权限都已具备 */
    private boolean requestMissing(String[] permissions, int requestCode) {
        // Collects the permissions not yet granted, so only those are requested.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mFragment.requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) return true;
        // The request goes through the fragment, so the result arrives in the fragment's
        // onRequestPermissionsResult.
        mFragment.requestPermissions(missing.toArray(new String[0]), requestCode);
        return false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes from other requests are ignored, so the host can forward every result here.
        if (requestCode != CODE_CAMERA && requestCode != CODE_ALBUM) return;
        List<String> denied = new ArrayList<>();
        // Results and permission names are matched by index.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) denied.add(permissions[i]);
        }
        // An interrupted request (empty results) counts as denied.
        if (!denied.isEmpty() || grantResults.length == 0) {
            if (mListener != null) mListener.failed(ERROR_PERMISSION, denied);
        } else if (requestCode == CODE_CAMERA) {
            openCamera();
        } else {
            openAlbum();
        }
    }

    private void openCamera() {
        Context context = mFragment.requireContext();
        // The target file is chosen before launch and kept, since attachToActivityForResult reads
        // the picture back from it.
        mCameraFile = newFile(context);
        // The authority is the package name plus ".fileprovider", which must match a FileProvider
        // the app declares.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", mCameraFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Lets the camera app write through the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        mFragment.startActivityForResult(intent, CODE_CAMERA);
    }

    private void openAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Limits the picker to images.
        intent.setType("image/*");
        mFragment.startActivityForResult(intent, CODE_ALBUM);
    }

    /**
     * 处理相机或相册的返回；可在子线程调用
     */
    public void attachToActivityForResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, and nothing is processed while no listener is set.
        if (requestCode != CODE_CAMERA && requestCode != CODE_ALBUM) return;
        if (mListener == null) return;
        Context context = mFragment.getContext();
        Uri source = null;
        if (resultCode == Activity.RESULT_OK && context != null) {
            if (requestCode == CODE_CAMERA) {
                // A camera result counts only if the file exists with content; a missing or empty
                // file is treated as no picture.
                if (mCameraFile != null && mCameraFile.length() > 0) source = Uri.fromFile(mCameraFile);
            } else if (data != null) {
                source = data.getData();
            }
        }
        // A non-OK result, a detached fragment or an absent source all end as ERROR_NO_PICTURE.
        if (source == null) {
            mListener.failed(ERROR_NO_PICTURE, new ArrayList<String>());
            return;
        }
        try {
            // Every result is written to a new file, so the camera's own file is left in place.
            File outFile = newFile(context);
            if (mIsTailor) {
                writeTailored(context, source, outFile);
            } else {
                copy(context, source, outFile);
            }
            mListener.successful(mIsTailor, outFile, Uri.fromFile(outFile));
        } catch (Exception e) {
            e.printStackTrace();
            // Any read, decode or write error is reported the same way as no picture.
            mListener.failed(ERROR_NO_PICTURE, new ArrayList<String>());
        }
    }

    private static File newFile(Context context) {
        // Uses the app's external files dir when it is available, otherwise a "picture" folder in
        // internal storage; files are named by the current time in milliseconds.
        File dir = context.getExternalFilesDir("picture");
        if (dir == null) dir = new File(context.getFilesDir(), "picture");
        dir.mkdirs();
        return new File(dir, System.currentTimeMillis() + ".jpg");
    }

    private static void copy(Context context, Uri source, File outFile) throws Exception {
        try (InputStream in = context.getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(outFile)) {
            // Copies in 8 KB chunks until the end of the stream.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        }
    }

    /** 按aspectX:aspectY居中裁剪，再缩放到outX*outY */
    private void writeTailored(Context context, Uri source, File outFile) throws Exception {
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        // A stream that does not decode as a bitmap becomes an exception, so the caller reports no
        // picture.
        if (bitmap == null) throw new IllegalStateException("not an image: " + source);
        int width = bitmap.getWidth();
        // The crop keeps the full width unless that would need more height than the image has. For
        // example, a 4000x3000 image at 1:1 gives height min(3000, 4000) = 3000 and width 3000,
        // cropped from x 500, y 0. A 1000x1000 image at 16:9 gives height 562 and width 999,
        // cropped from x 0, y 219.
        int height = Math.min(bitmap.getHeight(), width * mAspectY / mAspectX);
        width = height * mAspectX / mAspectY;
        Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
        // Scaled to exactly outX by outY, so the result keeps the crop ratio only when those two
        // sizes match it.
        Bitmap scaled = Bitmap.createScaledBitmap(cropped, mOutX, mOutY, true);
        try (OutputStream out = new FileOutputStream(outFile)) {
            // Saved as JPEG at quality 90.
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
