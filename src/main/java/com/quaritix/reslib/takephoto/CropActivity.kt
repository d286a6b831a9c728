/*
 * Runs a framed photo capture. onResume gets the camera permission and opens the back camera, the
 * SurfaceHolder callbacks start and stop the preview, and the take button leads to onPictureTaken.
 * There the JPEG is decoded at reduced size, turned upright, cut to the part under the mask's
 * frame and written out. mCamera and mHolder are shared by the lifecycle and surface callbacks, so
 * the preview starts from whichever of openCamera and surfaceCreated runs second. onPause releases
 * the camera, and the next onResume opens it again.
 */
package com.quaritix.reslib.takephoto

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.Camera
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import com.quaritix.reslib.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * 证件拍照：相机预览上盖一层遮罩，中间是 ratio_width:ratio_height、宽占 percent_large 的取景框。
 * 拍下后只留框内的部分，存成 JPEG 到 "IMAGE_PATH"，以 RESULT_OK 和同一个 "IMAGE_PATH" 返回
 */
@Suppress("DEPRECATION")
class CropActivity : Activity(), SurfaceHolder.Callback, Camera.PictureCallback {

    companion object {
        private const val REQUEST_CAMERA = 0x101
        // 解码后照片的长边上限
        private const val MAX_SIDE = 2048
    }

