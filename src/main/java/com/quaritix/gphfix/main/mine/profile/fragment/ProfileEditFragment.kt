/*
 * Lets a logged-in user edit their profile: contact phone, region, detailed address, years of
 * work, two pairs of check boxes and a grid of skills. bindData wires the toolbar, the region
 * field and the save button, builds the three-column skill grid over mSkills, and then loads the
 * current profile from the server to fill the form. Picking a region takes two steps: a
 * province/city picker whose levels are fetched on demand, then a multi-select dialog for the
 * areas of that city. The chosen names live in mProvince, mCity and mArea. saveProfile checks
 * those fields and the form, then posts everything back. Every request handler follows the same
 * order: empty body, unparsable body, token loss (401), server error (500), any other non-zero
 * code, then success.
 */
package com.quaritix.gphfix.main.mine.profile.fragment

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
import com.quaritix.gphfix.login.AccountHelper
import com.quaritix.gphfix.loge
import com.quaritix.gphfix.main.mine.profile.ProfileActivity
import com.quaritix.gphfix.model.PersonalDataModel
import com.quaritix.gphfix.widget.SelectDialog
import com.quaritix.reslib.data.HttpUtil
import com.quaritix.reslib.data.api.REQUEST_HOST
import com.quaritix.reslib.data.api.cacheAPI
import com.quaritix.reslib.data.api.onRequestFailedLoading
import com.quaritix.reslib.data.model.AddressLeftBean
import com.quaritix.reslib.data.model.ResponseModel
import com.quaritix.reslib.utils.NetworkHelper
import com.quaritix.reslib.utils.StringHelper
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

class ProfileEditFragment : BaseFragment() {
    /**
     * Owns the skill grid's adapter list; it is created once in bindData and receives
     * mSkillAdapter as its only sub-adapter.
     */
    private var mDelegateAdapter: DelegateAdapter? = null
    /**
     * Taken from the host ProfileActivity in bindData.
     */
    private var mFragmentManager: GPHFragmentManager? = null


    /**
     * Runs the screen setup in order: toolbar, click handlers, skill grid, then the profile
     * request. The grid has to exist before bindProfileData, because that request's success path
     * calls notifyDataSetChanged on mSkillAdapter.
     */
    override fun bindData() {
        mFragmentManager = (activity as ProfileActivity?)?.let { it.getGPHFragmentManager() }

        requireView().findViewById<ImageView>(R.id.iv_tool_bar_back)?.onClick {
            activity?.onBackPressed()
        }

        requireView().findViewById<View>(R.id.v_tool_bar_line)?.let {
            it.visibility = View.VISIBLE
        }

        requireView().findViewById<TextView>(R.id.tv_tool_bar_title)?.let {
            it.text = "个人信息"
        }

        // The region field is not typed into; a tap opens the province/city picker, and the text
        // is filled later by setSelectedArea or bindProfileData.
        requireView().findViewById<TextView>(R.id.et_profile_input_city)?.onClick {
            showAddressPickerPop()
        }

        requireView().findViewById<TextView>(R.id.tv_profile_input_next)?.onClick {
            saveProfile()
        }



        val context = requireActivity()
        val layoutManager = VirtualLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rv_profile_input_skill).layoutManager = layoutManager

        // The grid gets its own recycled view pool, which holds up to 20 spare skill item views of
        // VIEW_TYPE_SKILL_LIST, more than the 11 skills the grid ever shows.
        val viewPool = RecyclerView.RecycledViewPool()
        requireView().findViewById<RecyclerView>(R.id.rv_profile_input_skill).setRecycledViewPool(viewPool)
        viewPool.setMaxRecycledViews(VIEW_TYPE_SKILL_LIST, 20)

        mDelegateAdapter = DelegateAdapter(layoutManager)
        requireView().findViewById<RecyclerView>(R.id.rv_profile_input_skill).adapter = mDelegateAdapter

