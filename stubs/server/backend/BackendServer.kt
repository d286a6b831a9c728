package backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.qiniu.android.storage.UploadManager
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID
import kotlin.random.Random

/*
 * Stand-in for the app's backend at REQUEST_HOST (APIController.kt), which can't be had, and for the two outside
 * hosts the client calls: the address service of AddressChoiceActivity (/gaodeaddresscode/...) and WeChat's
 * OAuth token exchange (/sns/oauth2/access_token). An in-memory HTTP server on loopback (a free port): every
 * endpoint the client calls, answered with HTTP 200 and the JSON its models parse, computed from BackendState
 * and the request (GET query or url-encoded POST form). A path matches the route it ends with, so a host with a
 * prefix (".../shop-api") works as well. An unknown `token` answers code 401. SMS codes are printed and kept in
 * state.smsCodes. Every picture goes out as a URL on this server (baseUrl/key), and a GET of that path answers
 * the file the Qiniu stand-in stored under the key (404 if none).
 * Start: `val server = BackendServer.start(); REQUEST_HOST = server.baseUrl`.
 */
class BackendServer private constructor(val state: BackendState, private val mServer: HttpServer) {

    val baseUrl get() = "http://127.0.0.1:${mServer.address.port}"

    fun stop() = mServer.stop(0)

