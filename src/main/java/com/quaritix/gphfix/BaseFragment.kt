/*
 * Base for the app's fragments. onCreateView inflates the layout id from bindLayoutRes without
 * attaching it to the container. Once the view exists, onViewCreated calls initData and then
 * bindData, so subclass state is ready before the views are filled. The fragment also answers
 * IResponseAPI with its host activity as the context.
 */
package com.quaritix.gphfix

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.quaritix.reslib.data.api.IResponseAPI
import com.quaritix.reslib.utils.ToastHelper

/**
 * 基类Fragment：布局由bindLayoutRes给出，视图创建后先initData再bindData
 */
abstract class BaseFragment : Fragment(), IResponseAPI {

    abstract fun bindLayoutRes(): Int

    abstract fun bindData()

    open fun initData() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(bindLayoutRes(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initData()
        bindData()
    }

    /**
     * Toast显示
     */
    fun showMsg(msg: String?) {
        // A null message is shown as the text "null" rather than being skipped.
        ToastHelper.makeToast(activity, msg ?: "null")
    }

    /**
     * Null while the fragment is not attached to an activity.
     */
    override fun obtainContext(): Context? = activity
}
