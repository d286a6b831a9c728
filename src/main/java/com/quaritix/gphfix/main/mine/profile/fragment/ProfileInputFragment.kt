/*
 * Collects a worker profile (name, ID number, phone, region, street address, years in trade,
 * skills, work type and worker grade) and writes it into the ProfileModel owned by the host
 * ProfileActivity, then opens PicUploadFragment. Choosing a region takes two steps. First, a
 * two-level Selector inside a BottomDialog loads provinces and then cities from getCityList on
 * demand. Second, confirming a city starts a second getCityList request for that city's areas and
 * opens a multi-select SelectDialog. The chosen names and adcodes stay in fields of the fragment,
 * and skills stay in mSkills, until saveProfile validates them and copies them over.
 */
package com.quaritix.gphfix.main.mine.profile.fragment

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.alibaba.android.vlayout.layout.GridLayoutHelper
import com.chad.library.adapter.base.BaseViewHolder
import com.quaritix.gphfix.BaseFragment
import com.quaritix.gphfix.R
import com.quaritix.gphfix.adapter.GPHDelegateAdapter
import com.quaritix.gphfix.base.GPHFragmentManager
import com.quaritix.gphfix.loge
import com.quaritix.gphfix.main.mine.profile.ProfileActivity
import com.quaritix.gphfix.model.ProfileModel
import com.quaritix.gphfix.widget.SelectDialog
import com.quaritix.reslib.data.HttpUtil
import com.quaritix.reslib.data.api.REQUEST_HOST
import com.quaritix.reslib.data.api.cacheAPI
import com.quaritix.reslib.data.api.onRequestFailedLoading
import com.quaritix.reslib.data.model.AddressLeftBean
import com.quaritix.reslib.data.model.ResponseModel
import com.quaritix.reslib.utils.NetworkHelper
import com.quaritix.reslib.utils.WaitingLayerUtils
import com.quaritix.reslib.widget.selector.view.BottomDialog
import com.quaritix.reslib.widget.selector.view.DataProvider
import com.quaritix.reslib.widget.selector.view.ISelectAble
import com.quaritix.reslib.widget.selector.view.SelectedListener
import com.quaritix.reslib.widget.selector.view.Selector
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * The host activity must be a ProfileActivity, because bindData, saveProfile and onResume all cast
 * it with `as ProfileActivity?`, which throws for any other activity type.
 */
class ProfileInputFragment : BaseFragment() {

    /**
     * Built on the first call to showAddressPickerPop and only shown again on later calls, so the
     * same Selector instance and its listener are reused.
     */
    private var mAddressPickerDialog: BottomDialog? = null
    private var mFragmentManager: GPHFragmentManager? = null
    /**
     * Shared with the activity and filled only by saveProfile. If the activity returns null, every
     * `?.` assignment is skipped, and the work-type check then fails because `workType == null` is
     * true.
     */
    private var mProfileModel: ProfileModel? = null
    /**
     * The click handler in the grid flips the checked flags here, and saveProfile reads them. The
     * grid's item count is taken from this array's size once, when bindData runs.
     */
    private var mSkills = arrayOf(
        SkillModel("玻璃安装"),
        SkillModel("铝塑板安装"),
        SkillModel("扣板安装"),
        SkillModel("写真喷绘"),
        SkillModel("精品字安装"),
        SkillModel("灯箱安装"),
        SkillModel("标牌安装"),
        SkillModel("会展搭建"),
        SkillModel("亮化工程"),
        SkillModel("电焊工"),
        SkillModel("木工")
    )
    /**
     * Province and city names and adcodes come from the Selector result. The area pair holds
     * comma-joined lists from the area dialog, for example "110101,110102" for two checked areas.
     */
    private var mProvince = ""
    private var mCity = ""
    private var mArea = ""
    private var mProvinceAdCode = ""
    private var mCityAdCode = ""
    private var mAreaAdCode = ""
    private var mDelegateAdapter: DelegateAdapter? = null

    companion object {
        /**
         * View type of the skill cells, used both by the delegate adapter and by
         * setMaxRecycledViews. This lets the dedicated pool keep up to 20 of these cells, more
         * than the 11 skills.
         */
        const val VIEW_TYPE_SKILL_LIST = 16
    }

    override fun bindLayoutRes(): Int {
        return R.layout.fragment_profile_input
    }

    private var mType = "全部"
    private var mWorkType = "全部"

