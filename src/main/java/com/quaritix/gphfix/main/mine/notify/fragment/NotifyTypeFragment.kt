/*
 * Shows the list of message categories on the notification screen. bindData sets up the toolbar
 * and a vertical list, then requests the categories with a loading indicator and installs a fresh
 * adapter when the response arrives. Each row shows an icon, a name, the latest text and an unread
 * badge. Tapping a row asks the host NotifyActivity to open the detail fragment for that
 * category's id and name, and request failures are shown as a toast.
 */
package com.quaritix.gphfix.main.mine.notify.fragment

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseViewHolder
import com.quaritix.gphfix.BaseFragment
import com.quaritix.gphfix.R
import com.quaritix.gphfix.adapter.GPHQuickAdapter
import com.quaritix.gphfix.login.AccountHelper
import com.quaritix.gphfix.main.mine.notify.NotifyActivity
import com.quaritix.gphfix.model.NotifyTypeModel
import com.quaritix.reslib.data.api.requestGetAPIWithLoading
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * 消息类型列表：1系统通知，2服务通知；点击进入该类型的消息列表
 */
class NotifyTypeFragment : BaseFragment() {

    override fun bindLayoutRes(): Int = R.layout.fragment_notify_type

    override fun bindData() {
        // Back closes the whole activity, not just this fragment.
        requireView().findViewById<ImageView>(R.id.iv_tool_bar_back).onClick {
            activity?.finish()
        }
        requireView().findViewById<View>(R.id.v_tool_bar_line).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_tool_bar_title).text = "消息通知"
        requireView().findViewById<RecyclerView>(R.id.rv_notify_type).layoutManager = LinearLayoutManager(activity)
        requestNotifyTypeAPI()
    }

    /**
     * 消息类型接口[installmessageorderuser/getMessageTypeList]
     */
    private fun requestNotifyTypeAPI() {
        // The view may already be gone when the answer arrives, so the lookup is null-safe; a
        // missing data list yields an empty adapter.
        requestGetAPIWithLoading<NotifyTypeModel>("/installmessageorderuser/getMessageTypeList", { _, model ->
            view?.findViewById<RecyclerView>(R.id.rv_notify_type)?.adapter = NotifyTypeAdapter(model?.data?.toList() ?: listOf())
        }, "token" to AccountHelper.getToken(activity))
    }

    /**
     * Toasts the failure message; the list keeps whatever adapter it already had.
     */
    override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
        showMsg(msg)
    }

    private inner class NotifyTypeAdapter(data: List<NotifyTypeModel.Data>) :
        GPHQuickAdapter<NotifyTypeModel.Data, BaseViewHolder>(R.layout.item_notify_type, data) {

        override fun convert(helper: BaseViewHolder, item: NotifyTypeModel.Data) {
            // Type id 1 gets the system icon, and every other id gets the service icon.
            helper.getView<ImageView>(R.id.iv_notify_type_icon).imageResource =
                if (item.installMessageTypeId == 1) R.mipmap.ic_notify_system else R.mipmap.ic_notify_service
            helper.getView<TextView>(R.id.tv_notify_type_name).text = item.name
            helper.getView<TextView>(R.id.tv_notify_type_msg).text = item.defaultMsg
            helper.getView<TextView>(R.id.tv_notify_type_count).apply {
                text = item.unReadNum.toString()
                // The badge hides when the count is 0 or below; for example, 3 shows "3" and 0
                // hides the badge.
                visibility = if (item.unReadNum > 0) View.VISIBLE else View.GONE
            }
            // The host must be a NotifyActivity or the cast throws; with no activity attached,
            // nothing opens.
            helper.itemView.onClick {
                (activity as NotifyActivity?)?.getGPHFragmentManager()
                    ?.openFragment(NotifyDetailFragment.newInstance(item.installMessageTypeId, item.name))
            }
        }
    }
}
