/*
 * A bottom sheet for completing acceptance, with five image slots filled from mPicPaths. Tapping a
 * filled slot browses the pictures, and tapping an empty one offers album or camera through the
 * presenter, which feeds results back through mPicListener. Submit needs at least one picture,
 * uploads all paths, then passes the returned image keys, the advice text and the dialog to the
 * listener. Build the dialog with Builder, so the content view is set before the views are bound.
 */
package com.quaritix.gphfix.widget

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.quaritix.gphfix.R
import com.quaritix.gphfix.utils.PicUploadHelper
import com.quaritix.gphfix.utils.TakePictureManager
import com.quaritix.reslib.imgview.ImageBrowseIntent
import com.quaritix.reslib.utils.ToastHelper
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.guoqi.actionsheet.ActionSheet
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.sdk27.coroutines.onClick
import java.io.File

/**
 * 完工验收：最多5张施工图（相册或拍照）加验收建议，上传图片后把图片key交给监听
 */
class AcceptanceDialog(context: Context, private val mPresenter: PicSelectPresenter) : BottomSheetDialog(context) {

    /**
     * Supplied by the caller to start the album or camera pick; results must come back through the
     * listener passed in.
     */
    abstract class PicSelectPresenter {
        abstract fun selectPic(listener: TakePictureManager.takePictureCallBackListener)
        abstract fun takePhoto(listener: TakePictureManager.takePictureCallBackListener)
    }

    /**
     * Local file paths in slot order; the list's size decides which slots are filled.
     */
    private val mPicPaths = arrayListOf<String>()
    private lateinit var mImageViews: Array<ImageView>
    private lateinit var mCloseViews: Array<ImageView>
    /**
     * A no-op until addInputFinishListener sets a listener.
     */
    private var mListener: (Array<String>, String, AcceptanceDialog) -> Unit = { _, _, _ -> }

    private val mPicListener = object : TakePictureManager.takePictureCallBackListener {
        // Each new picture goes into the next free slot.
        override fun successful(isTailor: Boolean, outFile: File, filePath: Uri) {
            mPicPaths.add(outFile.toString())
            updateImgList()
        }

        override fun failed(errorCode: Int, deniedPermissions: List<String>) {
            ToastHelper.makeToast(context, "无法获取图片！")
        }
    }

    class Builder(presenter: PicSelectPresenter, context: Context) {
        private val mDialog = AcceptanceDialog(context, presenter)

        init {
            // The content view must be set before bindViews, which looks up views inside it.
            mDialog.setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_acceptance, null, false))
            mDialog.bindViews()
        }

        fun addInputFinishListener(listener: (imgs: Array<String>, adv: String, dialog: AcceptanceDialog) -> Unit): Builder {
            mDialog.mListener = listener
            return this
        }

        fun create(): AcceptanceDialog = mDialog
    }

    private fun bindViews() {
        findViewById<TextView>(R.id.tv_bill_pic_title)?.text = "施工后效果图"
        // Each of the five ids must exist in the layout, or the !! throws.
        mImageViews = arrayOf(R.id.iv_bill_pic_img1, R.id.iv_bill_pic_img2, R.id.iv_bill_pic_img3,
            R.id.iv_bill_pic_img4, R.id.iv_bill_pic_img5).map { findViewById<ImageView>(it)!! }.toTypedArray()
        mCloseViews = arrayOf(R.id.tv_publish_fix_delete_img1, R.id.tv_publish_fix_delete_img2, R.id.tv_publish_fix_delete_img3,
            R.id.tv_publish_fix_delete_img4, R.id.tv_publish_fix_delete_img5).map { findViewById<ImageView>(it)!! }.toTypedArray()
        mImageViews.forEachIndexed { index, imageView ->
            imageView.onClick {
                // Slots below the picture count browse, and the rest start a pick; with 2
                // pictures, slots 0 and 1 browse and slots 2 to 4 add a picture.
                if (index < mPicPaths.size) {
                    ImageBrowseIntent.showUrlImageBrowse(context, mPicPaths, index)
                } else {
                    ActionSheet.showSheet(context, object : ActionSheet.OnActionSheetSelected {
                        override fun onClick(whichButton: Int) {
                            if (whichButton == ActionSheet.CHOOSE_PICTURE) mPresenter.selectPic(mPicListener)
                            if (whichButton == ActionSheet.TAKE_PICTURE) mPresenter.takePhoto(mPicListener)
                        }
                    }, null)
                }
            }
        }
        mCloseViews.forEachIndexed { index, closeView ->
            closeView.onClick {
                // Removing shifts later pictures down one slot, and updateImgList redraws every
                // slot; deleting slot 1 of 3 moves the third picture into slot 1.
                mPicPaths.removeAt(index)
                updateImgList()
            }
        }
        findViewById<TextView>(R.id.tv_acceptance_submit)?.onClick {
            // Submit stops here until at least one picture exists.
            if (mPicPaths.isEmpty()) {
                ToastHelper.makeToast(context, "请上传至少一张施工图")
                return@onClick
            }
            // The advice is read at tap time, so the text typed just before submit is what gets
            // sent.
            val adv = findViewById<EditText>(R.id.et_acceptance_advice)?.text.toString()
            // On success the dialog is handed to the listener and stays open; on failure the
            // upload message is shown.
            PicUploadHelper.upload(context, mPicPaths) { success, msg, imgs ->
                if (success) mListener(imgs, adv, this@AcceptanceDialog) else ToastHelper.makeToast(context, msg)
            }
        }
        // Draws the initial empty state: all placeholders and no delete buttons.
        updateImgList()
    }

    private fun updateImgList() {
        // Slot i shows picture i with its delete button, or the placeholder image without one.
        mImageViews.forEachIndexed { index, imageView ->
            mCloseViews[index].visibility = if (index < mPicPaths.size) View.VISIBLE else View.GONE
            if (index < mPicPaths.size) Glide.with(context).load(mPicPaths[index]).into(imageView)
            else imageView.imageResource = R.drawable.img_bill_pic
        }
    }
}