        // Three columns with no margin, padding or gaps, and with auto expand turned off.
        val gridLayoutHelper = GridLayoutHelper(3)
        gridLayoutHelper.setMargin(0, 0, 0, 0)
        gridLayoutHelper.setPadding(0, 0, 0, 0)
        gridLayoutHelper.setVGap(0)
        gridLayoutHelper.setHGap(0)
        gridLayoutHelper.setAutoExpand(false)
        // The item count is fixed at construction to mSkills.size, so the 11 skills lay out as
        // rows of 3, 3, 3 and 2.
        mSkillAdapter = object : GPHDelegateAdapter(
                context,
                gridLayoutHelper,
                R.layout.item_skill,
                mSkills.size,
                VIEW_TYPE_SKILL_LIST) {
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                // The checked state comes from the mSkills entry, not from the recycled view, so a
                // reused row shows the state of the skill it now holds.
                holder.itemView.findViewById<RadioButton>(R.id.rb_skill).text = mSkills[position].name
                holder.itemView.findViewById<RadioButton>(R.id.rb_skill).isChecked = mSkills[position].isChecked
                // A tap flips the model flag first and then copies it onto the button. The model
                // stays the only source that rebinding and saveProfile read.
                holder.itemView.findViewById<RadioButton>(R.id.rb_skill).onClick {
                    mSkills[position].isChecked = !mSkills[position].isChecked
                    holder.itemView.findViewById<RadioButton>(R.id.rb_skill).isChecked = mSkills[position].isChecked
                }
            }
        }
        // The not-null assertion holds because mSkillAdapter was assigned just above.
        mDelegateAdapter?.addAdapter(mSkillAdapter!!)

        bindProfileData()
    }

    companion object {
        /**
         * This one view type ties the adapter's items to the pool limit set in bindData.
         */
        const val VIEW_TYPE_SKILL_LIST = 0x10
    }

    /**
     * Built on the first tap of the region field. Later taps only show it again, so the picker
     * keeps its previous state.
     */
    private var mAddressPickerDialog: BottomDialog? = null
    private var mSkillAdapter: GPHDelegateAdapter? = null
    /**
     * The fixed list of skills the grid offers. Each isChecked flag is set from the server's skill
     * string in bindProfileData, toggled by taps, and filtered in saveProfile to build the skill
     * parameter.
     */
    private var mSkills = arrayOf(
            ProfileInputFragment.SkillModel("玻璃安装"),
            ProfileInputFragment.SkillModel("铝塑板安装"),
            ProfileInputFragment.SkillModel("扣板安装"),
            ProfileInputFragment.SkillModel("写真喷绘"),
            ProfileInputFragment.SkillModel("精品字安装"),
            ProfileInputFragment.SkillModel("灯箱安装"),
            ProfileInputFragment.SkillModel("标牌安装"),
            ProfileInputFragment.SkillModel("会展搭建"),
            ProfileInputFragment.SkillModel("亮化工程"),
            ProfileInputFragment.SkillModel("电焊工"),
            ProfileInputFragment.SkillModel("木工"))

    /**
     * The profile from the last successful load. saveProfile sends its masterName back as it is,
     * so the name field's text is never sent.
     */
    private var mProfileModel: PersonalDataModel.Data? = null


    /**
     * Region names that saveProfile validates and sends. They are filled either from the loaded
     * profile or from the two-step picker.
     */
    private var mProvince = ""
    private var mCity = ""
    /**
     * It can hold several area names joined by commas, as built in showAreaSelectDialog.
     */
    private var mArea = ""


    /**
     * Written with the province and city codes when the picker confirms a city.
     */
    private var mProvinceAdCode = ""
    private var mCityAdCode = ""
    private var mAreaAdCode = ""

    private var mWorkType = "全部"

    private var mType = "全部"

    /**
     * Opens the cached dialog if there is one. Otherwise it builds a two-level selector, wires it
     * to the city list endpoint and the selection listener, and shows it.
     */
    private fun showAddressPickerPop() {
        if (mAddressPickerDialog != null) {
            mAddressPickerDialog?.show()
            return
        }

        // Two levels: province, then city. The area level is handled by a separate dialog after
        // the city is chosen.
        val selector = Selector(activity, 2)
        selector.setDataProvider(object : DataProvider {
            // Called by the selector for each level it needs. Level 0 asks for the top level list
            // with arealevel 1; a deeper level asks for the children of the adcode chosen above
            // it.
            override fun provideData(currentDeep: Int, id: Int, receiver: DataProvider.DataReceiver) {
                val url = "/gaodeaddresscode/getCityList"
                // If the fragment is no longer attached, the call returns and sends nothing, so
                // the selector gets no list for that level.
                val context = this@ProfileEditFragment.obtainContext() ?: return
                val params = RequestParams()
                if (currentDeep == 0) {
                    params.put("arealevel", 1.toString())
                } else {
                    params.put("adcode", id.toString())
                }
                HttpUtil.get(REQUEST_HOST + url, params, object : AsyncHttpResponseHandler() {
                    override fun onSuccess(statusCode: Int, content: String?) {
                        super.onSuccess(statusCode, content)
                        // An empty body is reported as no data. The selector then waits without a
                        // list for this level.
                        if (content.isNullOrEmpty()) {
                            this@ProfileEditFragment.onRequestFailedLoading(url,
                                    context.getString(com.quaritix.reslib.R.string.str_data_null), false)
                            return
                        }
                        Log.e(url, content)
                        cacheAPI(url, content)
                        // The same body is parsed twice: once as ResponseModel for the status
                        // code, once as AddressLeftBean for the list itself.
                        // A body that is not JSON (an error page) parses to no model: the data error below.
                        val model = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                        // Lazy, so the second parse runs only when the status code is 0 and the
                        // list is actually read.
                        val addressLeftBean by lazy { Gson().fromJson(content, AddressLeftBean::class.java) }
                        if (model == null) {
                            this@ProfileEditFragment.onRequestFailedLoading(url,
                                    context.getString(com.quaritix.reslib.R.string.str_data_error) + content, false)
                            return
                        }
                        // The token was rejected: the error is reported first, and then
                        // onTokenLose runs. The context check skips both if the fragment was
                        // detached while the request was in flight.
                        if (model.code == 401) {
                            if (this@ProfileEditFragment.obtainContext() == null) return
                            this@ProfileEditFragment.onRequestFailedLoading(url, model.msg, false, model.code)
                            this@ProfileEditFragment.onTokenLose()
                            return
                        }
                        if (model.code == 500) {
                            if (this@ProfileEditFragment.obtainContext() == null) return
                            this@ProfileEditFragment.on500Error(url, model.msg, -1)
                            return
                        }
                        // Any other non-zero code, for example 3, is reported with the server's
                        // message and code.
                        if (model.code != 0) {
                            this@ProfileEditFragment.onRequestFailedLoading(url, model.msg, false, model.code)
                            return
                        }
                        if (this@ProfileEditFragment.obtainContext() == null) return

                        val addresses = addressLeftBean.data
                        // An empty list sends nothing to the receiver, so that level stays blank.
                        if (addresses.size < 1) return
                        val addressLeftData = arrayListOf<ISelectAble>()
                        // the first entry of the top level list is left out
                        val start = if (currentDeep == 0) 1 else 0
                        for (i in start until addresses.size) {
                            // Each item captures its index and reads its name and adcode from the
                            // parsed list on demand. The adcode it returns as its id is what the
                            // next provideData call sends.
                            addressLeftData.add(object : ISelectAble {
                                override fun getName(): String {
                                    return addresses[i].name
                                }

                                override fun getId(): Int {
                                    return addresses[i].adcode
                                }

                                override fun getArg(): Any {
                                    return this
                                }
                            })
                        }
                        // The list is tagged with the level it answers, so the selector fills the
                        // right tab.
                        receiver.send(addressLeftData, currentDeep)
                    }

                    // A transport failure is reported as no network when the device is offline,
                    // and as no server response otherwise.
                    override fun onFailure(error: Throwable, content: String?) {
                        super.onFailure(error, content)
                        Log.e("onFailure", content ?: "")
                        if (!NetworkHelper.isNetworkAvailable(context)) {
                            this@ProfileEditFragment.onRequestFailedLoading(url,
                                    context.getString(com.quaritix.reslib.R.string.str_no_network), false)
                            return
                        }
                        this@ProfileEditFragment.onRequestFailedLoading(url,
                                context.getString(com.quaritix.reslib.R.string.str_server_no_response), false)
                    }
                })
            }
        })

        selector.setSelectedListener(object : SelectedListener {
            // Gets the chosen item for each level. With fewer than two, meaning no city, the
            // picker just closes and nothing is stored.
            override fun onAddressSelected(datas: ArrayList<ISelectAble>) {

                if (datas.size < 2) {
                    mAddressPickerDialog?.dismiss()
                    return
                }

                // Province and city are stored now, and the old city's area is dropped. The area is
                // set only when the area dialog is confirmed in showAreaSelectDialog.
                mProvince = datas[0].name
                mCity = datas[1].name
                mArea = ""

                mProvinceAdCode = datas[0].id.toString()
                mCityAdCode = datas[1].id.toString()

                // Fetches the areas of the chosen city, using the city's adcode, and hands them to
                // the multi-select dialog.
                val url = "/gaodeaddresscode/getCityList"
                val context = this@ProfileEditFragment.obtainContext()
                if (context != null) {
                    // The waiting layer is dismissed here only on the 500 path and on the success
                    // path.
                    WaitingLayerUtils.waitingShow(context)
                    val params = RequestParams()
                    params.put("adcode", datas[1].id.toString())
                    HttpUtil.get(REQUEST_HOST + url, params, object : AsyncHttpResponseHandler() {
                        override fun onSuccess(statusCode: Int, content: String?) {
                            super.onSuccess(statusCode, content)
                            if (content.isNullOrEmpty()) {
                                this@ProfileEditFragment.onRequestFailedLoading(url,
                                        context.getString(com.quaritix.reslib.R.string.str_data_null), true)
                                return
                            }
                            Log.e(url, content)
                            cacheAPI(url, content)
                            // A body that is not JSON (an error page) parses to no model: the data error below.
                            val model = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                            val addressLeftBean by lazy { Gson().fromJson(content, AddressLeftBean::class.java) }
                            if (model == null) {
                                this@ProfileEditFragment.onRequestFailedLoading(url,
                                        context.getString(com.quaritix.reslib.R.string.str_data_error) + content, true)
                                return
                            }
                            if (model.code == 401) {
                                if (this@ProfileEditFragment.obtainContext() == null) return
                                this@ProfileEditFragment.onRequestFailedLoading(url, model.msg, true, model.code)
                                this@ProfileEditFragment.onTokenLose()
                                return
                            }
                            if (model.code == 500) {
                                if (this@ProfileEditFragment.obtainContext() == null) return
                                WaitingLayerUtils.waitingDismiss()
                                this@ProfileEditFragment.on500Error(url, model.msg, -1)
                                return
                            }
                            if (model.code != 0) {
                                this@ProfileEditFragment.onRequestFailedLoading(url, model.msg, true, model.code)
                                return
                            }
                            if (this@ProfileEditFragment.obtainContext() == null) return
                            WaitingLayerUtils.waitingDismiss()

                            val addresses = addressLeftBean.data
                            // A city with no areas opens no dialog, so mArea stays empty and
                            // saveProfile will ask for a region.
                            if (addresses.size < 1) return
                            showAreaSelectDialog(addresses)
                        }

                        override fun onFailure(error: Throwable, content: String?) {
                            super.onFailure(error, content)
                            Log.e("onFailure", content ?: "")
                            if (!NetworkHelper.isNetworkAvailable(context)) {
                                this@ProfileEditFragment.onRequestFailedLoading(url,
                                        context.getString(com.quaritix.reslib.R.string.str_no_network), true)
                                return
                            }
                            this@ProfileEditFragment.onRequestFailedLoading(url,
                                    context.getString(com.quaritix.reslib.R.string.str_server_no_response), true)
                        }
                    })
                }

                // The picker closes right away, without waiting for the area request; the area
                // dialog opens when the response arrives.
                mAddressPickerDialog?.dismiss()
            }
        })




        // The dialog is created only after the data provider and listener are set on the selector
        // it wraps.
        mAddressPickerDialog = BottomDialog(activity)
        mAddressPickerDialog?.init(activity, selector)
        mAddressPickerDialog?.show()
    }

    /**
     * Shows the city's areas as a multi-select list. On confirm it joins the names of every
     * checked entry with commas into mArea and writes the full region into the field.
     */
    fun showAreaSelectDialog(addresses: List<AddressLeftBean.AddressLeftData>) {
        activity?.let {
            SelectDialog.Builder(it)
                    .addData(addresses)
                    .addCallback { dialog ->
                        mArea = ""
                        val data = addresses.filter {
                            it.isChecked
                        }
                        // Each name is added with a leading comma, and the prefix is stripped
                        // afterwards. Checking areas A and C gives ",A,C", then "A,C"; checking
                        // none leaves an empty string, which saveProfile rejects.
                        for (item in data) {
                            mArea = "$mArea,${item.name}"
                        }
                        mArea = mArea.removePrefix(",")

                        loge(mArea)
                        setSelectedArea()

                        dialog.dismiss()
                    }
                    .create().show()
        }
    }

    /**
     * Writes "province city areas" with single spaces into the region field and switches its text
     * to the filled-in colour.
     */
    private fun setSelectedArea() {
        val text = "$mProvince $mCity $mArea"
        requireView().findViewById<TextView>(R.id.et_profile_input_city)?.let {
            it.text = text
        }
        requireView().findViewById<TextView>(R.id.et_profile_input_city)?.let {
            it.setTextColor(Color.parseColor("#454545"))
        }
    }



    /**
     * Loads the saved profile with the user's token and copies it into the form, the check boxes,
     * the skill flags and the region fields.
     */
    private fun bindProfileData() {
        val url = "/installmaster/personalMsg"
        // The token is read before the context check, and requireActivity throws if the fragment
        // has no activity.
        val token = AccountHelper.getToken(requireActivity())
        val context = obtainContext()
        if (context != null) {
            WaitingLayerUtils.waitingShow(context)
            val params = RequestParams()
            params.put("token", token)
            HttpUtil.get(REQUEST_HOST + url, params, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, content: String?) {
                    super.onSuccess(statusCode, content)
                    if (content.isNullOrEmpty()) {
                        this@ProfileEditFragment.onRequestFailedLoading(url,
                                context.getString(com.quaritix.reslib.R.string.str_data_null), true)
                        return
                    }
                    Log.e(url, content)
                    cacheAPI(url, content)
                    // A body that is not JSON (an error page) parses to no model: the data error below.
                    val model = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                    val personalDataModel by lazy { Gson().fromJson(content, PersonalDataModel::class.java) }
                    if (model == null) {
                        this@ProfileEditFragment.onRequestFailedLoading(url,
                                context.getString(com.quaritix.reslib.R.string.str_data_error) + content, true)
                        return
                    }
                    if (model.code == 401) {
                        if (this@ProfileEditFragment.obtainContext() == null) return
                        this@ProfileEditFragment.onRequestFailedLoading(url, model.msg, true, model.code)
                        this@ProfileEditFragment.onTokenLose()
                        return
                    }
                    if (model.code == 500) {
                        if (this@ProfileEditFragment.obtainContext() == null) return
                        WaitingLayerUtils.waitingDismiss()
                        this@ProfileEditFragment.on500Error(url, model.msg, -1)
                        return
                    }
                    if (model.code != 0) {
                        this@ProfileEditFragment.onRequestFailedLoading(url, model.msg, true, model.code)
                        return
                    }
                    if (this@ProfileEditFragment.obtainContext() == null) return
                    WaitingLayerUtils.waitingDismiss()

                    // A success reply without a data object leaves the form as it is.
                    val data = personalDataModel.data ?: return
                    mProfileModel = data
                    requireView().findViewById<EditText>(R.id.et_profile_input_name)?.let {
                        it.setText(mProfileModel?.masterName)
                    }
                    requireView().findViewById<EditText>(R.id.et_profile_input_phone)?.let {
                        it.setText(mProfileModel?.phone)
                    }
                    requireView().findViewById<EditText>(R.id.et_profile_input_address)?.let {
                        it.setText(mProfileModel?.detailedAddress ?: "")
                    }
                    requireView().findViewById<EditText>(R.id.et_profile_input_age)?.let {
                        it.setText(mProfileModel?.workingYears.toString())
                    }
                    requireView().findViewById<TextView>(R.id.et_profile_input_city)?.let {
                        // Province, city and area are joined with spaces, and a missing part
                        // becomes an empty string.
                        it.text = "${mProfileModel?.province ?: ""} ${mProfileModel?.city ?: ""} ${mProfileModel?.area ?: ""}"
                    }
                    // Each box is checked when its label appears anywhere in the server's string,
                    // so a comma-joined value like "A,B" checks both boxes.
                    requireView().findViewById<CheckBox>(R.id.rb_profile_input_normal)?.let {
                        it.isChecked = mProfileModel?.workType?.contains("普通作业") == true
                    }
                    requireView().findViewById<CheckBox>(R.id.rb_profile_input_high)?.let {
                        it.isChecked = mProfileModel?.workType?.contains("高空作业") == true
                    }
                    requireView().findViewById<CheckBox>(R.id.rb_profile_work_type_da)?.let {
                        it.isChecked = mProfileModel?.type?.contains("大工") == true
                    }
                    requireView().findViewById<CheckBox>(R.id.rb_profile_work_type_xiao)?.let {
                        it.isChecked = mProfileModel?.type?.contains("小工") == true
                    }

                    // A skill is marked when its name is a substring of the server's skill string.
                    for (skillModel in mSkills) {
                        val skill = mProfileModel?.skill ?: ""
                        skillModel.isChecked = skill.contains(skillModel.name)
                    }
                    // Copying the loaded region into the fields lets saveProfile pass its region
                    // checks without the user opening the picker again.
                    mProvince = mProfileModel?.province ?: ""
                    mCity = mProfileModel?.city ?: ""
                    mArea = mProfileModel?.area ?: ""
                    // The grid rebinds from the updated flags.
                    mSkillAdapter?.notifyDataSetChanged()
                }

                override fun onFailure(error: Throwable, content: String?) {
                    super.onFailure(error, content)
                    Log.e("onFailure", content ?: "")
                    if (!NetworkHelper.isNetworkAvailable(context)) {
                        this@ProfileEditFragment.onRequestFailedLoading(url,
                                context.getString(com.quaritix.reslib.R.string.str_no_network), true)
                        return
                    }
                    this@ProfileEditFragment.onRequestFailedLoading(url,
                            context.getString(com.quaritix.reslib.R.string.str_server_no_response), true)
                }
            })
        }
    }

    /**
     * Checks the form in a fixed order and stops at the first problem with a message. It then
     * posts the profile, and on success shows the server's message and goes back.
     */
    private fun saveProfile() {
        (activity as ProfileActivity?)?.setBackHint(false)
        val phone = requireView().findViewById<EditText>(R.id.et_profile_input_phone)?.text.toString()
        val address = requireView().findViewById<EditText>(R.id.et_profile_input_address)?.text.toString()
        val age = requireView().findViewById<EditText>(R.id.et_profile_input_age)?.text.toString()


        // The checks run in this order: phone, province, city, area, detailed address, years of
        // work. Only the first failing one is shown.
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

        // The local named workType is built from the two work-type boxes and is sent as the "type"
        // parameter; workCategory is sent as "workType".
        var workType = ""
        workType += if (requireView().findViewById<CheckBox>(R.id.rb_profile_work_type_da)?.isChecked == true) "大工," else ""
        workType += if (requireView().findViewById<CheckBox>(R.id.rb_profile_work_type_xiao)?.isChecked == true) "小工," else ""
        if (workType.isEmpty()) {
            showMsg("请选择工种！")
            return
        }
        // The string is known to be non-empty here, and each part ends in a comma, so dropping the
        // last character leaves "X,Y" from "X,Y," or "X" from "X,".
        workType = workType.substring(0, workType.lastIndex)

        var workCategory = ""
        workCategory += if (requireView().findViewById<CheckBox>(R.id.rb_profile_input_normal)?.isChecked == true) "普通作业," else ""
        workCategory += if (requireView().findViewById<CheckBox>(R.id.rb_profile_input_high)?.isChecked == true) "高空作业," else ""
        if (workCategory.isEmpty()) {
            showMsg("请选择作业类型！")
            return
        }
        // Same trim as above, for the work-category boxes.
        workCategory = workCategory.substring(0, workCategory.lastIndex)

        val url = "/installmaster/setMasterMsg"
        val token = AccountHelper.getToken(requireActivity())
        // Only the checked skills are sent, in mSkills order, joined with commas; if none are
        // checked, an empty string is sent.
        val skill = StringHelper.array2String(mSkills.filter { it.isChecked }.map { it.name }.toTypedArray(), ",")
        val context = obtainContext()
        if (context != null) {
            WaitingLayerUtils.waitingShow(context)
            val params = RequestParams()
            params.put("token", token)
            params.put("masterName", mProfileModel?.masterName ?: "")
            params.put("contact", phone)
            params.put("workingYears", age)
            params.put("type", workType)
            params.put("workType", workCategory)
            params.put("skill", skill)
            params.put("province", mProvince)
            params.put("city", mCity)
            params.put("area", mArea)
            params.put("detailedAddress", address)
            // Sent as a POST, unlike the GET requests used to load data.
            HttpUtil.post(REQUEST_HOST + url, params, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, content: String?) {
                    super.onSuccess(statusCode, content)
                    if (content.isNullOrEmpty()) {
                        this@ProfileEditFragment.onRequestFailedLoading(url,
                                context.getString(com.quaritix.reslib.R.string.str_data_null), true)
                        return
                    }
                    Log.e(url, content)
                    cacheAPI(url, content)
                    // A body that is not JSON (an error page) parses to no model: the data error below.
                    val model = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                    if (model == null) {
                        this@ProfileEditFragment.onRequestFailedLoading(url,
                                context.getString(com.quaritix.reslib.R.string.str_data_error) + content, true)
                        return
                    }
                    if (model.code == 401) {
                        if (this@ProfileEditFragment.obtainContext() == null) return
                        this@ProfileEditFragment.onRequestFailedLoading(url, model.msg, true, model.code)
                        this@ProfileEditFragment.onTokenLose()
                        return
                    }
                    if (model.code == 500) {
                        if (this@ProfileEditFragment.obtainContext() == null) return
                        WaitingLayerUtils.waitingDismiss()
                        this@ProfileEditFragment.on500Error(url, model.msg, -1)
                        return
                    }
                    if (model.code != 0) {
                        this@ProfileEditFragment.onRequestFailedLoading(url, model.msg, true, model.code)
                        return
                    }
                    if (this@ProfileEditFragment.obtainContext() == null) return
                    WaitingLayerUtils.waitingDismiss()

                    // On success the server's message is shown and the screen closes through the
                    // activity's back handling.
                    showMsg(model.msg)
                    activity?.onBackPressed()
                }

                override fun onFailure(error: Throwable, content: String?) {
                    super.onFailure(error, content)
                    // As with the loads, an offline device is reported as no network, and any
                    // other failure as no server response.
                    if (!NetworkHelper.isNetworkAvailable(context)) {
                        this@ProfileEditFragment.onRequestFailedLoading(url,
                                context.getString(com.quaritix.reslib.R.string.str_no_network), true)
                        return
                    }
                    this@ProfileEditFragment.onRequestFailedLoading(url,
                            context.getString(com.quaritix.reslib.R.string.str_server_no_response), true)
                }
            })
        }
    }



    /**
     * Every request failure that reaches this hook is shown as a message.
     */
    override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
        showMsg(msg)
    }

    override fun bindLayoutRes(): Int = R.layout.fragment_profile_edit


    /**
     * Writes the chosen region back into the field when the screen resumes with an area selected.
     * It also sets the activity's back hint to true, which saveProfile sets to false.
     */
    override fun onResume() {
        super.onResume()
        if (mArea.isNotEmpty()) {
            setSelectedArea()
        }
        (activity as ProfileActivity?)?.setBackHint(true)
    }
}
