/*
 * Builds an in-memory backend from plain data classes and a BackendState whose constructor runs
 * seed(). seed() fills the lists with the master (id 1), a second user and five team members, then
 * the pool, appointed and master-owned orders, wallet records, messages, comments, regions and the
 * placeholder pictures. It derives the master's withdrawable amount from those records: incomes
 * 160..270 sum to 2580 and withdrawals 21..42 sum to 693, so 2580 - 693 - 300 unsettled gives
 * 1587. Lookups by phone, id or order number return the first match or null. hire, postpone and
 * accept find their order with !!, so an unknown order number throws. hire changes only an order
 * with orderStatus 1 and status 0, and accept returns early unless orderStatus is 3. accept then
 * adds realPrice to the master's accumulated and unsettled income and puts a new income record
 * first in the list. postpone draws its record id from the shared nextId counter. round2 keeps two
 * decimals, so 3.14159 becomes 3.14.
 */
package backend

import com.qiniu.android.storage.UploadManager
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import javax.imageio.ImageIO

/*
 * The state of the backend stand-in (BackendServer.kt stands in for the app's backend, which can't be had):
 * users, tokens, SMS codes, orders, wallet records, team, notices, comments, complaints, chat reports, regions
 * and the app version, all in memory and seeded below. Tests read and change it directly; hire/postpone/accept
 * make the customer's moves, for which the client has no endpoint.
 * Fields named as the client's models are sent as they are; @Transient ones stay on the server. Each seeded
 * picture key gets a plain placeholder picture (one solid colour) in the Qiniu stand-in's folder.
 */

class User(val id: Int, var phone: String, var password: String?, var applyStatus: Int = BackendState.APPLY_NONE) {
    var masterName = ""
    var idCard = ""
    var idCardImg = ""
    var idCardImgBack = ""
    var idCardImgHand = ""
    var contact = ""
    var detailedAddress = ""
    var workingYears = 0
    var type = ""
    var workType = ""
    var skill = ""
    var province = ""
    var provinceAdcode = ""
    var city = ""
    var cityAdcode = ""
    var area = ""
    var areaAdcode = ""
    var picImg = ""
    var workProvince = ""
    var workCity = ""
    var workArea = ""
    var registrationID = ""
    var balancePassword: String? = null
    var openId = ""
    var alipayPayeeAccount = ""
    var alipayPayeeRealName = ""
    var codeVerified = false
    var accumulatedIncome = 0.0
    var withdrawableAmount = 0.0
    var withdrawalsAmount = 0.0
    var unsettledAmount = 0.0
    var inviterId: Int? = null
    var todayCommission = 0.0
    var currentMonthCommission = 0.0
    var totalCommission = 0.0
    var createTime = BackendState.time()
    val invitationCode get() = "YQ%05d".format(id)
}

class Order(
    var orderNo: String,
    var orderStatus: Int,
    var projectName: String,
    var type: String,
    var detailedAddress: String,
    var price: Double,
    @Transient var masterId: Int? = null
) {
    var projectDes = "现场安装，需自带工具"
    var companyName = "星河广告有限公司"
    var linkman = "李先生"
    var contact = "13900000001"
    var realPrice = 0.0
    var beforeConstructionImg = mutableListOf("STORE/order/${orderNo}_before1.jpg", "STORE/order/${orderNo}_before2.jpg")
    var afterConstructionImg = mutableListOf<String>()
    var masterComplaintAdvice = ""
    var startWorkTime = LocalDate.now().plusDays(1).toString()
    var endWorkTime = ""
    var status = 0
    var postponeStatus = -1
    var orderPostponeRecordsId = ""
    var postponeTotalAmount = ""
    var postponeDay = ""
    var workDay = "2"
    var latitude = "30.274085"
    var longitude = "120.155070"
    var userId = "U2001"
    var createdTime = BackendState.time()
    var countdownEndTime = BackendState.time(LocalDateTime.now().plusDays(2).plusHours(5), "yyyy-MM-dd HH:mm")
    var tencentUserID: String? = "user_U2001"
    var nickName: String? = "客户李先生"
    var userCompletedImg = mutableListOf<String>()
    @Transient val appointedTo = mutableSetOf<Int>()
    @Transient val refusedBy = mutableSetOf<Int>()
    @Transient var deleted = false
    @Transient var completeTime = ""
}

class WithdrawRecord(@Transient val userId: Int, @Transient val type: Int, var withdrawalsMoney: Double, var status: Int, var createTime: String)

