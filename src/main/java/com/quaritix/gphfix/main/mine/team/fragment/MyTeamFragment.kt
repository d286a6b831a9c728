/*
 * Lists team members at one level from queryMasterInvitationList, ten rows per page; the level is
 * the index passed to newInstance. initData reads that index, and bindData then creates the
 * adapter, tags it with the level, loads the first page and wires two listeners: pull-to-refresh,
 * which goes back to page 1, and load-more, which asks for the next page. mPage is shared by these
 * listeners, the response handler and onRequestFailed. On success, page 1 replaces the list and
 * later pages append to it; a failed load-more rolls mPage back. An empty list swaps the refresh
 * layout for an empty-state text.
 */
package com.quaritix.gphfix.main.mine.team.fragment

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quaritix.gphfix.BaseFragment
import com.quaritix.gphfix.R
import com.quaritix.gphfix.login.AccountHelper
import com.quaritix.gphfix.main.mine.team.MyTeamAdapter
import com.quaritix.gphfix.main.mine.team.TeamBean
import com.quaritix.reslib.data.HttpUtil
import com.quaritix.reslib.data.api.REQUEST_HOST
import com.quaritix.reslib.data.api.cacheAPI
import com.quaritix.reslib.data.api.onRequestFailedLoading
import com.quaritix.reslib.data.model.ResponseModel
import com.quaritix.reslib.utils.NetworkHelper
import com.quaritix.reslib.utils.WaitingLayerUtils
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.scwang.smartrefresh.layout.SmartRefreshLayout

class MyTeamFragment : BaseFragment() {

    companion object {
        /**
         * Bundle key under which newInstance stores the level and initData reads it back.
         */
        private const val KEY_INDEX = "MyTeamFragment.Key"

        //直接返回实例化好的MyTeamFragment
        fun newInstance(index: Int = 1): MyTeamFragment {
            //使用Bundle分发数据
            val bundle = Bundle()
            //存入int类型数据
            bundle.putInt(KEY_INDEX, index)
            //实例化
            val fragment = MyTeamFragment()
            //布置Bundle
            fragment.arguments = bundle
            //返回
            return fragment
        }
    }

    /**
     * Page number sent as page; it starts at 1, refresh resets it to 1, load-more raises it, and a
     * failed load-more lowers it again.
     */
    var mPage = 1
    /**
     * Page size sent as limit; nothing here changes it.
     */
    private var mLimit = 10
    /**
     * Team level sent as level and given to the adapter as type; it stays 0 only when no level was
     * stored, since newInstance stores one and the activity passes 1 and 2.
     */
    private var mIndex = 0
    /**
     * Assigned in bindData before the first request is sent, so the response handler never sees it
     * unset.
     */
    private lateinit var myTeamAdapter:MyTeamAdapter

    /**
     * getInt falls back to 0 when the key is missing, and the elvis covers a fragment created
     * without arguments.
     */
    override fun initData() {
        mIndex = arguments?.getInt(KEY_INDEX, 0) ?: 0
    }

    override fun bindLayoutRes(): Int {
        return R.layout.fragment_my_team
    }