    /**
     * Null while the camera is closed. openCamera sets it and onPause clears it.
     */
    private var mCamera: Camera? = null
    /**
     * Kept from surfaceCreated to surfaceDestroyed, so openCamera can start the preview when the
     * surface came first.
     */
    private var mHolder: SurfaceHolder? = null
    /**
     * Mounting angle of the chosen back camera in degrees. It rotates both the preview and the
     * captured picture.
     */
    private var mOrientation = 0
    private lateinit var mMask: MaskView
    private lateinit var mImagePath: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.reslib_activity_crop)
        // Without an IMAGE_PATH extra, the picture goes to a time-named file in the cache dir. The
        // result always returns whichever path is used here.
        mImagePath = intent.getStringExtra("IMAGE_PATH") ?: File(cacheDir, "${System.currentTimeMillis()}.jpg").absolutePath
        mMask = MaskView(this, intent)
        // Index 1 places the mask after the layout's first child in drawing order, so the mask is
        // drawn over that child.
        findViewById<FrameLayout>(R.id.reslib_fl_crop).addView(mMask, 1)
        findViewById<SurfaceView>(R.id.reslib_sv_crop).holder.addCallback(this)
        findViewById<View>(R.id.reslib_btn_crop_cancel).setOnClickListener { finish() }
        findViewById<View>(R.id.reslib_btn_crop_take).setOnClickListener {
            try {
                // takePicture can throw a RuntimeException when the capture cannot start. The
                // catch turns that into a toast instead of a crash. With no open camera the tap
                // does nothing.
                mCamera?.takePicture(null, null, this)
            } catch (e: RuntimeException) {
                Toast.makeText(this, "拍照失败，请重试", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Before Android 6.0 the install-time grant is enough. From 6.0 on, a missing grant sends
        // a request, and opening waits for onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        } else {
            openCamera()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CAMERA) return
        // An empty result array, as from an interrupted request, counts as a denial and closes the
        // screen.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera()
        } else {
            Toast.makeText(this, "需要相机权限才能拍照", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Releasing here frees the camera while the screen is in the background. The next onResume
     * opens it again through openCamera.
     */
    override fun onPause() {
        super.onPause()
        mCamera?.release()
        mCamera = null
    }

    private fun openCamera() {
        // Guards against a second open, since both onResume and the permission result call this.
        if (mCamera != null) return
        try {
            val info = Camera.CameraInfo()
            // Checks camera ids in order and stops at the first back-facing one. getCameraInfo
            // refills info on each pass, so afterwards info describes the chosen camera.
            val id = (0 until Camera.getNumberOfCameras()).firstOrNull {
                Camera.getCameraInfo(it, info)
                info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
            } ?: throw RuntimeException("no back camera")
            mOrientation = info.orientation
            // The preview is rotated by the same mounting angle that onPictureTaken later applies
            // to the still picture.
            mCamera = Camera.open(id).apply { setDisplayOrientation(mOrientation) }
            mHolder?.let { startPreview(it) }
        } catch (e: RuntimeException) {
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * An IOException from setPreviewDisplay is only logged, leaving no preview. With no open
     * camera, both calls do nothing.
     */
    private fun startPreview(holder: SurfaceHolder) {
        try {
            mCamera?.setPreviewDisplay(holder)
            mCamera?.startPreview()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * If the camera is not open yet, this does nothing; openCamera then starts the preview with
     * the stored holder.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        mHolder = holder
        startPreview(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    /**
     * The preview stops before its surface goes away. Clearing mHolder keeps openCamera from
     * binding to a destroyed surface.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        mHolder = null
        mCamera?.stopPreview()
    }

    /**
     * The camera stops its preview after a capture. That is why both failure paths, decode and
     * write, restart it so the user can shoot again.
     */
    override fun onPictureTaken(data: ByteArray?, camera: Camera?) {
        val picture = data?.let { decode(it) }
        if (picture == null) {
            Toast.makeText(this, "拍照失败，请重试", Toast.LENGTH_SHORT).show()
            mCamera?.startPreview()
            return
        }
        // 照片按相机的安装方向转正，再按取景框在遮罩中的位置比例截取
        val upright = if (mOrientation == 0) picture else Bitmap.createBitmap(picture, 0, 0, picture.width, picture.height,
            Matrix().apply { postRotate(mOrientation.toFloat()) }, true)
        // Frame in the mask view's own pixels, as set by MaskView.onSizeChanged.
        val frame = mMask.frame
        // Scales the frame by picture size over mask size on each axis. Example: a 1000x2000 mask
        // with frame 100, 700, 900, 1300 on a 1536x3072 picture gives Rect(153, 1075, 1382, 1996),
        // with fractions truncated. A mask with zero size keeps the whole picture.
        val rect = if (mMask.width == 0 || mMask.height == 0) Rect(0, 0, upright.width, upright.height) else Rect(
            (frame.left / mMask.width * upright.width).toInt(), (frame.top / mMask.height * upright.height).toInt(),
            (frame.right / mMask.width * upright.width).toInt(), (frame.bottom / mMask.height * upright.height).toInt())
        // Clips the rect to the picture, since top_offset or the scaling can push the frame past
        // an edge, and createBitmap throws on bounds outside the source.
        rect.intersect(0, 0, upright.width, upright.height)
        val cropped = Bitmap.createBitmap(upright, rect.left, rect.top, rect.width(), rect.height())
        try {
            val file = File(mImagePath)
            file.parentFile?.mkdirs()
            // JPEG at quality 90. use closes the stream even when compress throws.
            FileOutputStream(file).use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        } catch (e: IOException) {
            Toast.makeText(this, "保存图片失败", Toast.LENGTH_SHORT).show()
            mCamera?.startPreview()
            return
        }
        // The result carries the same path the file was written to, whether it came from the extra
        // or from the cache dir.
        setResult(RESULT_OK, Intent().putExtra("IMAGE_PATH", mImagePath))
        finish()
    }

    /**
     * Reads only the size first, then doubles inSampleSize until the long side fits MAX_SIDE.
     * Example: 4000x3000 gives 4000 at size 1, then 2000 at size 2, which fits, so the bitmap is
     * about 2000x1500. Bytes that cannot be decoded leave outWidth at -1, so the loop is skipped
     * and the second decode returns null.
     */
    private fun decode(data: ByteArray): Bitmap? {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(data, 0, data.size, options)
        options.inSampleSize = 1
        while (maxOf(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2
        }
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeByteArray(data, 0, data.size, options)
    }

    /**
     * 取景框外盖上 mask_color，框角描 rect_corner_color，框下写 hint_text
     */
    private class MaskView(context: Context, intent: Intent) : View(context) {
        /**
         * Each setting comes from an extra of the launching intent. Without it the frame is 4:3 at
         * 80% of the width, with green corners and white text. top_offset, in pixels, moves the
         * frame down.
         */
        private val mRatioWidth = intent.getIntExtra("ratio_width", 4)
        private val mRatioHeight = intent.getIntExtra("ratio_height", 3)
        private val mPercent = intent.getFloatExtra("percent_large", 0.8f)
        private val mHint = intent.getStringExtra("hint_text") ?: ""
        private val mMaskColor = intent.getIntExtra("mask_color", 0x80000000.toInt())
        private val mTopOffset = intent.getIntExtra("top_offset", 0)
        private val mCornerColor = intent.getIntExtra("rect_corner_color", Color.GREEN)
        private val mTextColor = intent.getIntExtra("text_color", Color.WHITE)
        private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * Length of each corner arm, 20dp converted to pixels.
         */
        private val mCorner = dp(20f)
        /**
         * Frame in view pixels. It is rebuilt on every size change and read by CropActivity when
         * cropping.
         */
        val frame = RectF()

        private fun dp(value: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)

        /**
         * Sizes the frame to mPercent of the width, or to mPercent of the height if that would be
         * too tall. Example: w=1080, h=1920, 4:3, 0.8 gives 864 wide and 648 high, under the 1536
         * limit, so the frame sits at left 108, top 636.
         */
        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            var frameWidth = w * mPercent
            var frameHeight = frameWidth * mRatioHeight / mRatioWidth
            if (frameHeight > h * mPercent) {
                frameHeight = h * mPercent
                frameWidth = frameHeight * mRatioWidth / mRatioHeight
            }
            val left = (w - frameWidth) / 2
            val top = (h - frameHeight) / 2 + mTopOffset
            frame.set(left, top, left + frameWidth, top + frameHeight)
        }

        /**
         * Fills four bands around the frame, leaving the frame itself clear. It then strokes the
         * corner marks and centers the hint with its baseline 32dp below the frame.
         */
        override fun onDraw(canvas: Canvas) {
            mPaint.style = Paint.Style.FILL
            mPaint.color = mMaskColor
            canvas.drawRect(0f, 0f, width.toFloat(), frame.top, mPaint)
            canvas.drawRect(0f, frame.bottom, width.toFloat(), height.toFloat(), mPaint)
            canvas.drawRect(0f, frame.top, frame.left, frame.bottom, mPaint)
            canvas.drawRect(frame.right, frame.top, width.toFloat(), frame.bottom, mPaint)

            mPaint.style = Paint.Style.STROKE
            mPaint.strokeWidth = dp(4f)
            mPaint.color = mCornerColor
            // At each corner both arms point inward: right at the left edge, left at the right
            // edge, down at the top and up at the bottom.
            for (x in floatArrayOf(frame.left, frame.right)) {
                for (y in floatArrayOf(frame.top, frame.bottom)) {
                    val dx = if (x == frame.left) mCorner else -mCorner
                    val dy = if (y == frame.top) mCorner else -mCorner
                    canvas.drawLine(x, y, x + dx, y, mPaint)
                    canvas.drawLine(x, y, x, y + dy, mPaint)
                }
            }

            mPaint.style = Paint.Style.FILL
            mPaint.color = mTextColor
            mPaint.textSize = dp(16f)
            mPaint.textAlign = Paint.Align.CENTER
            canvas.drawText(mHint, width / 2f, frame.bottom + dp(32f), mPaint)
        }
    }
}
