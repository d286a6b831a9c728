/*
 * Runs a city picker. On creation it fetches top-level areas into the left ListView, and tapping
 * one of them fetches its child areas into the right RecyclerView, where each row is its own
 * single-item delegate adapter. Typing in the search box replaces the browse view with server
 * search results in that same RecyclerView, and clearing the box reloads the top level. Device
 * location starts only after the location row is tapped and the permission flow completes. Every
 * choice saves a name and adCode to shared preferences, sets "initLocation" from "0" to "1", and
 * finishes the activity.
 */
package com.quaritix.gphfix.address

import android.Manifest
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.chad.library.adapter.base.BaseViewHolder
import com.quaritix.gphfix.BaseActivity
import com.quaritix.gphfix.R
import com.quaritix.gphfix.adapter.BaseDelegateAdapter
import com.quaritix.gphfix.utils.KeyboardUtil
import com.quaritix.gphfix.utils.SystemHelper
import com.quaritix.reslib.data.HttpUtil
import com.quaritix.reslib.data.api.SHOP_HOST
import com.quaritix.reslib.data.model.AddressLeftBean
import com.quaritix.reslib.utils.SharedPreferencesUtils
import com.quaritix.reslib.utils.StatusBarColorUtils
import com.quaritix.reslib.utils.StatusBarUtil
import com.quaritix.reslib.widget.HintDialog
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams

import java.util.LinkedList

