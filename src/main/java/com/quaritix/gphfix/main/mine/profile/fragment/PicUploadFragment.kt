/*
 * Collects three ID-card photos (front, back and one held in hand), each from either a crop camera
 * screen or the photo album, and shows each in its own image view. Local file paths are kept in
 * pathFront, pathBack and pathHold until the upload button sends all three together through
 * PicUploadHelper. The returned URLs are written into the host activity's ProfileModel, and the
 * flow moves on to PwdSettingFragment. Album picks depend on mToSelectType being set in selectPic
 * before the result arrives, because bindImagePath uses it to choose the slot.
 */
package com.quaritix.gphfix.main.mine.profile.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.quaritix.gphfix.BaseFragment
import com.quaritix.gphfix.R
import com.quaritix.gphfix.base.GPHFragmentManager
import com.quaritix.gphfix.main.mine.profile.ProfileActivity
import com.quaritix.gphfix.model.ProfileModel
import com.quaritix.gphfix.utils.PicUploadHelper
import com.quaritix.gphfix.utils.TakePictureManager
import com.quaritix.reslib.takephoto.CropActivity
import com.quaritix.reslib.utils.GlideHelper
import com.quaritix.reslib.utils.WaitingLayerUtils
import com.guoqi.actionsheet.ActionSheet

import java.io.File

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * Expects to be hosted by ProfileActivity; otherwise bindData leaves the model and fragment
 * manager null, and uploadProfile stops with an error message.
 */
class PicUploadFragment : BaseFragment() {

    companion object {
        /**
         * The values 1, 16 and 32 serve as camera request codes in startActivityForResult and as
         * the album target held in mToSelectType, so they must stay distinct.
         */
        private var FRONT = 0x0001      //正面
        private var BACK = 0x0010       //反面
        private var HOLD = 0x0020       //手持
    }

    private var mProfileModel: ProfileModel? = null
    private var mFragmentManager: GPHFragmentManager? = null

    /**
     * A null path means the slot has no photo yet; savePic refuses to upload until all three are
     * set.
     */
    private var pathFront: String? = null
    private var pathBack: String? = null
    private var pathHold: String? = null

    /**
     * Filled only after a successful upload, in the same front, back, hold order as the paths.
     */
    private var pathFrontUrl: String = ""
    private var pathBackUrl: String = ""
    private var pathHoldUrl: String = ""

    /**
     * Stays 0 until the first album pick, and bindImagePath ignores any value other than the three
     * constants.
     */
    private var mToSelectType = 0   //FRONT, BACK or HOLD
    private var takePictureManager: TakePictureManager? = null

    override fun bindLayoutRes(): Int {
        return R.layout.fragment_pic_upload
    }

    /**
     * Wires the toolbar and the three photo slots; each slot passes its own constant so the later
     * result knows where to land.
     */
    override fun bindData() {
        val activity = activity as ProfileActivity?
        mFragmentManager = activity?.getGPHFragmentManager()
        mProfileModel = activity?.getProfileModel()

        requireView().findViewById<ImageView>(R.id.iv_tool_bar_back)
                ?.onClick {
                    this@PicUploadFragment.activity?.onBackPressed()
                }
        requireView().findViewById<View>(R.id.v_tool_bar_line)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_tool_bar_title)?.text = "个人信息"

        requireView().findViewById<ImageView>(R.id.iv_upload_zhengmian).onClick {
            selectPhotoType(FRONT)
        }

        requireView().findViewById<ImageView>(R.id.iv_upload_fanmian).onClick {
            selectPhotoType(BACK)
        }

        requireView().findViewById<ImageView>(R.id.iv_upload_shouchi).onClick {
            selectPhotoType(HOLD)
        }

