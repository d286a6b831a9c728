/*
 * Fills the views of bill-detail list rows from a BillDetailModel: detail text, up to five picture
 * slots, contact lines and the price area. Each method finds its views by id on every call and
 * sets visibility both ways, so a recycled row shows the new item's state and not the one bound
 * before it. Which views are shown depends on orderStatus, status and type. Prices are formatted
 * to two decimals through DoubleHelper.D2String. The methods share no state and can be called in
 * any order.
 */
package com.quaritix.gphfix.utils

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.BaseViewHolder
import com.quaritix.gphfix.R
import com.quaritix.gphfix.model.BillDetailModel
import com.quaritix.reslib.imgview.ImageBrowseIntent
import com.quaritix.reslib.utils.GlideHelper

import org.jetbrains.anko.sdk27.coroutines.onClick

object BindHelper {

    /**
     * One StringBuilder is reused for every field, so it is cleared before each new field; without
     * the clear, each text would start with the text built for the field before it.
     */
    @SuppressLint("SetTextI18n")
    fun bindBillDetail(holder: BaseViewHolder, item: BillDetailModel) {

        val builder = StringBuilder()

        //项目标题
        holder.itemView.findViewById<TextView>(R.id.tv_bill_detail_title).text = item.projectName.toString()

        //实际支付
        holder.itemView.findViewById<TextView>(R.id.tv_bill_detail_price).text =
                if (item.orderStatus == 1) "关闭订单"
                else if (item.orderStatus == 0) ""
                else {
                    // Only reached when orderStatus is neither 1 nor 0; for example, a realPrice
                    // of 12.5 becomes "12.50元".
                    builder.append(DoubleHelper.D2String(item.realPrice))
                    builder.append("元")
                    builder.toString()
                }

        //施工日期
        builder.clear()
        holder.itemView.findViewById<TextView>(R.id.tv_bill_detail_build_date).text =
                builder.append("施工时间：")
                        .append(item.startWorkTime).toString()

        //项目地址
        builder.clear()
        holder.itemView.findViewById<TextView>(R.id.tv_bill_detail_address).text =
                builder.append(item.detailedAddress).toString()

        //订单编号
        builder.clear()
        holder.itemView.findViewById<TextView>(R.id.tv_bill_detail_number).text =
                builder.append("订单编号：").append(item.orderNo).toString()

        //下单时间
        builder.clear()
        holder.itemView.findViewById<TextView>(R.id.tv_bill_detail_publish_time).text =
                builder.append("下单时间：").append(item.createdTime).toString()
        // The order time is removed from the layout (GONE) when orderStatus is 0 and shown in
        // every other case.
        holder.itemView.findViewById<TextView>(R.id.tv_bill_detail_publish_time).visibility =
                if (item.orderStatus == 0) View.GONE else View.VISIBLE

        //项目说明
        builder.clear()
        holder.itemView.findViewById<TextView>(R.id.tv_bill_detail_desc).text =
                builder.append(item.projectDes).toString()

        builder.clear()
    }