    /**
     * Needs mIndex from initData, because both the adapter type and the first request use it.
     */
    override fun bindData() {
        myTeamAdapter = MyTeamAdapter(null)
        requireView().findViewById<RecyclerView>(R.id.rv_fragment_team_bill_list).adapter = myTeamAdapter
        myTeamAdapter.type = mIndex
        // First load, with mPage still 1, so the reply replaces the adapter's data.
        requestTeamAPI()

        // Pull-to-refresh restarts at page 1, so the reply replaces the list instead of appending
        // to it.
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_fragment_team_bill_list).setOnRefreshListener{
            mPage = 1
            requestTeamAPI()
        }
        // Load-more asks for the next page: after page 1 has loaded, the first pull-up sends
        // page=2 and its rows are appended.
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_fragment_team_bill_list).setOnLoadMoreListener {
            mPage += 1
            requestTeamAPI()
        }

    }

    /**
     * A failed request ends the refresh or load-more it served; a failed load-more gives its page
     * back, so the next pull asks for it again.
     */
    override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
        val refreshLayout = requireView().findViewById<SmartRefreshLayout>(R.id.srl_fragment_team_bill_list)
        // Example: a load-more for page 3 fails, mPage drops back to 2, and the next pull-up asks
        // for page 3 again; a failed refresh leaves mPage at 1.
        if (refreshLayout.isLoading) mPage -= 1
        // Both finish calls pass false, which ends whichever gesture was running.
        refreshLayout.finishRefresh(false)
        refreshLayout.finishLoadMore(false)
    }

    /**
     * Sends page, limit, level and token as a GET; mPage is read at call time, so each listener
     * sets it before calling.
     */
    private fun requestTeamAPI() {
        //分页查询团队成员列表
        val firstPair = Pair("page", mPage.toString())
        val secondPair = Pair("limit", mLimit.toString())
        val thirdPair = Pair("level", mIndex.toString())
        val fourPair = Pair("token", AccountHelper.getToken(activity))

        val pairs = arrayOf(firstPair, secondPair, thirdPair, fourPair)
        //本接口不显示等待页面
        val isLoading = false

        obtainContext()?.let {
            val requestParams = RequestParams()
            //将提交的参数拼接添加
            pairs.forEach {
                requestParams.put(it.first, it.second)
            }
            HttpUtil.get("${REQUEST_HOST}/installmasterinvitation/queryMasterInvitationList", requestParams,
                    object : AsyncHttpResponseHandler() {
                        override fun onSuccess(statusCode: Int, response: String?) {
                            super.onSuccess(statusCode, response)
                            when {
                                (response.isNullOrEmpty()) -> {//请求处理返回的内容消息为空的时候，可能是该接口存在异常，或者接口不需要返回消息处理
                                    onRequestFailedLoading("/installmasterinvitation/queryMasterInvitationList", it.getString(R.string.str_data_null), isLoading)
                                }
                                else -> {//当接口正确返回的时候，需要处理返回的消息
                                    Log.e("/installmasterinvitation/queryMasterInvitationList", response!!)
                                    //写入本地缓存
                                    cacheAPI("/installmasterinvitation/queryMasterInvitationList", response)

                                    // The body is parsed twice: ResponseModel for the code and msg
                                    // checks, TeamBean for the rows. The checks run in this order:
                                    // null, 401, 500, any other non-zero code, then success.
                                    // A body that is not JSON (an error page) parses to no model: the data error below.
                                    val responseModel: ResponseModel? = try { Gson().fromJson(response, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                                    // Parsed lazily, only when the success branch reads teamBean.
                                    val teamBean by lazy { Gson().fromJson(response, TeamBean::class.java) }
                                    when {
                                        (responseModel == null) -> {//当返回的消息转化为的Model为空时，是由于出现了异常导致的
                                            onRequestFailedLoading("/installmasterinvitation/queryMasterInvitationList", it.getString(R.string.str_data_error) + response, isLoading)
                                        }
                                        (responseModel.code == 401) -> {//当返回的消息的Model的code码为NEED_AUTH时，是由于session过期或者过时导致的
                                            // Returns from onSuccess without reporting when
                                            // obtainContext is null by the time the reply arrives.
                                            obtainContext() ?: return
                                            onRequestFailedLoading("/installmasterinvitation/queryMasterInvitationList", responseModel.msg, false, responseModel.code)
                                            onTokenLose()
                                        }
                                        (responseModel.code == 500) -> {
                                            obtainContext() ?: return
                                            //关闭等待页面
                                            if (isLoading) {
                                                WaitingLayerUtils.waitingDismiss()
                                            }
                                            // -1 is passed in place of the 500 code.
                                            on500Error("/installmasterinvitation/queryMasterInvitationList", responseModel.msg, -1)
                                        }
                                        (responseModel.code != 0) -> {
                                            onRequestFailedLoading("/installmasterinvitation/queryMasterInvitationList", responseModel.msg, false, responseModel.code)
                                        }
                                        else -> {
                                            obtainContext() ?: return
                                            //关闭等待页面
                                            if (isLoading) {
                                                WaitingLayerUtils.waitingDismiss()
                                            }
                                            // Example: with mPage 1 the rows replace the list;
                                            // with mPage 3 they are appended after the rows of
                                            // pages 1 and 2.
                                            if(teamBean.code == 0){
                                                if(mPage == 1){
                                                    myTeamAdapter.setNewData(teamBean.data)
                                                }else{
                                                    myTeamAdapter.addData(teamBean.data)
                                                }
                                            }

                                            // Checked after the merge, so an empty first page
                                            // hides the refresh layout and shows
                                            // tv_team_bill_empty, while an empty later page leaves
                                            // the existing rows visible.
                                            if(myTeamAdapter.data.size == 0){
                                                requireView().findViewById<TextView>(R.id.tv_team_bill_empty).visibility = View.VISIBLE
                                                requireView().findViewById<SmartRefreshLayout>(R.id.srl_fragment_team_bill_list).visibility = View.GONE
                                            }else{
                                                requireView().findViewById<TextView>(R.id.tv_team_bill_empty).visibility = View.GONE
                                                requireView().findViewById<SmartRefreshLayout>(R.id.srl_fragment_team_bill_list).visibility = View.VISIBLE
                                            }

                                            // Both finish calls run on every successful reply,
                                            // ending whichever of refresh or load-more triggered
                                            // it.
                                            requireView().findViewById<SmartRefreshLayout>(R.id.srl_fragment_team_bill_list).finishRefresh()
                                            requireView().findViewById<SmartRefreshLayout>(R.id.srl_fragment_team_bill_list).finishLoadMore()
                                        }
                                    }
                                }
                            }

                        }

                        // The message depends only on whether a network is available; the
                        // throwable is passed only to super.
                        override fun onFailure(throwable: Throwable, content: String?) {
                            super.onFailure(throwable, content)
                            Log.e("onFailure", content ?: "")
                            if (!NetworkHelper.isNetworkAvailable(it)) {
                                onRequestFailedLoading("/installmasterinvitation/queryMasterInvitationList", it.getString(R.string.str_no_network), isLoading)
                            } else {
                                onRequestFailedLoading("/installmasterinvitation/queryMasterInvitationList", it.getString(R.string.str_server_no_response), isLoading)
                            }
                        }
                    }
            )
        }
    }
}