        requireView().findViewById<TextView>(R.id.tv_upload_upload).onClick {
            savePic()
        }
    }

    /**
     * The three paths are read back by position 0, 1 and 2, so reordering this list would put the
     * wrong URL in each profile field.
     */
    private fun savePic() {
        if (pathFront == null || pathBack == null || pathHold == null) {
            showMsg("请选择所有图片后提交！")
            return
        }

        PicUploadHelper.upload(this.activity!!, arrayListOf(pathFront!!, pathBack!!, pathHold!!)) { isSuccess, msg, picPaths ->
            showMsg(msg)
            if (isSuccess) {
                pathFrontUrl = picPaths[0]
                pathBackUrl = picPaths[1]
                pathHoldUrl = picPaths[2]
                uploadProfile()
            }
        }
    }

    /**
     * The HOLD shot uses a 4:4 (square) frame at 0.9, and the card sides use 4:3 at 0.8. The photo
     * type becomes the request code, so onActivityResult can tell the slots apart.
     */
    private fun takeIdPhotos(photoType: Int) {
        val intent = Intent(activity, CropActivity::class.java)
        if (photoType == HOLD) {
            intent.putExtra("ratio_width", 4)
            intent.putExtra("ratio_height", 4)
            intent.putExtra("percent_large", 0.9f)
            intent.putExtra("hint_text", "请保证人脸及身份证信息清晰可见")
        } else {
            intent.putExtra("ratio_width", 4)
            intent.putExtra("ratio_height", 3)
            intent.putExtra("percent_large", 0.8f)
            intent.putExtra("hint_text", "请将方框对准证件拍照")
        }
        intent.putExtra("mask_color", 0x2F000000)
        intent.putExtra("top_offset", 0)
        intent.putExtra("rect_corner_color", Color.GREEN)
        intent.putExtra("text_color", Color.WHITE)
        // The output path is named by the current milliseconds, and onActivityResult reads the
        // path back from the same IMAGE_PATH extra.
        intent.putExtra("IMAGE_PATH", "${Environment.getExternalStorageDirectory().absolutePath}/CameraCardCrop/${System.currentTimeMillis()}.jpg")
        startActivityForResult(intent, photoType)
    }

    /**
     * Also dismisses the waiting layer that album handling shows, so a failed request does not
     * leave it on screen.
     */
    override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
        showMsg(msg)
        WaitingLayerUtils.waitingDismiss()
    }

    /**
     * Camera crops arrive here under the request codes FRONT, BACK or HOLD; a cancelled one ends
     * here too. Every other result falls through to the album manager.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (Activity.RESULT_OK == resultCode) {
            if (FRONT == requestCode) {
                pathFront = data!!.getStringExtra("IMAGE_PATH")
                requireView().findViewById<ImageView>(R.id.iv_upload_zhengmian).setImageURI(Uri.parse("file://${pathFront!!}"))
                return
            } else if (BACK == requestCode) {
                pathBack = data!!.getStringExtra("IMAGE_PATH")
                requireView().findViewById<ImageView>(R.id.iv_upload_fanmian).setImageURI(Uri.parse("file://${pathBack!!}"))
                return
            } else if (HOLD == requestCode) {
                pathHold = data!!.getStringExtra("IMAGE_PATH")
                requireView().findViewById<ImageView>(R.id.iv_upload_shouchi).setImageURI(Uri.parse("file://${pathHold!!}"))
                return
            }
        }
        // Results that are not OK but carry a camera code must return here, or they would fall
        // into the album path below.
        if (FRONT == requestCode || BACK == requestCode || HOLD == requestCode) return

        //相册回调
        WaitingLayerUtils.waitingShow(activity!!)
        // attachToActivityForResult runs off the main thread, which is why both listener callbacks
        // switch back with runOnUiThread.
        doAsync {
            takePictureManager?.attachToActivityForResult(requestCode, resultCode, data)
        }
    }

    /**
     * Forwards to the album manager, which is null until selectPic has run once.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        takePictureManager?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun selectPhotoType(type: Int) {
        ActionSheet.showSheet(activity, object : ActionSheet.OnActionSheetSelected {
            override fun onClick(whichButton: Int) {
                // Button 200 opens the crop camera and button 100 opens the album; any other value
                // does nothing.
                if (200 == whichButton) {
                    takeIdPhotos(type)
                }
                if (100 == whichButton) {
                    selectPic(type)
                }
            }
        }, null)
    }

    //选择相册照片
    private fun selectPic(type: Int) {
        // Must be set before the album opens, since the result reaches bindImagePath with no type
        // of its own.
        mToSelectType = type
        // A new manager is created for each pick, replacing the previous one and its listener.
        takePictureManager = TakePictureManager(this)
        takePictureManager!!.setTailor(1, 1, 800, 800, false)
        takePictureManager!!.startTakeWayByAlbum()
        takePictureManager!!.setTakePictureCallBackListener(object : TakePictureManager.takePictureCallBackListener {
            override fun successful(isTailor: Boolean, outFile: File, filePath: Uri) {
                requireActivity().runOnUiThread {
                    WaitingLayerUtils.waitingDismiss()
                    // The result comes back asynchronously, and the fragment may no longer be
                    // attached by then.
                    if (isAdded) {
                        bindImagePath(outFile.toString())
                    }
                }
            }

            override fun failed(errorCode: Int, deniedPermissions: List<String>) {
                requireActivity().runOnUiThread {
                    WaitingLayerUtils.waitingDismiss()
                    showMsg("无法打开相册！")
                }
            }
        })
    }

    /**
     * Unlike the camera path, this loads the file with Glide rather than through setImageURI.
     */
    internal fun bindImagePath(imagePath: String) {
        if (mToSelectType == FRONT) {
            pathFront = imagePath
            GlideHelper.glide(activity, requireView().findViewById<ImageView>(R.id.iv_upload_zhengmian), imagePath, null)
        } else if (mToSelectType == BACK) {
            pathBack = imagePath
            GlideHelper.glide(activity, requireView().findViewById<ImageView>(R.id.iv_upload_fanmian), imagePath, null)
        } else if (mToSelectType == HOLD) {
            pathHold = imagePath
            GlideHelper.glide(activity, requireView().findViewById<ImageView>(R.id.iv_upload_shouchi), imagePath, null)
        }
    }

    /**
     * Takes the model again from the live activity rather than from mProfileModel. If
     * mFragmentManager is null, the URLs are still stored but no next screen opens.
     */
    private fun uploadProfile() {
        val activity = activity as ProfileActivity?
        if (activity == null) {
            showMsg("入驻失败，请重试")
            return
        }
        val profileModel = activity.getProfileModel()
        profileModel.idCardImg = pathFrontUrl
        profileModel.idCardImgBack = pathBackUrl
        profileModel.idCardImgHand = pathHoldUrl

        mFragmentManager?.openFragment(PwdSettingFragment())
    }

}