    /**
     * Expects at most five URLs, one for each image slot, filled in layout order.
     */
    fun bindImgs(context: Context?, holder: BaseViewHolder, imgs: Array<String>) {
        //图片浏览
        val image: Array<ImageView?> = arrayOfNulls(5)
        image[0] = holder.itemView.findViewById(R.id.iv_bill_pic_img1)
        image[1] = holder.itemView.findViewById(R.id.iv_bill_pic_img2)
        image[2] = holder.itemView.findViewById(R.id.iv_bill_pic_img3)
        image[3] = holder.itemView.findViewById(R.id.iv_bill_pic_img4)
        image[4] = holder.itemView.findViewById(R.id.iv_bill_pic_img5)

        var picList = arrayListOf<String>()
        // Each click hands the full URL list and the tapped index to the image browser, so tapping
        // the third picture opens the browser at index 2.
        picList.addAll(imgs)

        imgs.forEachIndexed { index, item ->
            // A recycled row may have hidden this slot on an earlier bind with fewer pictures.
            image[index]!!.visibility = View.VISIBLE
            GlideHelper.glide(context, image[index]!!, item)
            image[index]!!.onClick {
                ImageBrowseIntent.showUrlImageBrowse(context, picList, index)
            }
        }
        //影藏其余位置图标
        image.forEachIndexed { index, item ->
            if (index >= imgs.size) {
                // Slots past the last URL become INVISIBLE, so they keep their space in the
                // layout; with two URLs, slots three to five are hidden.
                image[index]!!.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Builds each contact line as a label followed by the model value and writes it into its
     * TextView.
     */
    @SuppressLint("SetTextI18n")
    fun bindContact(holder: BaseViewHolder, item: BillDetailModel) {
        val builder = StringBuilder()
        builder.append("公司名称：")
                .append(item.companyName)
        holder.itemView.findViewById<TextView>(R.id.tv_bill_contacts_company).text = builder.toString()

        builder.clear()
        builder.append("联系人：")
                .append(item.linkman)
        holder.itemView.findViewById<TextView>(R.id.tv_bill_contacts_name).text = builder.toString()

        builder.clear()
        builder.append("电话：")
                .append(item.contact)
        holder.itemView.findViewById<TextView>(R.id.tv_bill_contacts_phone).text = builder.toString()

        // For example, a workDay of 3 gives "天数：3天".
        holder.itemView.findViewById<TextView>(R.id.tv_bill_day).text = "天数：" + item.workDay + "天"

        builder.clear()
    }

    @SuppressLint("SetTextI18n")
    fun bindTotal(holder: BaseViewHolder, item: BillDetailModel) {
        // The read-only price always shows realPrice to two decimals. The input is pre-filled with
        // the whole-number part only when realPrice is above zero, so 99.9 becomes "99". Otherwise
        // the input keeps whatever text it already had.
        holder.itemView.findViewById<TextView>(R.id.tv_bill_offer_price).text = DoubleHelper.D2String(item.realPrice)

        //实际支付
        if (item.realPrice > 0) holder.itemView.findViewById<EditText>(R.id.et_bill_offer_input).setText(item.realPrice.toInt().toString())

        // The editable input replaces the fixed price when orderStatus is 0, or when orderStatus
        // is 1 and status is 0. Every other case shows the fixed price and hides the input.
        if (item.orderStatus == 0) {
            holder.itemView.findViewById<TextView>(R.id.tv_bill_offer_price).visibility = View.GONE
            holder.itemView.findViewById<EditText>(R.id.et_bill_offer_input).visibility = View.VISIBLE
        } else if (item.orderStatus == 1) {
            if (item.status == 0) {
                holder.itemView.findViewById<TextView>(R.id.tv_bill_offer_price).visibility = View.GONE
                holder.itemView.findViewById<EditText>(R.id.et_bill_offer_input).visibility = View.VISIBLE
            } else{
                holder.itemView.findViewById<TextView>(R.id.tv_bill_offer_price).visibility = View.VISIBLE
                holder.itemView.findViewById<EditText>(R.id.et_bill_offer_input).visibility = View.GONE
            }
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_bill_offer_price).visibility = View.VISIBLE
            holder.itemView.findViewById<EditText>(R.id.et_bill_offer_input).visibility = View.GONE
        }

        // Each type label shows only on an exact match of type; any other value hides all three
        // labels.
        holder.itemView.findViewById<TextView>(R.id.tv_bill_offer_type_xiao).visibility = if (item.type == "小工") View.VISIBLE else View.GONE
        holder.itemView.findViewById<TextView>(R.id.tv_bill_offer_type_da).visibility = if (item.type == "大工") View.VISIBLE else View.GONE
        holder.itemView.findViewById<TextView>(R.id.tv_bill_offer_type_bao).visibility = if (item.type == "包工") View.VISIBLE else View.GONE
    }
}