    companion object {
        fun start(state: BackendState = BackendState()): BackendServer {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            return BackendServer(state, server).apply {
                server.createContext("/") { exchange ->
                    val path = exchange.requestURI.path
                    if (mRoutes.keys.none { path.endsWith(it) } && '.' in path.substringAfterLast('/')) {
                        val bytes = File(UploadManager.storeDir(), path.removePrefix("/")).takeIf { it.isFile }?.readBytes()
                        exchange.sendResponseHeaders(if (bytes != null) 200 else 404, bytes?.size?.toLong() ?: -1)
                        exchange.responseBody.use { if (bytes != null) it.write(bytes) }
                        return@createContext
                    }
                    val params = LinkedHashMap<String, String>()
                    parse(exchange.requestURI.rawQuery, params)
                    if (exchange.requestMethod == "POST") parse(String(exchange.requestBody.readBytes(), Charsets.UTF_8), params)
                    val answer = synchronized(state) {
                        try {
                            val route = mRoutes.keys.firstOrNull { path.endsWith(it) } ?: throw Fail(404, "接口不存在")
                            mRoutes.getValue(route)(Call(params, state))
                        } catch (fail: Fail) {
                            envelope(fail.code, fail.message!!)
                        }
                    }
                    val bytes = mGson.toJson(withUrls(mGson.toJsonTree(answer))).toByteArray(Charsets.UTF_8)
                    exchange.responseHeaders.add("Content-Type", "application/json;charset=UTF-8")
                    exchange.sendResponseHeaders(200, bytes.size.toLong())
                    exchange.responseBody.use { it.write(bytes) }
                }
                server.start()
            }
        }

        private fun parse(encoded: String?, into: MutableMap<String, String>) {
            encoded?.split('&')?.filter { it.isNotEmpty() }?.forEach {
                val key = URLDecoder.decode(it.substringBefore('='), "UTF-8")
                into[key] = URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
        }

        private val mGson = GsonBuilder().disableHtmlEscaping().create()

        /** The fields that hold picture keys. */
        private val PICTURES = setOf("picImg", "beforeConstructionImg", "afterConstructionImg", "userCompletedImg",
                "idCardImg", "idCardImgBack", "idCardImgHand", "log")
    }

    /** [json] with each picture key (a [PICTURES] field, or its array) as a URL on this server. */
    private fun withUrls(json: JsonElement, picture: Boolean = false): JsonElement = when {
        json.isJsonObject -> JsonObject().apply { json.asJsonObject.entrySet().forEach { (k, v) -> add(k, withUrls(v, k in PICTURES)) } }
        json.isJsonArray -> JsonArray().apply { json.asJsonArray.forEach { add(withUrls(it, picture)) } }
        picture && json.isJsonPrimitive && json.asString.isNotEmpty() -> JsonPrimitive("$baseUrl/${json.asString}")
        else -> json
    }

    private class Fail(val code: Int, msg: String) : Exception(msg)

    private class Call(val params: Map<String, String>, val state: BackendState) {
        operator fun get(key: String) = params[key] ?: ""

        fun user(): User = state.tokens[this["token"]]?.let { state.userById(it) } ?: throw Fail(401, "登录已失效，请重新登录")

        fun <T> page(rows: List<T>): List<T> {
            val limit = this["limit"].toIntOrNull()?.takeIf { it > 0 } ?: 10
            val page = this["page"].toIntOrNull()?.takeIf { it > 0 } ?: 1
            return rows.drop((page - 1) * limit).take(limit)
        }

        fun money(key: String): Double = this[key].toDoubleOrNull()?.takeIf { it > 0 } ?: throw Fail(1, "请输入正确的金额")
    }

    private fun envelope(code: Int, msg: String, vararg fields: Pair<String, Any?>): Map<String, Any?> =
        linkedMapOf<String, Any?>("code" to code, "msg" to msg).apply { putAll(fields) }

    private fun ok(msg: String, vararg fields: Pair<String, Any?>) = envelope(0, msg, *fields)

    private val mRoutes = LinkedHashMap<String, (Call) -> Any>()

    private fun route(path: String, handler: (Call) -> Any) {
        mRoutes[path] = handler
    }

    private fun sendSms(phone: String): String {
        val code = "%06d".format(Random.nextInt(1_000_000))
        state.smsCodes[phone] = code
        println("[backend] SMS code for $phone: $code")
        return code
    }

    private fun checkSms(phone: String, code: String) {
        if (code.isEmpty() || state.smsCodes[phone] != code) throw Fail(1, "验证码错误")
        state.smsCodes.remove(phone)
    }

    private fun signIn(user: User): Map<String, Any?> {
        val token = UUID.randomUUID().toString().replace("-", "")
        state.tokens[token] = user.id
        return ok("登录成功", "phone" to user.phone, "expire" to BackendState.time(LocalDateTime.now().plusDays(30)), "token" to token)
    }

    private fun mask(phone: String) = if (phone.length < 7) phone else phone.take(3) + "****" + phone.takeLast(4)

    /** An order the master may see: in the pool, assigned to him, or his own. */
    private fun Call.visibleOrder(user: User): Order {
        val order = state.order(this["orderNo"])
        if (order == null || order.deleted || order.masterId != user.id &&
                !(order.orderStatus == 0 && order.masterId == null && user.id !in order.refusedBy)) {
            throw Fail(1, "订单不存在")
        }
        return order
    }

    private fun Call.myOrder(user: User): Order =
        state.order(this["orderNo"])?.takeIf { it.masterId == user.id && !it.deleted } ?: throw Fail(1, "订单不存在")

    private fun invitees(user: User) = state.users.filter { it.inviterId == user.id }

    private fun member(user: User) = linkedMapOf(
        "createTime" to user.createTime,
        "invitationCount" to invitees(user).size.toString(),
        "masterId" to user.id.toString(),
        "masterName" to user.masterName,
        "picImg" to user.picImg,
        "totalCommission" to "%.2f".format(user.totalCommission),
        "invitationCode" to user.invitationCode,
        "invitationNumber" to invitees(user).size.toString(),
        "todayCommission" to user.todayCommission,
        "currentMonthCommission" to user.currentMonthCommission)

    private fun unread(user: User, typeId: Int) = state.messages.count { it.userId == user.id && it.typeId == typeId && it.isRead == 0 }

    init {
        // ---- sign in, password, IM, version ----
        route("/installlogin/sendCode") { c ->
            if (!c["phone"].matches(Regex("1\\d{10}"))) throw Fail(1, "请输入正确的手机号")
            sendSms(c["phone"])
            ok("验证码已发送")
        }
        route("/installlogin/speedLogin") { c ->
            checkSms(c["phone"], c["code"])
            // signing in with a code registers a new phone
            signIn(state.user(c["phone"]) ?: User(state.nextId++, c["phone"], null).also { state.users += it })
        }
        route("/installlogin/sign") { c ->
            val user = state.user(c["phone"]) ?: throw Fail(1, "该手机号未注册")
            if (user.password == null || user.password != c["password"]) throw Fail(1, "手机号或密码错误")
            signIn(user)
        }
        route("/installuser/sendCodeResetPass") { c ->
            state.user(c["phone"]) ?: throw Fail(1, "该手机号未注册")
            sendSms(c["phone"])
            ok("验证码已发送")
        }
        route("/installuser/resetPass") { c ->
            val user = state.user(c["phone"]) ?: throw Fail(1, "该手机号未注册")
            if (c["password"].isEmpty()) throw Fail(1, "请输入新密码")
            if (c["password"] != c["confirmPassword"]) throw Fail(1, "两次输入的密码不一致")
            checkSms(c["phone"], c["code"])
            user.password = c["password"]
            ok("密码重置成功")
        }
        route("/user/logoutAccount") { c ->
            val user = c.user()
            state.users.remove(user)
            state.tokens.values.removeAll { it == user.id }
            ok("账号已注销")
        }
        route("/installorder/pushIdInstallUser") { c ->
            c.user().registrationID = c["registrationID"]
            ok("绑定成功")
        }
        route("/installtencentIM/onlineChatByMaster") { c ->
            val user = c.user()
            ok("获取成功", "data" to mapOf("masterUserID" to "master_${user.id}", "masterUserSig" to "sig_master_${user.id}",
                    "nickName" to user.masterName.ifEmpty { user.phone }, "picImg" to user.picImg))
        }
        route("/tencentIM/contactCustomerServiceByMart") { c ->
            c.user()
            val mart = state.marts.firstOrNull { it.martId == c["martId"] } ?: throw Fail(1, "商家不存在")
            ok("获取成功", "data" to mart)
        }
        route("/installversion/getAndroidVersion") { ok("获取成功", "data" to state.version) }

        // ---- profile and application ----
        route("/installmaster/personalMsg") { c ->
            val user = c.user()
            if (user.applyStatus == BackendState.APPLY_NONE) throw Fail(1, "您还不是安装师傅，请申请入驻成为安装师傅")
            ok("获取成功", "data" to mapOf("picImg" to user.picImg, "masterName" to user.masterName, "phone" to user.phone,
                    "openId" to user.openId, "alipayPayeeAccount" to user.alipayPayeeAccount, "workType" to user.workType,
                    "skill" to user.skill, "type" to user.type, "workingYears" to user.workingYears,
                    "detailedAddress" to user.detailedAddress, "contact" to user.contact, "province" to user.province,
                    "city" to user.city, "area" to user.area))
        }
        // 审核状态 for ApplyMsgModel: 0 审核中, 1 已认证, 2 未通过, 3 未申请
        route("/installmaster/applyMsg") { c -> ok("获取成功", "status" to c.user().applyStatus) }
        route("/installmaster/apply") { c ->
            val user = c.user()
            if (user.applyStatus == BackendState.APPLY_APPROVED) throw Fail(1, "您已通过认证，无需重复申请")
            if (c["masterName"].isEmpty() || c["idCard"].isEmpty()) throw Fail(1, "请填写姓名和身份证号")
            if (c["password"].isNotEmpty() && c["password"] != c["confirmPassword"]) throw Fail(1, "两次输入的密码不一致")
            user.apply {
                masterName = c["masterName"]; idCard = c["idCard"]
                idCardImg = c["idCardImg"]; idCardImgBack = c["idCardImgBack"]; idCardImgHand = c["idCardImgHand"]
                contact = c["contact"]; detailedAddress = c["detailedAddress"]; workingYears = c["workingYears"].toIntOrNull() ?: 0
                type = c["type"]; workType = c["workType"]; skill = c["skill"]
                province = c["province"]; provinceAdcode = c["provinceAdcode"]; city = c["city"]; cityAdcode = c["cityAdcode"]
                area = c["area"]; areaAdcode = c["areaAdcode"]
                if (c["password"].isNotEmpty()) password = c["password"]
                applyStatus = BackendState.APPLY_PENDING
            }
            ok("提交成功，请耐心等待审核")
        }
        route("/installmaster/setMasterMsg") { c ->
            c.user().apply {
                masterName = c["masterName"]; contact = c["contact"]; workingYears = c["workingYears"].toIntOrNull() ?: workingYears
                type = c["type"]; workType = c["workType"]; skill = c["skill"]
                province = c["province"]; city = c["city"]; area = c["area"]; detailedAddress = c["detailedAddress"]
            }
            ok("修改成功")
        }
        route("/installmaster/setHeadPortrait") { c ->
            c.user().picImg = c["picImg"]
            ok("头像修改成功")
        }
        route("/installmaster/setMasterWorkArea") { c ->
            if (c["province"].isEmpty() || c["city"].isEmpty() || c["area"].isEmpty()) throw Fail(1, "请选择工作区域")
            c.user().apply { workProvince = c["province"]; workCity = c["city"]; workArea = c["area"] }
            ok("工作区域设置成功")
        }
        route("/qiNiu/getToken") { c ->
            c.user()
            ok("获取成功", "data" to mapOf("token" to "qn_" + UUID.randomUUID().toString().replace("-", "")))
        }

        // ---- orders ----
        route("/installmasterorder/getMasterOrderPool") { c ->
            val user = c.user()
            val pool = state.orders.filter { it.orderStatus == 0 && it.masterId == null && it.appointedTo.isEmpty() && user.id !in it.refusedBy }
                    .sortedByDescending { it.createdTime }
            ok("获取成功", "todayOrderNum" to pool.count { it.createdTime.startsWith(LocalDate.now().toString()) }, "data" to c.page(pool))
        }
        route("/installmasterorder/getMasterAppointOrder") { c ->
            val user = c.user()
            ok("获取成功", "todayOrderNum" to 0, "data" to c.page(state.orders.filter {
                it.orderStatus == 0 && it.masterId == null && user.id in it.appointedTo
            }.sortedByDescending { it.createdTime }))
        }
        route("/installmasterorder/getMasterOrderList") { c ->
            val user = c.user()
            ok("获取成功", "data" to c.page(state.orders.filter {
                it.masterId == user.id && !it.deleted && (c["orderStatus"].isEmpty() || it.orderStatus.toString() == c["orderStatus"])
            }.sortedByDescending { it.createdTime }))
        }
        route("/installmasterorder/detail") { c -> ok("获取成功", "data" to c.visibleOrder(c.user())) }
        route("/installmasterorder/contendOrder") { c ->
            val user = c.user()
            if (user.applyStatus != BackendState.APPLY_APPROVED) throw Fail(1, "您还不是安装师傅，请申请入驻成为安装师傅")
            val order = c.visibleOrder(user)
            if (order.orderStatus != 0) throw Fail(1, "该订单已被抢")
            if (order.appointedTo.isNotEmpty() && user.id !in order.appointedTo) throw Fail(1, "该订单为指定订单")
            order.realPrice = c.money("price")
            order.masterId = user.id
            order.orderStatus = 1
            order.status = 0
            order.appointedTo.clear()
            ok("抢单成功，请等待雇主确认")
        }
        route("/installmasterorder/refuseAppointOrder") { c ->
            val user = c.user()
            val order = c.visibleOrder(user)
            if (order.orderStatus != 0 || user.id !in order.appointedTo) throw Fail(1, "该订单不是指定给您的订单")
            order.appointedTo.remove(user.id)
            order.refusedBy += user.id
            ok("已拒绝该订单")
        }
        route("/installmasterorder/modifyPrice") { c ->
            val order = c.myOrder(c.user())
            if (order.orderStatus != 1 || order.status != 0) throw Fail(1, "当前订单状态不能改价")
            order.realPrice = c.money("modifyPrice")
            ok("改价成功")
        }
        route("/installmasterorder/orderClose") { c ->
            val order = c.myOrder(c.user())
            if (order.orderStatus != 1 || order.status != 0) throw Fail(1, "当前订单状态不能关闭")
            order.orderStatus = 5
            ok("订单已关闭")
        }
        route("/weixinPay/closeOrderRefundMoney") { c ->
            val order = c.myOrder(c.user())
            if (order.orderStatus != 1 || order.status == 0) throw Fail(1, "当前订单状态不能退款关闭")
            order.orderStatus = 5
            ok("订单已关闭，款项将原路退回给雇主")
        }
        route("/installmasterorder/orderStartWork") { c ->
            val order = c.myOrder(c.user())
            if (order.orderStatus != 1 || order.status != 1) throw Fail(1, "当前订单状态不能开工")
            order.orderStatus = 2
            order.startWorkTime = LocalDate.now().toString()
            ok("已开工")
        }
        route("/installmasterorder/operateOrderPostponeApply") { c ->
            val user = c.user()
            val order = state.orders.firstOrNull { it.masterId == user.id && it.orderPostponeRecordsId == c["orderPostponeRecordsId"] && it.postponeStatus == 0 }
                    ?: throw Fail(1, "续工申请不存在")
            when (c["type"]) {
                "1" -> {
                    order.postponeStatus = 1
                    order.workDay = ((order.workDay.toIntOrNull() ?: 0) + (order.postponeDay.toIntOrNull() ?: 0)).toString()
                    order.realPrice = BackendState.round2(order.realPrice + (order.postponeTotalAmount.toDoubleOrNull() ?: 0.0))
                }
                "2" -> order.postponeStatus = 2
                else -> throw Fail(1, "参数错误")
            }
            ok(if (order.postponeStatus == 1) "已同意续工" else "已拒绝续工")
        }
        route("/installmasterorder/orderAcceptance") { c ->
            val order = c.myOrder(c.user())
            if (order.orderStatus != 2) throw Fail(1, "当前订单状态不能提交验收")
            val images = c["imageList"].split(',').filter { it.isNotBlank() }
            if (images.size > 5) throw Fail(1, "最多上传5张照片")
            order.afterConstructionImg = images.toMutableList()
            order.masterComplaintAdvice = c["masterComplaintAdvice"]
            order.endWorkTime = LocalDate.now().toString()
            order.orderStatus = 3
            ok("已提交验收，请等待雇主确认")
        }
        route("/installmasterorder/orderComplete") { c ->
            val order = c.myOrder(c.user())
            if (order.orderStatus != 2) throw Fail(1, "当前订单状态不能完工")
            order.endWorkTime = LocalDate.now().toString()
            order.orderStatus = 3
            ok("已完工，请等待雇主验收")
        }
        route("/installmasterorder/delOrder") { c ->
            val order = c.myOrder(c.user())
            if (order.orderStatus != 4 && order.orderStatus != 5) throw Fail(1, "只能删除已完成或已关闭的订单")
            order.deleted = true
            ok("删除成功")
        }

        // ---- wallet ----
        val records = "/installmasterwithdrawalsrecords"
        route("$records/queryMasterAccountBalance") { c ->
            val user = c.user()
            ok("获取成功", "data" to mapOf("accumulatedIncome" to user.accumulatedIncome, "withdrawableAmount" to user.withdrawableAmount,
                    "withdrawalsAmount" to user.withdrawalsAmount, "unsettledAmount" to user.unsettledAmount))
        }
        route("$records/queryMasterWithdrawalsRecords") { c ->
            val user = c.user()
            ok("获取成功", "data" to c.page(state.withdrawRecords.filter { it.userId == user.id }.sortedByDescending { it.createTime }))
        }
        route("$records/queryMasterIncomeRecords") { c ->
            val user = c.user()
            ok("获取成功", "data" to c.page(state.incomeRecords.filter { it.userId == user.id }.sortedByDescending { it.completeTime }))
        }
        route("$records/isBound0penIdOrAlipayPayeeAccount") { c ->
            val user = c.user()
            val account = when (c["type"]) {
                "1" -> user.openId
                "2" -> user.alipayPayeeAccount
                else -> throw Fail(1, "账户类型错误")
            }
            ok("获取成功", "data" to if (account.isEmpty()) 0 else 1)
        }
        route("$records/isBoundBalancePassword") { c -> ok("获取成功", "data" to (c.user().balancePassword != null)) }
        route("$records/setBalancePassword") { c ->
            if (!c["balancePassword"].matches(Regex("\\d{6}"))) throw Fail(1, "支付密码须为6位数字")
            c.user().balancePassword = c["balancePassword"]
            ok("支付密码设置成功")
        }
        route("$records/alipayPayeeAccount") { c ->
            if (c["alipayPayeeAccount"].length < 5 || c["alipayPayeeRealName"].isEmpty()) throw Fail(1, "请填写正确的支付宝账号和姓名")
            c.user().apply { alipayPayeeAccount = c["alipayPayeeAccount"]; alipayPayeeRealName = c["alipayPayeeRealName"] }
            ok("支付宝绑定成功")
        }
        route("$records/saveOpenId") { c ->
            if (c["openId"].length < 5) throw Fail(1, "微信授权失败")
            c.user().openId = c["openId"]
            ok("微信绑定成功")
        }
        route("$records/sendCode") { c ->
            val user = c.user()
            sendSms(user.phone)
            ok("验证码已发送至${mask(user.phone)}")
        }
        route("$records/verifyCode") { c ->
            val user = c.user()
            checkSms(user.phone, c["code"])
            user.codeVerified = true
            ok("验证成功")
        }
        route("$records/setAccountUnbind") { c ->
            val user = c.user()
            if (!user.codeVerified) throw Fail(1, "请先验证手机号")
            when (c["type"]) {
                "1" -> user.openId = ""
                "2" -> { user.alipayPayeeAccount = ""; user.alipayPayeeRealName = "" }
                else -> throw Fail(1, "账户类型错误")
            }
            user.codeVerified = false
            ok("解绑成功")
        }
        route("$records/installMasterTransfers") { c ->
            val user = c.user()
            val type = c["type"].toIntOrNull()
            val account = when (type) {
                1 -> user.openId
                2 -> user.alipayPayeeAccount
                else -> throw Fail(1, "账户类型错误")
            }
            if (account.isEmpty()) throw Fail(1, if (type == 1) "请先绑定微信" else "请先绑定支付宝")
            if (user.balancePassword == null) throw Fail(1, "请先设置支付密码")
            if (user.balancePassword != c["balancePassword"]) throw Fail(1, "支付密码错误")
            val amount = c.money("amount")
            if (amount > user.withdrawableAmount) throw Fail(1, "可提现余额不足")
            user.withdrawableAmount = BackendState.round2(user.withdrawableAmount - amount)
            user.withdrawalsAmount = BackendState.round2(user.withdrawalsAmount + amount)
            state.withdrawRecords.add(0, WithdrawRecord(user.id, type, amount, 0, BackendState.time()))
            ok("提现申请已提交")
        }

        // ---- team ----
        val invitation = "/installmasterinvitation"
        route("$invitation/queryMasterInvitationData") { c ->
            val user = c.user()
            ok("获取成功", "data" to mapOf("invitationNumber" to invitees(user).size.toString(), "totalCommission" to "%.2f".format(user.totalCommission)))
        }
        route("$invitation/getInvitationCode") { c ->
            val user = c.user()
            ok("获取成功", "invitationCode" to user.invitationCode, "invitationNumber" to invitees(user).size.toString(),
                    "masterName" to user.masterName, "totalCommission" to "%.2f".format(user.totalCommission), "data" to member(user))
        }
        route("$invitation/queryMasterCommission") { c ->
            val user = c.user()
            ok("获取成功", "invitationCode" to user.invitationCode, "invitationNumber" to invitees(user).size.toString(),
                    "masterName" to user.masterName, "totalCommission" to "%.2f".format(user.totalCommission), "data" to member(user))
        }
        route("$invitation/queryMasterInvitationList") { c ->
            val user = c.user()
            val members = when (c["level"]) {
                "1" -> invitees(user)
                "2" -> invitees(user).flatMap { invitees(it) }
                else -> throw Fail(1, "团队级别错误")
            }
            ok("获取成功", "data" to c.page(members.sortedByDescending { it.createTime }).map { member(it) })
        }

        // ---- notices, comments, complaints, chat reports ----
        val messages = "/installmessageorderuser"
        route("$messages/getMessageTypeList") { c ->
            val user = c.user()
            ok("获取成功", "data" to listOf(1 to "系统通知", 2 to "服务通知").map { (id, name) ->
                val last = state.messages.lastOrNull { it.userId == user.id && it.typeId == id }
                mapOf("installMessageTypeId" to id, "name" to name, "icon" to "", "defaultMsg" to (last?.content ?: "暂无消息"),
                        "status" to 1, "service" to "", "unReadNum" to unread(user, id))
            })
        }
        route("$messages/getMessageDetailList") { c ->
            val user = c.user()
            val typeId = c["installMessageTypeId"].toIntOrNull() ?: throw Fail(1, "消息类型错误")
            val unReadNum = unread(user, typeId)
            val rows = c.page(state.messages.filter { it.userId == user.id && it.typeId == typeId }.sortedByDescending { it.createTime })
            val answer = ok("获取成功", "unReadNum" to unReadNum, "data" to mGson.toJsonTree(rows))
            rows.forEach { it.isRead = 1 }
            answer
        }
        route("$messages/deleteMessage") { c ->
            val user = c.user()
            val id = (c.params["installMessageDetailId"] ?: c.params["orderMessgeId"])?.toIntOrNull()
            if (!state.messages.removeIf { it.userId == user.id && it.installMessageDetailId == id }) throw Fail(1, "消息不存在")
            ok("删除成功")
        }
        route("/installmastermy/getEvaluateList") { c ->
            val user = c.user()
            val mine = state.comments.filter { it.masterId == user.id }
            val score = if (mine.isEmpty()) 5 else Math.round(mine.sumOf { it.constructionSpeedStar + it.projectQualityStar + it.serviceAttitudeStar } / (3.0 * mine.size)).toInt()
            ok("获取成功", "compositeScore" to score, "data" to c.page(mine.sortedByDescending { it.createTime }))
        }
        route("/installmastermy/getComplaintAdviceList") { c ->
            val user = c.user()
            ok("获取成功", "data" to c.page(state.complaints.filter { it.masterId == user.id }))
        }
        route("/installmasterchatreportreason/query") { c ->
            c.user()
            ok("获取成功", "data" to state.reportReasons.filter { it.status == 1 }.sortedBy { it.sort })
        }
        route("/installmasterchatreport/addReport") { c ->
            val user = c.user()
            val reason = state.reportReasons.firstOrNull { it.reportReasonId.toString() == c["reportReasonId"] } ?: throw Fail(1, "请选择举报原因")
            state.reports += Report(user.id, reason.reportReasonId, c["userId"], BackendState.time())
            ok("举报成功")
        }

        // ---- regions (also the address service's host) ----
        route("/gaodeaddresscode/getCityList") { c ->
            ok("获取成功", "data" to when {
                c["adcode"].isNotEmpty() -> state.regions.filter { it.parent.toString() == c["adcode"] }
                c["arealevel"] == "1" -> state.regions.filter { it.level <= 1 }
                else -> throw Fail(1, "参数错误")
            })
        }
        route("/gaodeaddresscode/getCitySearch") { c ->
            ok("获取成功", "data" to state.regions.filter { it.level == 2 && c["cityName"].isNotEmpty() && it.name.contains(c["cityName"]) })
        }

        // ---- WeChat's OAuth token exchange: its own JSON, no envelope ----
        route("/sns/oauth2/access_token") { c ->
            if (c["appid"].isEmpty() || c["code"].isEmpty() || c["grant_type"] != "authorization_code") {
                mapOf("errcode" to 40029, "errmsg" to "invalid code")
            } else {
                // Every token and id is cut from the SHA-1 hex of the code, so one code always
                // gives the same answer, and two codes give two openids. WeChat instead keeps one
                // openid per user and app, whatever the code.
                val hash = MessageDigest.getInstance("SHA-1").digest(c["code"].toByteArray()).joinToString("") { "%02x".format(it) }
                // Scope is always snsapi_userinfo here and a unionid is always present, whereas
                // WeChat reports the scope the user actually granted.
                mapOf("access_token" to "at_" + hash.take(24), "expires_in" to 7200, "refresh_token" to "rt_" + hash.take(24),
                        "openid" to "oWX_" + hash.take(24), "scope" to "snsapi_userinfo", "unionid" to "uWX_" + hash.takeLast(24))
            }
        }
    }
}