class IncomeRecord(@Transient val userId: Int, var orderNo: String, var completeTime: String, var realPrice: Double)

class Message(
    @Transient val userId: Int, @Transient val typeId: Int, var installMessageDetailId: Int,
    var name: String, var content: String, var createTime: String
) {
    var isRead = 0
    var platform = "android"
    var tag = ""
    var title = name
    var orderMessgeId = if (typeId == 1) 0 else installMessageDetailId
}

class Comment(
    @Transient val masterId: Int, var id: String, var orderNo: String, var content: String,
    var constructionSpeedStar: Int, var projectQualityStar: Int, var serviceAttitudeStar: Int
) {
    var type = 1
    var projectDes = "现场安装，需自带工具"
    var projectName = "门头招牌安装"
    var linkman = "李先生"
    var contact = "13900000001"
    var createTime = BackendState.time()
    var userId = "U2001"
}

class Complaint(@Transient val masterId: Int, var id: String, var content: String)

class ReportReason(var reportReasonId: Int, var name: String, var sort: Int, var status: Int, var createTime: String)

class Report(val reporterId: Int, val reportReasonId: Int, val userId: String, val createTime: String)

class Mart(val martId: String, var martUserID: String, var martUserSig: String, var martName: String, var log: String)

class Region(var name: String, var adcode: Int, @Transient val parent: Int, @Transient val level: Int)

class Version(var vesionCode: Int, var state: String, var downloadUrl: String, var forceUpdate: Int?)

class BackendState {

    companion object {
        // 审核状态 (ApplyMsgModel.status)
        const val APPLY_PENDING = 0
        const val APPLY_APPROVED = 1
        const val APPLY_REJECTED = 2
        const val APPLY_NONE = 3

        const val PHONE = "13800000001"
        const val PASSWORD = "a123456"
        const val BALANCE_PASSWORD = "123456"
        const val NEW_PHONE = "13800000002"

        fun time(at: LocalDateTime = LocalDateTime.now(), pattern: String = "yyyy-MM-dd HH:mm:ss"): String =
            at.format(DateTimeFormatter.ofPattern(pattern))

        fun round2(value: Double) = Math.round(value * 100) / 100.0
    }

    val users = mutableListOf<User>()
    val tokens = mutableMapOf<String, Int>()          // token -> user id
    val smsCodes = mutableMapOf<String, String>()     // phone -> the last code sent to it
    val orders = mutableListOf<Order>()
    val withdrawRecords = mutableListOf<WithdrawRecord>()
    val incomeRecords = mutableListOf<IncomeRecord>()
    val messages = mutableListOf<Message>()
    val comments = mutableListOf<Comment>()
    val complaints = mutableListOf<Complaint>()
    val reportReasons = mutableListOf<ReportReason>()
    val reports = mutableListOf<Report>()
    val marts = mutableListOf<Mart>()
    val regions = mutableListOf<Region>()
    var version = Version(128, "1.修复已知问题\n2.优化使用体验", "https://download.example/app.apk", 0)
    var nextId = 5000

    init {
        seed()
    }

    fun user(phone: String) = users.firstOrNull { it.phone == phone }

    fun userById(id: Int) = users.firstOrNull { it.id == id }

    fun order(orderNo: String) = orders.firstOrNull { it.orderNo == orderNo }

    /** The customer hires the master who quoted: 待雇佣 -> 待开工. */
    fun hire(orderNo: String) {
        order(orderNo)!!.apply { if (orderStatus == 1 && status == 0) status = 1 }
    }

    /** The customer asks for an extension of an order in service. */
    fun postpone(orderNo: String, amount: String, days: String) {
        order(orderNo)!!.apply {
            postponeStatus = 0
            orderPostponeRecordsId = "PR${nextId++}"
            postponeTotalAmount = amount
            postponeDay = days
        }
    }

    /** The customer accepts the work: 待验收 -> 已完成, the price goes to the master's unsettled income. */
    fun accept(orderNo: String) {
        val order = order(orderNo)!!
        if (order.orderStatus != 3) return
        order.orderStatus = 4
        order.completeTime = time()
        order.userCompletedImg = mutableListOf("STORE/order/${orderNo}_done1.jpg")
        placeholders(order.userCompletedImg)
        val master = userById(order.masterId!!)!!
        master.accumulatedIncome = round2(master.accumulatedIncome + order.realPrice)
        master.unsettledAmount = round2(master.unsettledAmount + order.realPrice)
        incomeRecords.add(0, IncomeRecord(master.id, orderNo, order.completeTime, order.realPrice))
    }