class AddressChoiceActivity : BaseActivity(), AMapLocationListener, View.OnClickListener {
    private val gson = Gson()
    /**
     * Holds the top-level list from the last initData. initRightData also reads it, so it must be
     * loaded before any child-area response comes back.
     */
    private var addressLeftBean: AddressLeftBean? = null
    private var addressRightBean: AddressLeftBean? = null
    private var addressChoiceBean: AddressLeftBean? = null
    private var leftAdapter: AddressLeftAdapter? = null
    /**
     * Created only in initLocation, so it stays null until the permission flow has run at least
     * once.
     */
    var mLocationClient: AMapLocationClient? = null
    private var cityCode: String? = null
    /**
     * True only after onLocationChanged gets errorCode 0. onClick uses it to choose between asking
     * for permission and accepting the located city.
     */
    private var LOCATIONSTATE: Boolean = false
    /**
     * Shared by all three requests and replaced before each one, so no parameter carries over from
     * one call to the next.
     */
    private var requestParams: RequestParams? = null
    var mLocationOption: AMapLocationClientOption? = null
    private val REQUEST_PERMISSION_LOCATION = 1234
    /**
     * The located adCode. It stays empty until a successful fix, and onClick saves it only when
     * LOCATIONSTATE is true.
     */
    private var adcode = ""
    /**
     * Rebuilt from scratch on every initRightAdapter call, with one entry per child area.
     */
    private var mAdapters: MutableList<DelegateAdapter.Adapter<*>>? = null
    private var delegateAdapter: DelegateAdapter? = null
    /**
     * Passed to each child-area row, and used as the pool key for the cap of 10 recycled views in
     * both list builders.
     */
    private var ADD_RIGHT_TYPE = 0
    private val SEARCH_CITY_TYPE = 1
    private val SEARCH_EMPTY_CITY_TYPE = 2
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.address_choice)
        StatusBarUtil.setImgTransparent(this)
        StatusBarColorUtils.setStatusBarLightMode(window)
        // Reset to "0" on every entry. Only a completed choice sets it to "1", so a back press
        // leaves it at "0".
        SharedPreferencesUtils.setParam(this, "initLocation", "0")
        // Starts the top-level fetch. The views are filled in later, from its callback.
        initData()
        findViewById<RelativeLayout>(R.id.iv_back_city)!!.setOnClickListener(this)
        // Tapping the location row is the only path that starts locating, through
        // requestPermissions when there is no fix yet.
        findViewById<RelativeLayout>(R.id.rl_location)!!.setOnClickListener(this)
    }

    private fun initLocation() {
        // Builds a new client on each call. Address info is enabled so the fix carries a city and
        // an adCode, and the result goes to onLocationChanged.
        mLocationClient = AMapLocationClient(this)
        mLocationOption = AMapLocationClientOption()
        mLocationOption!!.needAddress = true
        mLocationClient!!.setLocationListener(this)
        mLocationOption!!.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        //设置是否只定位一次
        mLocationOption!!.isOnceLocation = true
        // With once-location on, the client reports a single result and stops. Another attempt
        // needs another initLocation call.
        mLocationOption!!.isOnceLocationLatest = true
        mLocationClient!!.setLocationOption(mLocationOption)
        mLocationClient!!.startLocation()
    }

    //请求权限
    private fun requestPermissions() {
        // The result comes back through the base class's granted, denied or reject callbacks, and
        // through onRequestPermissionsResult below.
        requestGPHPermissions(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_PERMISSION_LOCATION
        )
    }

    //授权成功后去定位
    override fun onRequestPermissionsGranted(requestCode: Int) {
        initLocation()
    }

    //用户拒绝授权后
    override fun onRequestPermissionsDenied(requestCode: Int, permissions: List<String>) {
        // Plain denial: the right button simply asks again.
        HintDialog.Builder(
            this, ContextCompat.getColor(
                this, R.color.colorPrimary
            )
        ).addTitle("提示").addContent("自动定位需要开启定位权限，是否开启权限？").addCanceledOnTouchOutside(true)
            .addCancelable(true).addLeftButton("关闭") { }.addRightButton("开启") {
                requestPermissions()
            }.show()
    }

    //用户点击拒绝，选择不再提示后
    override fun onRequestPermissionsReject(requestCode: Int, permissions: List<String>) {
        // After "don't ask again" the system no longer shows its prompt, so the right button opens
        // the app's permission settings instead.
        HintDialog.Builder(
            this, ContextCompat.getColor(
                this, R.color.colorPrimary
            )
        ).addTitle("提示").addContent("自动定位需要开启定位权限，是否开启权限？").addCanceledOnTouchOutside(true)
            .addCancelable(true).addLeftButton("关闭") { }.addRightButton("开启") {
                SystemHelper.gotoPermissionSettings(this)
            }.show()

    }

    /*获取左右list数据*/
    private fun initData() {
        requestParams = RequestParams()
        // arealevel=1 asks getCityList for the top level. initRightData calls the same endpoint
        // with an adcode instead.
        requestParams!!.put("arealevel", "1")
        HttpUtil.get(
            SHOP_HOST + "/gaodeaddresscode/getCityList",
            requestParams,
            object :
                AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, responseBody: String) {
                    super.onSuccess(statusCode, responseBody)
                    // An empty body leaves the screen as it was.
                    if (responseBody.isEmpty()) {
                        return
                    }
                    // A body that is not JSON (an error page) parses to no bean: it stops at the check below.
                    addressLeftBean = try { gson.fromJson(responseBody, AddressLeftBean::class.java) } catch (e: JsonParseException) { null }
                    // Elvis binds tighter than <, so this reads (size ?: 0) < 1. A null bean and
                    // an empty data list both stop here; for example, 0 items gives 0 < 1 and
                    // returns.
                    if (addressLeftBean?.data?.size ?: 0 < 1) {
                        return
                    }
                    /*左侧列表数据*/
                    if (addressLeftBean != null && addressLeftBean!!.code == 0) {
                        initViews(addressLeftBean!!)
                    } else {
                        Toast.makeText(
                            this@AddressChoiceActivity, addressLeftBean?.msg ?: "",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                // On network failure nothing runs beyond the base handling, and the lists keep
                // what they showed.
                override fun onFailure(error: Throwable, content: String) {
                    super.onFailure(error, content)
                }
            })
    }

    private fun initViews(addressLeftBean: AddressLeftBean) {
        // Clearing the search box reloads through here; only the first load adds its listener.
        val firstLoad = leftAdapter == null
        // Search mode hid these two views. Showing them again restores the browse layout after the
        // box is cleared.
        findViewById<RelativeLayout>(R.id.rl_location_gd)!!.visibility = View.VISIBLE
        findViewById<ListView>(R.id.top_lv_add)!!.visibility = View.VISIBLE
        // A new adapter on each load, so any earlier highlight is dropped along with the old
        // adapter.
        leftAdapter = AddressLeftAdapter(this, addressLeftBean.data)

        findViewById<ListView>(R.id.top_lv_add)!!.adapter = leftAdapter

        findViewById<ListView>(R.id.top_lv_add)!!.smoothScrollToPosition(5)
        /*默认选择第一个*/
        initRightData(addressLeftBean.data[0].adcode)
        // The first item's children were requested just above; data[0] exists because initData
        // stopped on an empty list. Setting the listeners again replaces the previous ones, since
        // a ListView holds one of each.
        initListener(leftAdapter!!, addressLeftBean.data)
        // Shows the last saved choice, or "全国" when nothing has been saved.
        if (SharedPreferencesUtils.getParam(this, "location", "").toString() != "") {
            findViewById<TextView>(R.id.tv_location)!!.text =
                SharedPreferencesUtils.getParam(this, "location", "")
                    .toString()
        } else {
            findViewById<TextView>(R.id.tv_location)!!.text = "全国"
        }


        // A reload triggered by clearing the search box would otherwise leave the keyboard open
        // over the lists.
        if (KeyboardUtil.isSoftInputShow(this)) {
            KeyboardUtil.closeKeybord(findViewById(R.id.edit_search_city), this)
        }

        // Returning here keeps a single watcher. A second watcher would send every request twice
        // per edit.
        if (!firstLoad) return
        (findViewById<EditText>(R.id.edit_search_city))!!.addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            }

            // Each edit fires a request: non-empty text searches, and an empty box reloads through
            // initData, which comes back into initViews.
            override fun afterTextChanged(editable: Editable) {
                if (editable.toString().isNotEmpty()) {
                    goToSearchCity(editable.toString())
                } else {
                    initData()
                }
            }
        })
    }

    /*城市搜索请求函数*/
    private fun goToSearchCity(editableStr: String) {
        // Each change to the text sends its own request. Whichever response arrives last fills the
        // RecyclerView.
        requestParams = RequestParams()
        requestParams!!.put("cityName", editableStr)
        HttpUtil.get(
            SHOP_HOST + "/gaodeaddresscode/getCitySearch",
            requestParams,
            object :
                AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, responseBody: String) {
                    super.onSuccess(statusCode, responseBody)
                    // A non-empty body switches to search mode by hiding the location row and the
                    // left list. An empty body restores both.
                    if (responseBody.isNotEmpty()) {
                        findViewById<RelativeLayout>(R.id.rl_location_gd)!!.visibility = View.GONE
                        findViewById<ListView>(R.id.top_lv_add)!!.visibility = View.GONE
                        addressChoiceBean =
                            gson.fromJson(responseBody, AddressLeftBean::class.java)
                        initSearchViews(addressChoiceBean)
                    } else {
                        findViewById<RelativeLayout>(R.id.rl_location_gd)!!.visibility =
                            View.VISIBLE
                        findViewById<ListView>(R.id.top_lv_add)!!.visibility = View.VISIBLE
                    }
                }

                override fun onFailure(error: Throwable, content: String) {
                    super.onFailure(error, content)
                }
            })

    }

    /**
     * Replaces the right RecyclerView's layout manager, pool and adapter outright, so the most
     * recent search or child load decides what is shown there.
     */
    private fun initSearchViews(addressChoiceBean: AddressLeftBean?) {
        val searchAdapters: MutableList<DelegateAdapter.Adapter<*>> = LinkedList()
        val layoutManager = VirtualLayoutManager(this)
        findViewById<RecyclerView>(R.id.top_rv_addrig)!!.layoutManager = layoutManager
        val viewPool = RecyclerView.RecycledViewPool()
        findViewById<RecyclerView>(R.id.top_rv_addrig)!!.setRecycledViewPool(viewPool)
        viewPool.setMaxRecycledViews(ADD_RIGHT_TYPE, 10)
        val searchDelegateAdapter = DelegateAdapter(layoutManager, true)
        findViewById<RecyclerView>(R.id.top_rv_addrig)!!.adapter = searchDelegateAdapter
        findViewById<RecyclerView>(R.id.top_rv_addrig)!!.setBackgroundColor(Color.parseColor("#ffffff"))
        // A null bean throws here. After this line the compiler treats the parameter as non-null
        // for the rest of the method.
        addressChoiceBean!!
        if (addressChoiceBean.data != null && addressChoiceBean.data.size != 0) {
            // One single-item delegate adapter per result. Each captures its own i, so row i
            // always shows and saves data[i].
            for (i in 0 until addressChoiceBean.data.size) {
                var adapter =
                    object : BaseDelegateAdapter(
                        this,
                        LinearLayoutHelper(),
                        R.layout.vlayout_add_right,
                        1,
                        SEARCH_CITY_TYPE
                    ) {
                        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                            super.onBindViewHolder(holder, position)
                            holder.setText(R.id.tv_cityname, addressChoiceBean.data[i].name)
                            holder.getView<View>(R.id.tv_cityname).setOnClickListener(object :
                                View.OnClickListener {
                                // Unlike a child-area choice, a search choice also updates
                                // tv_location and saves the name unchanged, then marks
                                // initLocation "1" before finishing.
                                override fun onClick(v: View?) {
                                    Toast.makeText(
                                        this@AddressChoiceActivity,
                                        "已选择" + addressChoiceBean.data[i].name, Toast.LENGTH_SHORT
                                    ).show()
                                    findViewById<TextView>(R.id.tv_location)!!.text =
                                        addressChoiceBean.data[i].name
                                    SharedPreferencesUtils.setParam(
                                        this@AddressChoiceActivity,
                                        "location",
                                        addressChoiceBean.data[i].name
                                    )
                                    SharedPreferencesUtils.setParam(
                                        this@AddressChoiceActivity,
                                        "adCode",
                                        addressChoiceBean.data[i].adcode
                                    )
                                    SharedPreferencesUtils.setParam(
                                        this@AddressChoiceActivity,
                                        "initLocation",
                                        "1"
                                    )
                                    finish()
                                }
                            })

                        }
                    }
                searchAdapters.add(adapter)
            }
        } else {
            // No results, or a null data list, produces a single placeholder row instead of an
            // empty pane.
            var adapter =
                object : BaseDelegateAdapter(
                    this,
                    LinearLayoutHelper(),
                    R.layout.vlayout_search_cityempty,
                    1,
                    SEARCH_EMPTY_CITY_TYPE
                ) {
                    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                        super.onBindViewHolder(holder, position)
                        holder.setText(R.id.tv_cityempty,"暂无搜索结果")
                    }
                }
            searchAdapters.add(adapter)
        }
        // The DelegateAdapter was just created, so this list is its only content.
        searchDelegateAdapter.setAdapters(searchAdapters)
    }


    /*点击获取列表数据*/
    private fun initListener(
        adapter: AddressLeftAdapter,
        responseBeans: List<AddressLeftBean.AddressLeftData>
    ) {
        // A tap moves the highlight, redraws the list, and fetches that item's children.
        // responseBeans is the list the adapter was built from, so position indexes the same item.
        findViewById<ListView>(R.id.top_lv_add)!!.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                adapter.changeSelected(position)
                // leftAdapter is the same object as adapter here, because initViews assigns the
                // field before calling initListener.
                leftAdapter!!.notifyDataSetChanged()
                initRightData(responseBeans[position].adcode)


            }
        // Selection by keys or trackball only moves the highlight; children are fetched only on a
        // tap.
        findViewById<ListView>(R.id.top_lv_add)!!.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View,
                    position: Int,
                    id: Long
                ) {
                    adapter.changeSelected(position)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
    }

    /*点击获取右侧列表数据*/
    private fun initRightData(adcode: Int) {
        requestParams = RequestParams()
        // The adcode is sent as a string. getCityList answers with that area's children.
        requestParams!!.put("adcode", "" + adcode)
        HttpUtil.get(
            SHOP_HOST + "/gaodeaddresscode/getCityList",
            requestParams,
            object :
                AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, responseBody: String) {
                    super.onSuccess(statusCode, responseBody)
                    if (responseBody.isEmpty()) return
                    // A body that is not JSON (an error page) parses to no bean: the toast below.
                    addressRightBean =
                        try { gson.fromJson(responseBody, AddressLeftBean::class.java) } catch (e: JsonParseException) { null }
                    // Checks the top-level list from initData, not this response. initRightData is
                    // only called after a top-level list has loaded.
                    if (addressLeftBean!!.data.size < 1) {
                        return
                    }
                    // A null bean, from a non-JSON body, or a non-zero code shows the server
                    // message, or an empty toast, and leaves the right pane as it was.
                    if (addressRightBean != null && addressRightBean!!.code == 0) {
                        initRightAdapter(addressRightBean!!)
                    } else {
                        Toast.makeText(
                            this@AddressChoiceActivity, addressRightBean?.msg ?: "",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                // On failure the right pane keeps its previous rows.
                override fun onFailure(error: Throwable, content: String) {
                    super.onFailure(error, content)
                }
            })

    }

    /**
     * Built the same way as initSearchViews, but the list and the adapter are kept in fields. A
     * later search or child load replaces both.
     */
    private fun initRightAdapter(addressRightBean: AddressLeftBean) {
        mAdapters = LinkedList()
        val layoutManager = VirtualLayoutManager(this)
        findViewById<RecyclerView>(R.id.top_rv_addrig)!!.layoutManager = layoutManager
        val viewPool = RecyclerView.RecycledViewPool()
        findViewById<RecyclerView>(R.id.top_rv_addrig)!!.setRecycledViewPool(viewPool)
        viewPool.setMaxRecycledViews(ADD_RIGHT_TYPE, 10)
        delegateAdapter = DelegateAdapter(layoutManager, true)
        findViewById<RecyclerView>(R.id.top_rv_addrig)!!.adapter = delegateAdapter
        findViewById<RecyclerView>(R.id.top_rv_addrig)!!.setBackgroundColor(Color.parseColor("#ffffff"))
        // An empty child list leaves the new adapter with no rows, so the right pane is cleared.
        if (addressRightBean.data.size != 0) {
            for (i in 0 until addressRightBean.data.size) {
                val adapter =
                    object : BaseDelegateAdapter(
                        this,
                        LinearLayoutHelper(),
                        R.layout.vlayout_add_right,
                        1,
                        ADD_RIGHT_TYPE
                    ) {
                        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                            super.onBindViewHolder(holder, position)
                            holder.setText(R.id.tv_cityname, addressRightBean.data[i].name)
                            holder.getView<View>(R.id.tv_cityname).setOnClickListener(object : View.OnClickListener{
                                override fun onClick(v: View?) {
                                    Toast.makeText(this@AddressChoiceActivity,
                                        "已选择"+addressRightBean.data[i].name,Toast.LENGTH_SHORT).show()
                                    // Drops the last character of the name before saving; for
                                    // example, a four-character name is stored as its first three.
                                    // A one-character name saves an empty string, and an empty
                                    // name throws.
                                    SharedPreferencesUtils.setParam(
                                        this@AddressChoiceActivity,
                                        "location",
                                        addressRightBean.data[i].name.substring(0,addressRightBean.data[i].name.length-1)
                                    )
                                    // The saved adCode is the child's own. tv_location is not
                                    // updated, because the activity is closing.
                                    SharedPreferencesUtils.setParam(
                                        this@AddressChoiceActivity,
                                        "adCode",
                                        addressRightBean.data[i].adcode
                                    )
                                    // finish() only schedules the close. The method keeps running,
                                    // so the initLocation write below still happens.
                                    finish()
                                    SharedPreferencesUtils.setParam(
                                        this@AddressChoiceActivity,
                                        "initLocation",
                                        "1"
                                    )
                                }
                            })

                        }
                    }
                mAdapters?.add(adapter)
            }
        }
        delegateAdapter!!.setAdapters(mAdapters)
    }

    override fun onLocationChanged(amapLocation: AMapLocation) {
        // Only errorCode 0 counts as a fix. Any other code shows the failure string in red and
        // clears LOCATIONSTATE, so the next tap asks for permission again.
        if (amapLocation.errorCode == 0) {
            LOCATIONSTATE = true
            findViewById<ImageView>(R.id.iv_location)!!.visibility = View.VISIBLE
            // The city is shown with its last character cut, the same trimming as for child names.
            // An empty city string would throw here.
            findViewById<TextView>(R.id.tv_location_name)!!.text =
                amapLocation.city.substring(0, amapLocation.city.length - 1)
            findViewById<TextView>(R.id.tv_location_name)!!.setTextColor(
                Color.parseColor(
                    "#454545"
                )
            )
            // Kept for onClick, which saves it as the adCode when the located city is chosen.
            adcode = amapLocation.adCode

            cityCode = amapLocation.cityCode
        } else {
            LOCATIONSTATE = false
            findViewById<ImageView>(R.id.iv_location)!!.visibility = View.GONE
            findViewById<TextView>(R.id.tv_location_name)!!.text = resources.getString(R.string.str_ding_wei_fail)
            findViewById<TextView>(R.id.tv_location_name)!!.setTextColor(
                Color.parseColor(
                    "#ed5242"
                )
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Starts locating for this request code without reading grantResults. Each initLocation
        // call builds its own client.
        if (requestCode == REQUEST_PERMISSION_LOCATION) {
            initLocation()
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.rl_location -> {
                // With no fix, a tap starts the permission request, which leads to initLocation.
                // With a fix, the tap chooses the located city.
                if (!LOCATIONSTATE) {
                    requestPermissions()
                } else {
                    Toast.makeText(
                        this, "已选择" + findViewById<TextView>(R.id.tv_location_name)!!.text.toString(),
                        Toast.LENGTH_SHORT
                    ).show()
                    findViewById<TextView>(R.id.tv_location)!!.text =
                        findViewById<TextView>(R.id.tv_location_name)!!.text.toString()
                    // Saves the displayed text, already trimmed in onLocationChanged, together
                    // with the adcode stored from the fix.
                    SharedPreferencesUtils.setParam(
                        this, "location",
                        findViewById<TextView>(R.id.tv_location_name)!!.text.toString()
                    )
                    SharedPreferencesUtils.setParam(this, "adCode", adcode)
                    // The activity closes after this method returns, so the flag below is still
                    // written.
                    finish()
                    SharedPreferencesUtils.setParam(
                        this@AddressChoiceActivity,
                        "initLocation",
                        "1"
                    )

                }
            }
            R.id.iv_back_city -> {
                // Back saves nothing and leaves initLocation at "0", as set in onCreate.
                finish()
            }
        }
    }
}