    /**
     * Needs a created view (requireView throws otherwise) and an attached activity (`activity!!`
     * throws otherwise). Wires the toolbar, the region field and the next button, then builds the
     * skill grid.
     */
    override fun bindData() {
        mFragmentManager = (activity as ProfileActivity?)?.getGPHFragmentManager()
        mProfileModel = (activity as ProfileActivity?)?.getProfileModel()
        requireView().findViewById<ImageView>(R.id.iv_tool_bar_back)?.onClick {
            activity?.onBackPressed()
        }
        requireView().findViewById<View>(R.id.v_tool_bar_line)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_tool_bar_title)?.text =
            "个人信息"
        requireView().findViewById<TextView>(R.id.et_profile_input_city).onClick {
            showAddressPickerPop()
        }
        requireView().findViewById<TextView>(R.id.tv_profile_input_next).onClick {
            saveProfile()
        }
        val virtualLayoutManager = VirtualLayoutManager(activity!!)
        requireView().findViewById<RecyclerView>(R.id.rv_profile_input_skill).layoutManager =
            virtualLayoutManager
        // A pool local to this RecyclerView; its capacity is raised only for VIEW_TYPE_SKILL_LIST.
        val viewPool = RecyclerView.RecycledViewPool()
        requireView().findViewById<RecyclerView>(R.id.rv_profile_input_skill)
            .setRecycledViewPool(viewPool)
        viewPool.setMaxRecycledViews(VIEW_TYPE_SKILL_LIST, 20)
        mDelegateAdapter = DelegateAdapter(virtualLayoutManager)
        requireView().findViewById<RecyclerView>(R.id.rv_profile_input_skill).adapter =
            mDelegateAdapter
        // Three columns: 11 skills give four rows, with two cells in the last row. With
        // auto-expand off, those last cells keep a one-third width instead of stretching to fill
        // the row.
        val gridLayoutHelper = GridLayoutHelper(3)
        gridLayoutHelper.setMargin(0, 0, 0, 0)
        gridLayoutHelper.setPadding(0, 0, 0, 0)
        gridLayoutHelper.setVGap(0)
        gridLayoutHelper.setHGap(0)
        gridLayoutHelper.setAutoExpand(false)
        mDelegateAdapter?.addAdapter(
            object : GPHDelegateAdapter(
                activity as Context,
                gridLayoutHelper,
                R.layout.item_skill,
                mSkills.size,
                VIEW_TYPE_SKILL_LIST
            ) {
                // Text and checked state are set from mSkills on every bind, so a recycled cell
                // never shows the previous row's state. The click handler is replaced on each bind
                // and captures this position.
                override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                    super.onBindViewHolder(holder, position)
                    holder.itemView.findViewById<RadioButton>(R.id.rb_skill).text =
                        mSkills[position].name
                    holder.itemView.findViewById<RadioButton>(R.id.rb_skill).isChecked =
                        mSkills[position].isChecked
                    holder.itemView.findViewById<RadioButton>(R.id.rb_skill).onClick {
                        // A RadioButton only checks itself when clicked. Flipping the model flag
                        // and writing it back lets a second click uncheck it, so each cell behaves
                        // as a toggle.
                        mSkills[position].isChecked = !mSkills[position].isChecked
                        holder.itemView.findViewById<RadioButton>(R.id.rb_skill).isChecked =
                            mSkills[position].isChecked
                    }
                }
            }
        )
    }

    private fun showAddressPickerPop() {
        if (mAddressPickerDialog != null) {
            mAddressPickerDialog?.show()
            return
        }
        // The listener below treats a result with fewer than two entries as incomplete.
        val selector = Selector(activity as Context, 2)
        selector.setDataProvider(object : DataProvider {
            // Level 0 asks for arealevel=1; every deeper level sends the parent item's id as
            // adcode. For example, picking a province with id 440000 requests adcode=440000.
            override fun provideData(deep: Int, id: Int, receiver: DataProvider.DataReceiver) {
                val url = "/gaodeaddresscode/getCityList"
                // Picker levels load without a waiting layer, so the waitingDismiss calls below
                // are skipped for these requests.
                val isLoading = false
                val pairs = arrayOf(
                    if (deep == 0) Pair("arealevel", "1") else Pair("adcode", id.toString())
                )
                // With no context the request is never made and the receiver gets nothing for this
                // level.
                val context = obtainContext() ?: return
                val params = RequestParams()
                for (pair in pairs) {
                    params.put(pair.first, pair.second)
                }
                // Responses are checked in order: empty body, unparsable envelope, code 401, code
                // 500, any other nonzero code. Only code 0 reaches the list conversion.
                HttpUtil.get(REQUEST_HOST + url, params, object : AsyncHttpResponseHandler() {
                    override fun onSuccess(statusCode: Int, content: String?) {
                        super.onSuccess(statusCode, content)
                        if (content.isNullOrEmpty()) {
                            onRequestFailedLoading(
                                url,
                                context.getString(com.quaritix.reslib.R.string.str_data_null),
                                isLoading
                            )
                            return
                        }
                        Log.e(url, content)
                        cacheAPI(url, content)
                        // The same body is parsed twice: once for the code and msg envelope, once
                        // for the data list.
                        // A body that is not JSON (an error page) parses to no model: the data error below.
                        val responseModel = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                        // Lazy, so the data list is parsed only after the envelope checks pass
                        // with code 0.
                        val addressLeftBean by lazy { Gson().fromJson(content, AddressLeftBean::class.java) }
                        if (responseModel == null) {
                            onRequestFailedLoading(
                                url,
                                context.getString(com.quaritix.reslib.R.string.str_data_error) + content,
                                isLoading
                            )
                            return
                        }
                        // After a 401 the failure is reported first, then onTokenLose runs.
                        if (responseModel.code == 401) {
                            if (obtainContext() == null) return
                            onRequestFailedLoading(url, responseModel.msg, isLoading, responseModel.code)
                            onTokenLose()
                            return
                        }
                        // on500Error takes no loading flag, so any waiting layer is dismissed here
                        // before it is called.
                        if (responseModel.code == 500) {
                            if (obtainContext() == null) return
                            if (isLoading) WaitingLayerUtils.waitingDismiss()
                            on500Error(url, responseModel.msg, -1)
                            return
                        }
                        if (responseModel.code != 0) {
                            onRequestFailedLoading(url, responseModel.msg, isLoading, responseModel.code)
                            return
                        }
                        // Checked again because the fragment may have lost its context while the
                        // request was in flight.
                        if (obtainContext() == null) return
                        if (isLoading) WaitingLayerUtils.waitingDismiss()
                        // An empty list sends nothing to the receiver, so that level stays
                        // unfilled.
                        if (addressLeftBean.data.size >= 1) {
                            val converted =
                                ArrayList<ISelectAble>(addressLeftBean.data.size)
                            // The province level list skips its first entry
                            val start = if (deep == 0) 1 else 0
                            for (j in start until addressLeftBean.data.size) {
                                // Each wrapper captures index j and reads the lazily parsed bean
                                // on every call; getArg returns the wrapper itself.
                                converted.add(object : ISelectAble {
                                    override fun getName(): String {
                                        return addressLeftBean.data[j].name
                                    }

                                    override fun getId(): Int {
                                        return addressLeftBean.data[j].adcode
                                    }

                                    override fun getArg(): Any {
                                        return this
                                    }
                                })
                            }
                            // Passing deep back tells the selector which level the list belongs
                            // to.
                            receiver.send(converted, deep)
                        }
                    }

                    // Transport failures are reported as "no network" when the device is offline,
                    // and as "server no response" otherwise.
                    override fun onFailure(error: Throwable, content: String?) {
                        super.onFailure(error, content)
                        Log.e("onFailure", content ?: "")
                        if (!NetworkHelper.isNetworkAvailable(context)) {
                            onRequestFailedLoading(
                                url,
                                context.getString(com.quaritix.reslib.R.string.str_no_network),
                                isLoading
                            )
                            return
                        }
                        onRequestFailedLoading(
                            url,
                            context.getString(com.quaritix.reslib.R.string.str_server_no_response),
                            isLoading
                        )
                    }
                })
            }
        })
        selector.setSelectedListener(object : SelectedListener {
            // Called with the full selection path. A result with fewer than two entries closes the
            // picker and leaves every stored field as it was.
            override fun onAddressSelected(result: ArrayList<ISelectAble>) {
                if (result.size < 2) {
                    mAddressPickerDialog?.dismiss()
                    return
                }
                // Province and city are stored before the area request, so setSelectedArea can
                // show them later. The old city's mArea and mAreaAdCode are dropped; they are set
                // again only when the area dialog is confirmed.
                mProvince = result[0].name
                mCity = result[1].name
                mArea = ""
                mAreaAdCode = ""
                mProvinceAdCode = result[0].id.toString()
                mCityAdCode = result[1].id.toString()
                val url = "/gaodeaddresscode/getCityList"
                // This request shows a waiting layer (at the waitingShow call below), so the
                // success paths must dismiss it.
                val isLoading = true
                val pairs = arrayOf(Pair("adcode", result[1].id.toString()))
                // With no context no area request is sent, yet province and city are already
                // stored and the picker still closes below.
                val context = obtainContext()
                if (context != null) {
                    WaitingLayerUtils.waitingShow(context)
                    val params = RequestParams()
                    for (pair in pairs) {
                        params.put(pair.first, pair.second)
                    }
                    HttpUtil.get(REQUEST_HOST + url, params, object : AsyncHttpResponseHandler() {
                        override fun onSuccess(statusCode: Int, content: String?) {
                            super.onSuccess(statusCode, content)
                            if (content.isNullOrEmpty()) {
                                onRequestFailedLoading(
                                    url,
                                    context.getString(com.quaritix.reslib.R.string.str_data_null),
                                    isLoading
                                )
                                return
                            }
                            Log.e(url, content)
                            cacheAPI(url, content)
                            // A body that is not JSON (an error page) parses to no model: the data error below.
                            val responseModel = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                            val addressLeftBean by lazy { Gson().fromJson(content, AddressLeftBean::class.java) }
                            if (responseModel == null) {
                                onRequestFailedLoading(
                                    url,
                                    context.getString(com.quaritix.reslib.R.string.str_data_error) + content,
                                    isLoading
                                )
                                return
                            }
                            if (responseModel.code == 401) {
                                if (obtainContext() == null) return
                                onRequestFailedLoading(url, responseModel.msg, isLoading, responseModel.code)
                                onTokenLose()
                                return
                            }
                            if (responseModel.code == 500) {
                                if (obtainContext() == null) return
                                if (isLoading) WaitingLayerUtils.waitingDismiss()
                                on500Error(url, responseModel.msg, -1)
                                return
                            }
                            if (responseModel.code != 0) {
                                onRequestFailedLoading(url, responseModel.msg, isLoading, responseModel.code)
                                return
                            }
                            if (obtainContext() == null) return
                            if (isLoading) WaitingLayerUtils.waitingDismiss()
                            // If the city has no areas, no dialog opens and mArea stays empty, so
                            // saveProfile stops at the region check.
                            if (addressLeftBean.data.size >= 1) {
                                showAreaSelectDialog(addressLeftBean.data)
                            }
                        }

                        override fun onFailure(error: Throwable, content: String?) {
                            super.onFailure(error, content)
                            Log.e("onFailure", content ?: "")
                            if (!NetworkHelper.isNetworkAvailable(context)) {
                                onRequestFailedLoading(
                                    url,
                                    context.getString(com.quaritix.reslib.R.string.str_no_network),
                                    isLoading
                                )
                                return
                            }
                            onRequestFailedLoading(
                                url,
                                context.getString(com.quaritix.reslib.R.string.str_server_no_response),
                                isLoading
                            )
                        }
                    })
                }
                // The picker closes right away, before the area request finishes; the area dialog
                // opens later from the success callback.
                mAddressPickerDialog?.dismiss()
            }
        })
        // Created only after the selector has its provider and listener. Later calls return early
        // through the null check at the top.
        mAddressPickerDialog = BottomDialog(activity as Context)
        mAddressPickerDialog?.init(activity as Context, selector)
        mAddressPickerDialog?.show()
    }

    /**
     * Selection state lives in the isChecked flags of the passed area items, and the callback
     * reads those flags. With no activity nothing is shown.
     */
    private fun showAreaSelectDialog(area: List<AddressLeftBean.AddressLeftData>) {
        activity?.let {
            SelectDialog.Builder(it).addData(area)
                .addCallback { dialog ->
                    mArea = ""
                    mAreaAdCode = ""
                    val selects = ArrayList<AddressLeftBean.AddressLeftData>()
                    for (item in area) {
                        if (item.isChecked) {
                            selects += item
                        }
                    }
                    for (item in selects) {
                        mArea += "," + item.name
                        mAreaAdCode += "," + item.adcode
                    }
                    mArea = mArea.removePrefix(",")
                    mAreaAdCode = mAreaAdCode.removePrefix(",")
                    loge(mArea)
                    loge(mAreaAdCode)
                    setSelectedArea()
                    dialog.dismiss()
                }.create().show()
        }
    }

    /**
     * Shows "province city areas" separated by spaces in the region field, and switches the text
     * to a darker colour than its hint. Called after the area dialog is confirmed and from
     * onResume.
     */
    private fun setSelectedArea() {
        val sb = StringBuilder()
        sb.append(mProvince).append(" ")
            .append(mCity).append(" ")
            .append(mArea)
        requireView().findViewById<TextView>(R.id.et_profile_input_city).setText(sb.toString())
        requireView().findViewById<TextView>(R.id.et_profile_input_city)
            .setTextColor(Color.parseColor("#454545"))
    }

    /**
     * Fields are checked in a fixed order; the first empty one shows its message and stops the
     * save.
     */
    private fun saveProfile() {
        (activity as ProfileActivity?)?.setBackHint(false)
        val name = requireView().findViewById<EditText>(R.id.et_profile_input_name).text.toString()
        val number =
            requireView().findViewById<EditText>(R.id.et_profile_input_number).text.toString()
        val phone = requireView().findViewById<EditText>(R.id.et_profile_input_phone).text.toString()
        val address =
            requireView().findViewById<EditText>(R.id.et_profile_input_address).text.toString()
        val age = requireView().findViewById<EditText>(R.id.et_profile_input_age).text.toString()
        if (name.isEmpty()) {
            showMsg("请输入姓名")
            return
        }
        if (number.isEmpty()) {
            showMsg("请输入身份证号")
            return
        }
        if (phone.isEmpty()) {
            showMsg("请输入联系电话")
            return
        }
        if (mProvince.isEmpty()) {
            showMsg("请选择地区")
            return
        }
        if (mCity.isEmpty()) {
            showMsg("请选择城市")
            return
        }
        if (mArea.isEmpty()) {
            showMsg("请选择地区")
            return
        }
        if (address.isEmpty()) {
            showMsg("请输入详细地址")
            return
        }
        if (age.isEmpty()) {
            showMsg("请输入从业年龄")
            return
        }
        // Skills and every field up to age are written before the work-type and grade checks. If
        // those checks fail, the model keeps these new values.
        mProfileModel?.skills = mSkills.filter {
            it.isChecked
        }.map {
            it.name
        }.toTypedArray()
        mProfileModel?.name = name
        mProfileModel?.number = number
        mProfileModel?.phone = phone
        mProfileModel?.province = mProvince
        mProfileModel?.city = mCity
        mProfileModel?.area = mArea
        mProfileModel?.provinceAdCode = mProvinceAdCode
        mProfileModel?.cityAdCode = mCityAdCode
        mProfileModel?.areaAdCode = mAreaAdCode
        mProfileModel?.address = address
        // The age text must be a whole number; toInt throws NumberFormatException otherwise, for
        // example on "3.5".
        mProfileModel?.age = age.toInt()
        // Both boxes checked gives "普通作业,高空作业", only the first gives "普通作业," with a trailing
        // comma, only the second gives "高空作业", and neither gives "", which is rejected below.
        mProfileModel?.workType =
            (if (requireView().findViewById<CheckBox>(R.id.rb_profile_input_normal).isChecked) "普通作业," else "") +
                    (if (requireView().findViewById<CheckBox>(R.id.rb_profile_input_high).isChecked) "高空作业" else "")
        if (mProfileModel?.workType == null || mProfileModel?.workType?.isEmpty() == true) {
            showMsg("请选择作业类型！")
            return
        }
        // Built the same way from the two grade boxes: both, one or neither, with "" rejected.
        mProfileModel?.type =
            (if (requireView().findViewById<CheckBox>(R.id.rb_profile_work_type_da).isChecked) "大工," else "") +
                    (if (requireView().findViewById<CheckBox>(R.id.rb_profile_work_type_xiao).isChecked) "小工" else "")
        if (mProfileModel?.type == null || mProfileModel?.type?.isEmpty() == true) {
            showMsg("请选择工种！")
            return
        }
        // Reached only when every check above passes; the next step then reads the filled model.
        mFragmentManager?.openFragment(PicUploadFragment())
    }

    override fun onResume() {
        super.onResume()
        // Refills the region field from the stored fields whenever an area has been chosen.
        if (mArea.isNotEmpty()) setSelectedArea()
        (activity as ProfileActivity?)?.setBackHint(true)
    }

    /**
     * Mutable so the grid can toggle isChecked in place; saveProfile keeps only the names of
     * checked entries.
     */
    class SkillModel(var name: String = "", var isChecked: Boolean = false)
}