    /** Writes a placeholder picture, one solid colour, for each key that has no file yet. */
    private fun placeholders(keys: List<String>) = keys.map { File(UploadManager.storeDir(), it) }.filter { !it.isFile }.forEach { file ->
        val picture = BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB)
        picture.createGraphics().apply {
            color = Color.getHSBColor((file.name.hashCode() and 0xFFFF) / 65536f, 0.5f, 0.85f)
            fillRect(0, 0, 120, 90)
            dispose()
        }
        file.parentFile.mkdirs()
        ImageIO.write(picture, file.extension, file)
    }

    private fun seed() {
        val master = User(1, PHONE, PASSWORD, APPLY_APPROVED).apply {
            masterName = "张师傅"
            idCard = "330106199001011234"
            idCardImg = "STORE/certification/id_front.jpg"
            idCardImgBack = "STORE/certification/id_back.jpg"
            idCardImgHand = "STORE/certification/id_hand.jpg"
            contact = PHONE
            detailedAddress = "文三路100号"
            workingYears = 6
            type = "大工"
            workType = "普通作业,高空作业"
            skill = "灯箱安装,标牌安装,精品字安装"
            province = "浙江省"; provinceAdcode = "330000"
            city = "杭州市"; cityAdcode = "330100"
            area = "西湖区,上城区"; areaAdcode = "330106,330102"
            balancePassword = BALANCE_PASSWORD
            openId = "oWX_seed_openid_0001"
            todayCommission = 12.5
            currentMonthCommission = 86.0
            totalCommission = 356.8
        }
        users += master
        users += User(2, NEW_PHONE, PASSWORD)
        // the team: three members invited by the master, two invited by the first of them
        val names = listOf("王师傅", "赵师傅", "钱师傅", "孙师傅", "周师傅")
        names.forEachIndexed { i, name ->
            users += User(11 + i, "1380000%04d".format(11 + i), null, APPLY_APPROVED).apply {
                masterName = name
                inviterId = if (i < 3) 1 else 11
                totalCommission = 20.0 * (i + 1)
                createTime = time(LocalDateTime.now().minusDays(30L - i))
            }
        }

        // orders: 12 in the pool (8 of them created today), 2 assigned to the master, and the master's own
        val today = LocalDate.now().atStartOfDay()
        for (i in 1..12) {
            orders += Order("O%04d".format(1000 + i), 0, "门头招牌安装$i", if (i % 3 == 0) "小工" else "大工", "杭州市西湖区文三路${i}号", 500.0 + 10 * i).apply {
                createdTime = time(if (i <= 4) today.minusDays(1).plusHours(i.toLong()) else today.plusMinutes(i.toLong()))
            }
        }
        for (i in 1..2) {
            orders += Order("O%04d".format(1100 + i), 0, "指定灯箱安装$i", "包工", "杭州市上城区解放路${i}号", 800.0).apply {
                appointedTo += 1
            }
        }
        fun mine(no: Int, name: String, orderStatus: Int, status: Int = 0) =
            Order("O$no", orderStatus, name, "大工", "杭州市滨江区江南大道${no % 100}号", 900.0, 1).apply {
                this.status = status
                realPrice = 880.0
                createdTime = time(LocalDateTime.now().minusDays((2300 - no).toLong()))
                orders += this
            }
        mine(2201, "写真喷绘安装", 1, 0)
        mine(2202, "精品字安装", 1, 1)
        mine(2203, "会展搭建", 1, 2)
        mine(2204, "亮化工程", 2)
        mine(2205, "铝塑板安装", 2).apply {
            postponeStatus = 0
            orderPostponeRecordsId = "PR1"
            postponeTotalAmount = "200"
            postponeDay = "2"
        }
        mine(2206, "玻璃安装", 3).apply {
            afterConstructionImg = mutableListOf("STORE/order/O2206_after1.jpg", "STORE/order/O2206_after2.jpg")
            masterComplaintAdvice = "现场电源位置与图纸不符"
        }
        for (no in 2207..2210) {
            mine(no, "标牌安装", 4).apply {
                afterConstructionImg = mutableListOf("STORE/order/O${no}_after1.jpg")
                userCompletedImg = mutableListOf("STORE/order/O${no}_done1.jpg")
                completeTime = time(LocalDateTime.now().minusDays((2300 - no).toLong()))
            }
        }
        mine(2211, "扣板安装", 5)

        // wallet: 22 withdrawals (two pages of 20) and 12 incomes (two pages of 10)
        for (i in 1..22) {
            withdrawRecords += WithdrawRecord(1, if (i % 2 == 0) 1 else 2, 20.0 + i, if (i == 1) 0 else 1, time(LocalDateTime.now().minusDays(i.toLong())))
        }
        for (i in 1..12) {
            incomeRecords += IncomeRecord(1, "O%04d".format(9000 + i), time(LocalDateTime.now().minusDays(i.toLong())), 150.0 + 10 * i)
        }
        master.accumulatedIncome = round2(incomeRecords.sumOf { it.realPrice })
        master.withdrawalsAmount = round2(withdrawRecords.sumOf { it.withdrawalsMoney })
        master.unsettledAmount = 300.0
        master.withdrawableAmount = round2(master.accumulatedIncome - master.withdrawalsAmount - master.unsettledAmount)

        messages += Message(1, 1, 1, "系统通知", "欢迎加入师傅平台，请完善您的资料", time(LocalDateTime.now().minusDays(3)))
        messages += Message(1, 1, 2, "系统维护", "平台将于周日凌晨2点进行系统维护", time(LocalDateTime.now().minusDays(2)))
        messages += Message(1, 1, 3, "提现到账", "您的提现已到账，请注意查收", time(LocalDateTime.now().minusDays(1)))
        messages += Message(1, 2, 4, "订单通知", "您有新的指定订单O1101，请及时处理", time(LocalDateTime.now().minusHours(5)))
        messages += Message(1, 2, 5, "续工申请", "订单O2205的雇主申请续工2天", time(LocalDateTime.now().minusHours(3)))
        messages += Message(1, 2, 6, "验收通知", "订单O2210已验收完成", time(LocalDateTime.now().minusHours(1)))

        comments += Comment(1, "1", "O2207", "师傅很专业，安装又快又好", 5, 5, 5)
        comments += Comment(1, "2", "O2208", "准时到场，态度很好", 4, 5, 5)
        comments += Comment(1, "3", "O2209", "做工不错，就是稍微晚到了一会", 3, 4, 4)
        complaints += Complaint(1, "1", "安装完成后现场垃圾未清理")
        complaints += Complaint(1, "2", "比约定时间晚到一小时")

        listOf("色情低俗", "政治敏感", "广告骚扰", "诈骗信息", "其他").forEachIndexed { i, name ->
            reportReasons += ReportReason(i + 1, name, i + 1, 1, "2024-01-01 00:00:00")
        }
        marts += Mart("1", "mart_1", "sig_mart_1", "星河广告旗舰店", "STORE/mart/1.png")

        // regions: the country first, then provinces -> cities -> districts (Gaode adcodes)
        regions += Region("中华人民共和国", 100000, 0, 0)
        val tree = listOf(
            Triple("浙江省", 330000, listOf(
                Triple("杭州市", 330100, listOf("上城区" to 330102, "西湖区" to 330106, "滨江区" to 330108)),
                Triple("宁波市", 330200, listOf("海曙区" to 330203, "江北区" to 330205)))),
            Triple("广东省", 440000, listOf(
                Triple("广州市", 440100, listOf("越秀区" to 440104, "天河区" to 440106)),
                Triple("深圳市", 440300, listOf("福田区" to 440304, "南山区" to 440305)))),
            Triple("江苏省", 320000, listOf(
                Triple("南京市", 320100, listOf("玄武区" to 320102, "鼓楼区" to 320106)),
                Triple("苏州市", 320500, listOf("姑苏区" to 320508, "吴中区" to 320506)))),
            Triple("北京市", 110000, listOf(
                Triple("北京城区", 110100, listOf("东城区" to 110101, "朝阳区" to 110105)))))
        for ((province, provinceCode, cities) in tree) {
            regions += Region(province, provinceCode, 100000, 1)
            for ((city, cityCode, districts) in cities) {
                regions += Region(city, cityCode, provinceCode, 2)
                districts.forEach { (name, code) -> regions += Region(name, code, cityCode, 3) }
            }
        }
        placeholders(orders.flatMap { it.beforeConstructionImg + it.afterConstructionImg + it.userCompletedImg } +
                listOf(master.idCardImg, master.idCardImgBack, master.idCardImgHand) + marts.map { it.log })
    }
}
