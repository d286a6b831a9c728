/*
 * Holds the fields of one order as mutable properties, each with a default, so an instance can be
 * created empty and then filled in field by field.
 */
package com.quaritix.gphfix.model

/**
 * Times, coordinates, delay amounts and day counts are strings that default to empty, while price
 * and realPrice are doubles that default to 0.0. The three photo arrays default to null, not to
 * empty, so a caller must check for null before reading them. tencentUserID and nickName are the
 * only nullable strings.
 */
class BillDetailModel(
        var orderNo: String = "",               //订单编号
        var orderStatus: Int = 0,               //订单状态
        var projectName: String = "",           //项目名
        var type: String = "",                  //类别
        var detailedAddress: String = "",       //详细地址
        var projectDes: String = "",                 //问题描述
        var companyName: String = "",           //发单单位名字
        var linkman: String = "",               //联系人
        var contact: String = "",               //联系方式
        var price: Double = 0.0,                //价格
        var realPrice: Double = 0.0,
        var beforeConstructionImg: Array<String>? = null,   //施工前照片
        var afterConstructionImg: Array<String>? = null,    //施工后照片
        var masterComplaintAdvice: String = "", //师傅投诉反馈问题
        var startWorkTime: String = "",         //上班时间
        var endWorkTime: String = "",           //下班时间
        var status: Int = 0,                    //状态
        var postponeStatus: Int = 0,            //延时状态
        var orderPostponeRecordsId: String = "",//延时记录ID
        var postponeTotalAmount: String = "",   //延时应付金额
        var postponeDay: String = "",           //延时天数
        var workDay: String = "",               //工作天数
        var latitude: String = "",              //纬度
        var longitude: String = "",             //经度
        var userId: String = "",                //用户ID
        var createdTime: String = "",           //创建时间
        var countdownEndTime: String = "",      //倒计时结束时间
        var tencentUserID: String? = "",        //用户腾讯云ID
        var nickName: String? = "",             //用户名
        var userCompletedImg: Array<String>? = null   //用户完成照片
)
